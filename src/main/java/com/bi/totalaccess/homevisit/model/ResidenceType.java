/*
 * Lists residence types, each with a numeric id used when creating or parcelling a Residence and a
 * string resource for its display title. A static SparseArray, filled after all constants are
 * built, maps ids back to constants for fromId.
 */
package com.bi.totalaccess.homevisit.model;

import android.content.Context;
import android.util.SparseArray;

import com.bi.totalaccess.homevisit.R;

import java.util.ArrayList;

public enum ResidenceType {

    UNSPECIFIED(0, R.string.enum_residenceType_unspecified),
    APARTMENT(1, R.string.enum_residenceType_apartment),
    HOUSE(2, R.string.enum_residenceType_house),
    MOBILE_HOME(3, R.string.enum_residenceType_mobileHome),
    SHELTER(4, R.string.enum_residenceType_shelter),
    OTHER(5, R.string.enum_residenceType_other);

    private static final SparseArray<ResidenceType> residenceTypes = new SparseArray<>();
    static {
        for (ResidenceType value : ResidenceType.values()) {
            residenceTypes.append(value.id, value);
        }
    }

    private final int id;
    private final int titleResourceId;

    ResidenceType(int id, int titleResourceId) {
        this.id = id;
        this.titleResourceId = titleResourceId;
    }

    public int getId() {
        return id;
    }

    public String getTitle(Context context) {
        return context.getString(this.titleResourceId);
    }

    /**
     * Unknown ids, such as 9 or -1, return UNSPECIFIED rather than null.
     */
    public static ResidenceType fromId(int id) {
        return residenceTypes.get(id, UNSPECIFIED);
    }

    /**
     * Titles follow declaration order. With the ids shown, which run 0 to 5 in that same order, a
     * title's array index equals its type's id.
     */
    public static String[] getTitles(Context context) {
        ResidenceType[] residenceTypes = values();
        ArrayList<String> residenceTypeTitles = new ArrayList<>(residenceTypes.length);
        for (ResidenceType type : residenceTypes) {
            residenceTypeTitles.add(type.getTitle(context));
        }
        return residenceTypeTitles.toArray(new String[residenceTypeTitles.size()]);
    }

}
