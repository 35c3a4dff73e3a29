/*
 * Calls the host activity makes on a visit list fragment: replacing its data, selecting a visit,
 * showing the list and setting the solo flag.
 */
package com.bi.totalaccess.homevisit.ui;

import android.view.MenuItem;
import android.widget.ListAdapter;

import com.bi.totalaccess.homevisit.model.Visit;

import java.util.ArrayList;

public interface VisitListInterface {

	void setSelectedVisit(int visitId);

	/***
	 * Replaces the displayed visits.
	 * @param visits 
	 * @param onRevisitButtonClickCall 
	 * 
	 **/
	void changeData(ArrayList<Visit> visits,
			VisitListFragmentBase.OnRevisitButtonClickCall onRevisitButtonClickCall);

	boolean onOptionsItemSelected(MenuItem item);

	void setListShown(boolean value);

	public ListAdapter getListAdapter();
	
	boolean getIsSolo();
	
	void setIsSolo(boolean isSolo);
}
