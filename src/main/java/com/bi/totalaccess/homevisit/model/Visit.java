/*
 * Holds everything the app knows about one scheduled visit: the case, its dates, the client's
 * contact numbers, progress notes and nested address, residence, outcome, transportation and
 * officer objects. It implements Parcelable so a whole visit, nested objects included, can be
 * passed between Android components. writeToParcel and the private Parcel constructor form a
 * matched pair, and CREATOR is the entry point Android uses to rebuild an instance. compareTo
 * orders visits by the SortOrder value, so sorting a list of visits follows that order rather than
 * any of the dates.
 */
package com.bi.totalaccess.homevisit.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;

import com.bi.core.ParcelHelper;

import java.util.Date;

/**
 * This class is the model class representing a Visit item.
 */
public final class Visit extends ParcelableCompat implements Parcelable, Comparable<Visit> {
    private int visitId;
    private String caseNumber;
    private String visitType;
    private Date scheduledDate;
    private Date dueDate;
    private Date startDate;
    /**
     * The two calendar dates have getters but no setters here, so they can only be set through the
     * public constructor or restored from a parcel.
     */
    private Date calendarStartDate;
    private Date calendarEndDate;
    private String clientName;
    private String homePhone;
    private String workPhone;
    private String mobilePhone;
    /**
     * Chooses which phone getPrimaryPhone returns: 1 selects homePhone, 2 workPhone and 3
     * mobilePhone; any other value yields an empty string.
     */
    private int primaryPhoneId;
    private String programStage;
    private String nextOfficeVisit;
    private String nextCourtHearing;
    private Address address;
    private Residence residence;
    private VisitOutcome outcome;
    private Transportation transportation;
    private int referenceId;
    private VisitingOfficer visitingOfficer;
    private boolean addressChangeCausesRv;
    /**
     * Sort key for compareTo; it is read through getOrder and written through serOrder.
     */
    private int SortOrder;

    /**
     * Stores each argument in the field of the same name, except startedDate, which goes into
     * startDate. Nothing is validated or defensively copied, so the caller's Date objects and
     * nested models are the ones this visit holds.
     */
    public Visit(
            int visitId,
            String caseNumber,
            String visitType,
            Date scheduledDate,
            Date dueDate,
            Date startedDate,
            Date calendarStartDate,
            Date calendarEndDate,
            String clientName,
            String homePhone,
            String workPhone,
            String mobilePhone,
            int primaryPhoneId,
            String programStage,
            String nextOfficeVisit,
            String nextCourtHearing,
            Address address,
            Residence residence,
            VisitOutcome outcome,
            Transportation transportation,
            int referenceId,
            VisitingOfficer visitingOfficer,
            boolean addressChangeCausesRv,
            int SortOrder) {
        this.visitId = visitId;
        this.caseNumber = caseNumber;
        this.visitType = visitType;
        this.scheduledDate = scheduledDate;
        this.dueDate = dueDate;
        this.startDate = startedDate;
        this.calendarStartDate = calendarStartDate;
        this.calendarEndDate = calendarEndDate;
        this.clientName = clientName;
        this.homePhone = homePhone;
        this.workPhone = workPhone;
        this.mobilePhone = mobilePhone;
        this.primaryPhoneId = primaryPhoneId;
        this.programStage = programStage;
        this.nextOfficeVisit = nextOfficeVisit;
        this.nextCourtHearing = nextCourtHearing;
        this.address = address;
        this.residence = residence;
        this.outcome = outcome;
        this.transportation = transportation;
        this.referenceId = referenceId;
        this.visitingOfficer = visitingOfficer;
        this.addressChangeCausesRv = addressChangeCausesRv;
        this.SortOrder = SortOrder;
    }

    /**
     * Used only by CREATOR. Each read must match the type and position of the corresponding write
     * in writeToParcel, because a Parcel has no field names; a field added or reordered in one
     * method but not the other shifts every later value.
     */
    private Visit(Parcel source) {
        this.visitId = source.readInt();
        this.caseNumber = source.readString();
        this.visitType = source.readString();
        this.scheduledDate = ParcelHelper.readDate(source);
        this.dueDate = ParcelHelper.readDate(source);
        this.startDate = ParcelHelper.readDate(source);
        this.calendarStartDate = ParcelHelper.readDate(source);
        this.calendarEndDate = ParcelHelper.readDate(source);
        this.clientName = source.readString();
        this.homePhone = source.readString();
        this.workPhone = source.readString();
        this.mobilePhone = source.readString();
        this.primaryPhoneId = source.readInt();
        this.programStage = source.readString();
        this.nextOfficeVisit = source.readString();
        this.nextCourtHearing = source.readString();
        // readParcelable needs a class loader that can find the nested class, since the parcel
        // records the class name and looks up that class's CREATOR.
        this.address = source.readParcelable(Address.class.getClassLoader());
        this.residence = source.readParcelable(Residence.class.getClassLoader());
        this.outcome = source.readParcelable(VisitOutcome.class.getClassLoader());
        this.transportation = source.readParcelable(Transportation.class.getClassLoader());
        this.referenceId = source.readInt();
        this.visitingOfficer = source.readParcelable(VisitingOfficer.class.getClassLoader());
        // The boolean travels as a single byte, 1 for true and 0 for false; any nonzero byte reads
        // back as true.
        this.addressChangeCausesRv = source.readByte() != 0;
        this.SortOrder = source.readInt();
    }

    @Override
    public int describeContents() {
        // Zero signals that the parcel holds no special objects such as file descriptors.
        return 0;
    }

    /**
     * Writes the fields in exactly the order the Parcel constructor reads them; flags are not
     * passed on to the nested objects, which are always written with 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.visitId);
        dest.writeString(this.caseNumber);
        dest.writeString(this.visitType);
        ParcelHelper.writeDate(dest, this.scheduledDate);
        ParcelHelper.writeDate(dest, this.dueDate);
        ParcelHelper.writeDate(dest, this.startDate);
        ParcelHelper.writeDate(dest, this.calendarStartDate);
        ParcelHelper.writeDate(dest, this.calendarEndDate);
        dest.writeString(this.clientName);
        dest.writeString(this.homePhone);
        dest.writeString(this.workPhone);
        dest.writeString(this.mobilePhone);
        dest.writeInt(this.primaryPhoneId);
        dest.writeString(this.programStage);
        dest.writeString(this.nextOfficeVisit);
        dest.writeString(this.nextCourtHearing);
        // writeParcelable writes the nested object's class name ahead of its data, which is what
        // lets the matching readParcelable call recreate the right type.
        dest.writeParcelable(this.address, 0);
        dest.writeParcelable(this.residence, 0);
        dest.writeParcelable(this.outcome, 0);
        dest.writeParcelable(this.transportation, 0);
        dest.writeInt(this.referenceId);
        dest.writeParcelable(this.visitingOfficer, 0);
        dest.writeByte((byte) (addressChangeCausesRv ? 1 : 0));
        dest.writeInt(this.SortOrder);
    }

    /**
     * Android finds this field by its exact name, CREATOR, when it unparcels a Visit or an array
     * of visits.
     */
    public static final Parcelable.Creator<Visit> CREATOR = new Parcelable.Creator<Visit>() {
        @Override
        public Visit createFromParcel(Parcel source) {
            return new Visit(source);
        }

        @Override
        public Visit[] newArray(int size) {
            return new Visit[size];
        }
    };

    public int getVisitId() {
        return visitId;
    }

    public void setVisitId(int visitId) {
        this.visitId = visitId;
    }

    public String getCaseNumber() {
        return caseNumber;
    }

    public void setCaseNumber(String caseNumber) {
        this.caseNumber = caseNumber;
    }

    public String getVisitType() {
        return visitType;
    }

    public void setVisitType(String visitType) {
        this.visitType = visitType;
    }

    public Date getScheduledDate() {
        return scheduledDate;
    }

    public void setScheduledDate(Date scheduledDate) {
        this.scheduledDate = scheduledDate;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public Date getStartedDate() {
        return startDate;
    }

    public void setStartedDate(Date date) {
        this.startDate = date;
    }

    public Date getCalendarStartDate() {
        return calendarStartDate;
    }

    public Date getCalendarEndDate() {
        return calendarEndDate;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public String getHomePhone() {
        return homePhone;
    }

    public void setHomePhone(String homePhone) {
        this.homePhone = homePhone;
    }

    public String getWorkPhone() {
        return workPhone;
    }

    public void setWorkPhone(String workPhone) {
        this.workPhone = workPhone;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public int getPrimaryPhoneId() {
        return primaryPhoneId;
    }

    public void setPrimaryPhoneId(int primaryPhoneId) {
        this.primaryPhoneId = primaryPhoneId;
    }

    /**
     * Resolves the primary number from primaryPhoneId. For example, an id of 2 returns whatever
     * workPhone holds, which may itself be null, while an id of 0 or 4 falls through the switch
     * and returns "".
     */
    public String getPrimaryPhone() {
        String primaryPhone = "";

        switch (primaryPhoneId) {
            case 1:
                primaryPhone = getHomePhone();
                break;
            case 2:
                primaryPhone = getWorkPhone();
                break;
            case 3:
                primaryPhone = getMobilePhone();
                break;
        }

        return primaryPhone;
    }

    public String getProgramStage() {
        return programStage;
    }

    public void setProgramStage(String programStage) {
        this.programStage = programStage;
    }

    public String getNextOfficeVisit() {
        return nextOfficeVisit;
    }

    public void setNextOfficeVisit(String nextOfficeVisit) {
        this.nextOfficeVisit = nextOfficeVisit;
    }

    public String getNextCourtHearing() {
        return nextCourtHearing;
    }

    public void setNextCourtHearing(String nextCourtHearing) {
        this.nextCourtHearing = nextCourtHearing;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddressShort(Address address) {
        this.address = address;
    }

    public Residence getResidence() {
        return residence;
    }

    public void setResidence(Residence residence) {
        this.residence = residence;
    }

    public Transportation getTransportation() {
        return transportation;
    }

    public void setTransportation(Transportation transportation) {
        this.transportation = transportation;
    }

    public VisitOutcome getOutcome() {
        return outcome;
    }

    public void setOutcome(VisitOutcome outcome) {
        this.outcome = outcome;
    }

    public int getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(int refId) {
        this.referenceId = refId;
    }

    public VisitingOfficer getVisitingOfficer() {
        return visitingOfficer;
    }

    public void setVisitingOfficer(VisitingOfficer officer) {
        this.visitingOfficer = officer;
    }

    public boolean getAddressChangeCasuseRv() {
        return addressChangeCausesRv;
    }

    public void setAddressChangeCasuseRv(boolean addressChangeCausesRv) {
        this.addressChangeCausesRv = addressChangeCausesRv;
    }

    public int getOrder() {
        return this.SortOrder;
    }

    public void serOrder(int order) {
        this.SortOrder = order;
    }

    /**
     * Returns the difference of the two sort orders, so a visit with SortOrder 2 compared with one
     * at 5 gives -3 and sorts first. Equal orders give 0, so visits with the same SortOrder count
     * as equal for sorting.
     */
    @Override
    public int compareTo(Visit visit) {
        return this.SortOrder - visit.SortOrder;
    }
}
