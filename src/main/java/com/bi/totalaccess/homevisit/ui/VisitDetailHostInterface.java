/*
 * Callbacks a visit detail view uses on its hosting activity to load visits, details and photos,
 * start a visit, save an outcome and reach the application.
 */
package com.bi.totalaccess.homevisit.ui;

import android.view.MenuItem;

import com.bi.totalaccess.homevisit.HomeVisit;
import com.bi.totalaccess.homevisit.model.VisitOutcome;

public interface VisitDetailHostInterface {
	public void loadVisits(MenuItem reloadMenuItem);
	public void loadVisitDetail(int visitId, MenuItem reloadMenuItem);
	public void loadDefaultPhoto(int visitId);
	public void startVisit(int visitId);
	public void saveVisitOutcome(VisitOutcome outcome);
	public HomeVisit getApp();
}
