package com.bi.totalaccess.homevisit.ui;

import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.google.android.gms.maps.model.LatLng;

/**
 * This interface can be implemented by any activity that shows a list of visits.
 */
public interface VisitListHostInterface {
	
	/**
	 * Called by VisitListFragment after it has selected a visit.
	 * 
	 * @param visitId ID of the selected visit
	 */
	boolean onVisitSelected(int visitId, boolean isSolo, Fragment currentFragment);

	/**
	 * Loads the visits.
	 * @param refreshMenuItem refresh menu icon for rotation
	 * */
	void loadVisits(MenuItem refreshMenuItem);

	/**
	 * Get the directions (maps) to the specified destination
	 * @param destinationPoint
	 */
	void getDirections(LatLng destinationPoint);

}
