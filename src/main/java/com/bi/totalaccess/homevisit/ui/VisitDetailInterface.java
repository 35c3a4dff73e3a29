/*
 * Operations a host calls on a visit detail view: swap in a new visit, start or abandon it, feed
 * it location updates, show the default photo, and report the submit result.
 */
package com.bi.totalaccess.homevisit.ui;

import android.location.Location;
import android.view.MenuItem;

import com.bi.totalaccess.homevisit.model.DeviceLocation;
import com.bi.totalaccess.homevisit.model.Photo;
import com.bi.totalaccess.homevisit.model.Visit;

public interface VisitDetailInterface {
	public void changeData(Visit visit);
	public void startVisit(boolean reset);
	public void abandonVisit();
	public boolean getIsVisitStarted();
	public DeviceLocation updateLocation(Location location);
	public boolean onOptionsItemSelected(MenuItem item);
	public void populateDefaultPhoto(Photo photo);
	public void processSubmitFail();
	public void processSubmitSuccess();
}
