/*
 * Adapter that renders each Visit through a VisitListItemLayout row, wires its revisit button to a
 * callback and restores the list's checked state on every bind.
 */
package com.bi.totalaccess.homevisit.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bi.totalaccess.homevisit.model.Visit;

import java.util.List;

public class VisitListAdapter extends ArrayAdapter<Visit>
{
	private Context context;
	private int layoutId;
	private List<Visit> visits;
	/**
	 * Called with the row's visit when its revisit button is tapped.
	 */
	private VisitListFragmentBase.OnRevisitButtonClickCall onRevisitClick;
	
	public VisitListAdapter(Context context, int layoutResourceId, List<Visit> visits, VisitListFragmentBase.OnRevisitButtonClickCall onRevisitButtonClick) {
		super(context, layoutResourceId, visits);
		
		this.context = context;
		this.layoutId = layoutResourceId;
		this.visits = visits;
		onRevisitClick = onRevisitButtonClick;
	}
	
	@Override
	public int getCount() {
		return (this.visits == null)?0:this.visits.size();
	}
	
	@Override
	public Visit getItem(int position) {
		return (this.visits == null)?null:this.visits.get(position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The list view is used to restore the checked state of the item.
		ListView lv = (ListView)parent;
		
		if(convertView == null) {
			// Requires an Activity context. New rows are inflated against the parent without being
			// attached, and their pixel padding is applied only when the row is created.
			LayoutInflater inflater = ((Activity)this.context).getLayoutInflater();
			convertView = inflater.inflate(this.layoutId, parent, false);
			convertView.setPadding(10, 10, 10, 10);
		}
		
		// layoutId must inflate a VisitListItemLayout, since new and recycled rows are both cast
		// to it.
		VisitListItemLayout visitLayout = (VisitListItemLayout) convertView;
		
		final Visit visit = getItem(position);
		visitLayout.populateDisplay(visit);
		// The listener is replaced on each bind, so a recycled row reports the visit it now shows
		// rather than an earlier one.
		visitLayout.getRevisitButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onRevisitClick.onRevisitButtonClick(visit);
			}
		});
		visitLayout.setChecked(lv.isItemChecked(position));
		return visitLayout;
	}
}
