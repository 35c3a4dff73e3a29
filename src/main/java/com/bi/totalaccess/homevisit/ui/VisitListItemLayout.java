/*
 * Row view for one visit that fills its child text views from a Visit and highlights itself when
 * checked. A ListView in single-choice mode calls setChecked on Checkable rows, so the checked row
 * gets the dark blue background and the others turn transparent. Child views are found once
 * through getTemplate and cached in a ViewTemplate, so repeated populateDisplay calls on a reused
 * row skip the id lookups.
 */
package com.bi.totalaccess.homevisit.ui;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bi.totalaccess.homevisit.R;
import com.bi.totalaccess.homevisit.model.Address;
import com.bi.totalaccess.homevisit.model.Visit;
import com.bi.totalaccess.homevisit.model.VisitOutcome;
import com.bi.totalaccess.homevisit.model.VisitingOfficer;

import java.text.SimpleDateFormat;

/**
 * Represents the layout for a specific visit list row. It implements the
 * Checkable interface, which enables the list to apply highlighting
 * to the currently selected visit list row.
 */
public class VisitListItemLayout extends LinearLayout implements Checkable {

	/**
	 * Backing state for Checkable; set only through setChecked.
	 */
	private boolean isChecked;
	/**
	 * Built on the first getTemplate call and kept for the life of the row.
	 */
	private ViewTemplate viewTemplate; 
	
	/**
	 * Holds the row's child views; a field is null when the layout lacks that id.
	 */
	public class ViewTemplate {
		private TextView tvwClientName;
		private TextView tvwAddress;
		private TextView tvwCityStatePostal;
		private TextView tvwPrimaryPhone;
		private TextView tvwOutcome;
		private TextView tvwVisitType;
		private TextView tvwVisitingOfficerName;
		private TextView tvwVisitingOfficerPhone;
		private Button btnRevisitMain;
	}

	public VisitListItemLayout(Context context) {
		super(context);
	}

	public VisitListItemLayout(Context context,
			AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	public VisitListItemLayout(Context context, AttributeSet attributeSet,
			int defStyle) {
		super(context, attributeSet, defStyle);
	}

	/**
	 * Fields whose data is null are cleared, so a recycled row keeps no values from an earlier
	 * visit.
	 */
	public void populateDisplay(Visit visit) {
		TextView tvwClient;
		TextView tvwAddress;
		TextView tvwCityStatePostal;
		TextView tvwPrimaryPhone;
		TextView tvwVisitType;
		TextView tvwVisitingOfficerName;
		TextView tvwVisitingOfficerPhone;
		Address address;
		VisitingOfficer visitingOfficer;
		VisitOutcome outcome;
		ViewTemplate viewTemplate;

		Context context = this.getContext();
		// A null visit or context leaves the row unchanged.
		if (visit != null && context != null) {

			viewTemplate = this.getTemplate(this);

			tvwVisitType = viewTemplate.tvwVisitType;
			tvwVisitType.setText(visit.getVisitType());

			tvwClient = viewTemplate.tvwClientName;
			tvwClient.setText(visit.getClientName());

			String phone = visit.getPrimaryPhone();
			if (phone != null) {
				tvwPrimaryPhone = viewTemplate.tvwPrimaryPhone;
				// The link mask is set before the text because links are applied when the text is
				// set; making the view non-focusable leaves focus with the row rather than the
				// phone link.
				tvwPrimaryPhone.setAutoLinkMask(Linkify.PHONE_NUMBERS);
				tvwPrimaryPhone.setText(PhoneNumberUtils.formatNumber(phone));
				tvwPrimaryPhone.setFocusable(false);
			} else {
				viewTemplate.tvwPrimaryPhone.setText(null);
			}

			address = visit.getAddress();
			if (address != null) {
				tvwAddress = viewTemplate.tvwAddress;
				tvwAddress.setText(address.getAddressStreet());

				tvwCityStatePostal = viewTemplate.tvwCityStatePostal;					
				tvwCityStatePostal.setText(address.getCityProvincePostal());
			} else {
				viewTemplate.tvwAddress.setText(null);
				viewTemplate.tvwCityStatePostal.setText(null);
			}

			Button btnRevisitMain = viewTemplate.btnRevisitMain;
			// The revisit button is always hidden here.
			btnRevisitMain.setVisibility(View.GONE);
			
			// A recorded outcome shows completed or failed; otherwise the row shows the planned
			// time range in 24-hour form, so 9:05 to 2:30 pm gives "09:05 - 14:30".
			outcome = visit.getOutcome();
			if (outcome != null && viewTemplate.tvwOutcome != null) {
				if (outcome.getSuccess()) {
					viewTemplate.tvwOutcome.setText(context
							.getString(R.string.message_completed));
				} else {
					viewTemplate.tvwOutcome.setText(context
							.getString(R.string.message_failed));
				}

			} else {
				// Both dates are needed for a range; if either is missing, the text is cleared.
				if (visit.getCalendarStartDate() != null && visit.getCalendarEndDate() != null) {
					SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
					String startTime = timeFormat.format(visit
							.getCalendarStartDate());
					String endTime = timeFormat.format(visit
							.getCalendarEndDate());

					viewTemplate.tvwOutcome.setText(startTime + " - " + endTime);
				} else {
					viewTemplate.tvwOutcome.setText(null);
				}
			}

			visitingOfficer = visit.getVisitingOfficer();
			if (visitingOfficer != null) {
				tvwVisitingOfficerName = viewTemplate.tvwVisitingOfficerName;
				tvwVisitingOfficerName.setText(visitingOfficer.getName());

				tvwVisitingOfficerPhone = viewTemplate.tvwVisitingOfficerPhone;
				tvwVisitingOfficerPhone.setText(visitingOfficer
						.getPhoneNumber());

			} else {
				viewTemplate.tvwVisitingOfficerName.setText(null);
				viewTemplate.tvwVisitingOfficerPhone.setText(null);
			}
		}
	}

	/**
	 * Looks up each child by id inside the given view; ids missing from the layout leave those
	 * fields null.
	 */
	private ViewTemplate createTemplate(View view) {
		ViewTemplate viewTemplate = new ViewTemplate(); 
		viewTemplate.tvwClientName = (TextView) view
				.findViewById(R.id.tvwClientName);

		viewTemplate.tvwAddress = (TextView) view.findViewById(R.id.tvwAddress);
		viewTemplate.tvwCityStatePostal = (TextView) view
				.findViewById(R.id.tvwCityStatePostal);

		viewTemplate.tvwVisitType = (TextView) view
				.findViewById(R.id.tvwVisitType);
		viewTemplate.tvwOutcome = (TextView) view.findViewById(R.id.tvwOutcome);
		viewTemplate.tvwPrimaryPhone = (TextView) view
				.findViewById(R.id.tvwPrimaryPhone);

		viewTemplate.tvwVisitingOfficerName = (TextView) view
				.findViewById(R.id.tvwVisitingOfficer);
		viewTemplate.tvwVisitingOfficerPhone = (TextView) view
				.findViewById(R.id.tvwVisitingOfficerPhone);

		viewTemplate.btnRevisitMain = (Button) view.findViewById(R.id.btnRevisitMain);
		
		return viewTemplate;
	}

	@Override
	public void toggle() {
		// Flips the state through setChecked, so the background follows it.
		setChecked(!isChecked());
	}

	@Override
	public boolean isChecked() {
		return isChecked;
	}

	@Override
	public void setChecked(boolean checked) {
		this.isChecked = checked;

		// holo_blue_dark is an app color resource; transparent lets the parent's background show
		// when the row is unchecked.
		this.setBackgroundColor(checked ? getResources().getColor(
				R.color.holo_blue_dark) : getResources().getColor(
				android.R.color.transparent));
	}

	public ViewTemplate getTemplate(View view) {
		// Only the first call's view is used; later calls return the cached template whatever view
		// they pass.
		if (this.viewTemplate == null) {
			this.viewTemplate = this.createTemplate(view);
		}
		return this.viewTemplate;
	}
	
	/**
	 * Gives callers the revisit button from the cached template, building the template first if
	 * needed.
	 */
	public Button getRevisitButton() {
		ViewTemplate viewTemplate = getTemplate(this);
		return viewTemplate.btnRevisitMain;
	}

}
