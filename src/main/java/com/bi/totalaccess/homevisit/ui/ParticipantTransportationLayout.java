/*
 * A row view for one vehicle that fills its text fields from a Transportation and highlights
 * itself when checked. populateDisplay inflates the participant_transportation layout into itself
 * if it has no children, looks up the nine text views on each call, and hides the whole row when
 * there is no data. The Checkable methods share the isChecked flag that drives the background
 * colour.
 */
package com.bi.totalaccess.homevisit.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bi.totalaccess.homevisit.R;
import com.bi.totalaccess.homevisit.model.Transportation;
import com.bi.totalaccess.homevisit.model.Visit;

public class ParticipantTransportationLayout extends RelativeLayout
implements Checkable {

	private TextView tvwVehicleColor;
	private TextView tvwVehicleComments;
	private TextView tvwVehicleIsClientOwned;
	private TextView tvwVehicleIsPrimary;
	private TextView tvwVehicleMake;
	private TextView tvwVehicleModel;
	private TextView tvwVehicleModelYear;
	private TextView tvwVehiclePlate;
	private TextView tvwVehicleState;
	private boolean isChecked;
	
	public ParticipantTransportationLayout(Context context) {
        super(context);
    }

	public ParticipantTransportationLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ParticipantTransportationLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

	/**
	 * Shows the visit's transportation; a null visit leaves the row unchanged, while a visit
	 * without transportation hides it through the other overload.
	 */
	public void populateDisplay(Visit visit) {
		if (visit != null) {
			Transportation t = visit.getTransportation();
			populateDisplay(t);
		}
	}

	public void populateDisplay(Transportation transportation) {

		Context context = this.getContext();
		if (transportation != null && context != null) {
			// Children must exist before the lookups below, otherwise findViewById returns null
			// and the setText calls throw.
			ensureChildren(context);
			
			tvwVehicleColor = (TextView) this.findViewById(R.id.tvwVehicleColor);
			tvwVehicleComments = (TextView) this.findViewById(R.id.tvwVehicleComments);
			tvwVehicleIsClientOwned = (TextView) this.findViewById(R.id.tvwVehicleIsClientOwned);
			tvwVehicleIsPrimary = (TextView) this.findViewById(R.id.tvwVehicleIsPrimary);
			tvwVehicleMake = (TextView) this.findViewById(R.id.tvwVehicleMake);
			tvwVehicleModel = (TextView) this.findViewById(R.id.tvwVehicleModel);
			tvwVehicleModelYear = (TextView) this.findViewById(R.id.tvwVehicleModelYear);
			tvwVehiclePlate = (TextView) this.findViewById(R.id.tvwVehiclePlate);
			tvwVehicleState = (TextView) this.findViewById(R.id.tvwVehicleState);

			// Visibility is reset because a recycled row may have been hidden by an earlier null
			// entry.
			this.setVisibility(View.VISIBLE);
			
			tvwVehicleColor.setText(transportation.getColor());
			tvwVehicleComments.setText(transportation.getComment());
			// Boolean flags are shown as the literal words Yes or No.
			tvwVehicleIsClientOwned.setText(transportation.getIsClientOwner() ? "Yes" : "No");
			tvwVehicleIsPrimary.setText(transportation.getIsPrimary() ? "Yes" : "No");
			tvwVehicleMake.setText(transportation.getMake());
			tvwVehicleModel.setText(transportation.getModel());
			tvwVehicleModelYear.setText(transportation.getModelYear());
			tvwVehiclePlate.setText(transportation.getPlate());
			tvwVehicleState.setText(transportation.getRegistrationState());			
		} else {
			this.setVisibility(View.GONE);
		}
	}

	private void ensureChildren(Context context) {
		// Only an empty layout is inflated into, so repeated calls on the same row do not stack
		// copies of the children.
		if (this.getChildCount() == 0) {
			View.inflate(context, R.layout.participant_transportation, this);
		}
	}

	@Override
	public void setChecked(boolean value) {
		isChecked = value;
		// Checked rows get the holo_blue_dark background and unchecked rows go transparent.
		setBackgroundColor(isChecked 
				? getResources().getColor(R.color.holo_blue_dark) 
						: getResources().getColor(android.R.color.transparent));		
	}
	@Override
	public boolean isChecked() {
		return isChecked;
	}
	@Override
	public void toggle() {
		// toggle goes through setChecked so the background always follows the flag.
		setChecked(!isChecked);
		
	}
}
