/*
 * Binds visit search results to list rows, one Visit per row. getView inflates
 * search_result_row_layout only for a new row and caches its widgets in a ViewHolder stored as the
 * row's tag. On every bind it then rewrites the fields, so a recycled row keeps no text or
 * visibility from the visit it showed before. Each row shows the client, address and phone, one
 * status line chosen by precedence, and either assign or revisit buttons. The officer details
 * shown depend on the visit id, the assigned officer and the signed-in account.
 */
package com.bi.totalaccess.homevisit.ui;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.bi.core.DateHelper;
import com.bi.totalaccess.homevisit.HomeVisit;
import com.bi.totalaccess.homevisit.R;
import com.bi.totalaccess.homevisit.model.Visit;
import com.bi.totalaccess.homevisit.model.VisitOutcome;
import com.bi.totalaccess.homevisit.model.VisitingOfficer;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Keeps its own reference to the list passed to ArrayAdapter, so count and item lookups can handle
 * a null list.
 */
public class SearchResultListAdapter extends ArrayAdapter<Visit> {
	private List<Visit> _visitList;
	private Context _context;
	
	public SearchResultListAdapter(Context context, int resource, List<Visit> visitList) {
		super(context,resource, visitList);
		this._context=context;
		this._visitList=visitList;
	}
	
	@Override
	public int getCount() {
		// A null list yields zero rows, so the list view never asks for an item.
		return (_visitList == null ? 0 : _visitList.size());
	}
	
	@Override
	public Visit getItem(int position){
		return (_visitList == null ? null : _visitList.get(position));
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Visit visit = getItem(position);
		ViewHolder holder;
		LayoutInflater mInflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(convertView == null) {
			// Inflated with no parent, so the root's layout parameters are not applied; the holder
			// is built only here and is reused through the tag afterwards.
			convertView = mInflater.inflate(R.layout.search_result_row_layout, null);
            holder = new ViewHolder();
            
            holder.nameView = (TextView) convertView.findViewById(R.id.tvwSearchClientName);
            holder.visitTypeView = (TextView)convertView.findViewById(R.id.tvwSearchVisitType);
            holder.addressView = (TextView)convertView.findViewById(R.id.tvwSearchAddress);
            holder.visitOutcome=(TextView)convertView.findViewById(R.id.tvwSearchOutcome);
            holder.cityStateZipView = (TextView)convertView.findViewById(R.id.tvwSearchCityStatePostal) ;
            holder.phoneView = (TextView)convertView.findViewById(R.id.tvwSearchPrimaryPhone);
            holder.assignedStatus=(TextView)convertView.findViewById(R.id.tvwAlreadyAssigned);
    		holder.visitingOfficer=(TextView)convertView.findViewById(R.id.tvwVisitingOfficer);
    		holder.visitingOfficerPhone=(TextView)convertView.findViewById(R.id.tvwVisitingOfficerPhone);
    		holder.btnAssign = (Button)convertView.findViewById(R.id.btnAssignVisit);
    		holder.btnRevisit = (Button)convertView.findViewById(R.id.btnRevisit);
    		convertView.setTag(holder);
		} else{
            holder = (ViewHolder) convertView.getTag();
		}
		
		// Revisit is hidden at the start of every bind and only a failed outcome shows it again,
		// so a recycled row never keeps the button from another visit.
		holder.btnRevisit.setVisibility(View.GONE);

		holder.nameView.setText(visit.getClientName());
		holder.visitTypeView.setText(visit.getVisitType());

		// With no address the fields are cleared, so a recycled row keeps no earlier text.
		if(visit.getAddress()!=null){
			holder.addressView.setText(visit.getAddress().getAddressStreet());
			holder.cityStateZipView.setText(visit.getAddress().getCityProvincePostal());
		}else{
			holder.addressView.setText("");
			holder.cityStateZipView.setText("");
		}

		// The status line takes the first case that applies: an outcome gives Completed or Failed,
		// otherwise a scheduled date gives Started or Scheduled, otherwise a due date gives Due,
		// otherwise the line is cleared. For example, a visit with no outcome but with both
		// scheduled and started dates reads "Started on" with the started date in MM/dd/yyyy form.
		VisitOutcome visitOutcome=visit.getOutcome();
		
		if(visitOutcome!=null){
			
    		Boolean isSuccess=visitOutcome.getSuccess();

    		Date visitDate=visit.getStartedDate();
    		
    		// Completed and failed outcomes both print the visit's started date, not a date taken
    		// from the outcome.
    		if(isSuccess)	
    			holder.visitOutcome.setText("Completed on "+DateHelper.formatDate(visitDate,"MM/dd/yyyy"));
    		else{
    			holder.visitOutcome.setText("Failed on "+DateHelper.formatDate(visitDate,"MM/dd/yyyy"));
    			holder.btnAssign.setVisibility(View.GONE);
    			holder.btnRevisit.setVisibility(View.VISIBLE);
    		}
		}else if(visit.getScheduledDate()!=null){
			// Display the start date if the visit was started. Otherwise,
			// display the scheduled date.
			if (visit.getStartedDate() != null) {
				holder.visitOutcome.setText("Started on "+DateHelper.formatDate(visit.getStartedDate(),"MM/dd/yyyy"));
			} else {
				holder.visitOutcome.setText("Scheduled on "+DateHelper.formatDate(visit.getScheduledDate(),"MM/dd/yyyy"));	
			}
		}else if(visit.getDueDate()!=null){
			holder.visitOutcome.setText("Due on "+DateHelper.formatDate(visit.getDueDate(),"MM/dd/yyyy"));
		}else{
			holder.visitOutcome.setText("");
		}
		String primaryPhone = visit.getPrimaryPhone();
		// Empty or null phone clears the previous row's number and its link.
		if ((primaryPhone != null) && (primaryPhone.length() > 0)) {
			// The auto-link mask is set before setText because links are computed when the text is
			// assigned; PhoneNumberUtils formats the number first.
			holder.phoneView.setAutoLinkMask(Linkify.PHONE_NUMBERS);
    		holder.phoneView.setText(PhoneNumberUtils.formatNumber(primaryPhone));
		} else {
			holder.phoneView.setText("");
		}
		
		// A visit id of zero or below shows assign with no assignment details; a positive id shows
		// the details only when a visiting officer is attached.
		if(visit.getVisitId() <= 0) {
			holder.btnAssign.setVisibility(View.VISIBLE);
    		holder.assignedStatus.setVisibility(View.GONE);
    		holder.visitingOfficer.setVisibility(View.GONE);
    		holder.visitingOfficerPhone.setVisibility(View.GONE);
		} else {
			// Hide the "assign" button if the visit is already assigned to
    		// current user and it is due today or in the past.
			//set the calendar to a fresh empty date without time to compare to scheduled date
    		Calendar now = Calendar.getInstance(TimeZone.getDefault());
    		// The deprecated Date constructor takes years since 1900 and builds local midnight of
    		// the current day, dropping the time of day.
    		Date today = new Date(now.get(Calendar.YEAR) - 1900,now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
    		
    		VisitingOfficer visitingOfficer=visit.getVisitingOfficer();
    		if(visitingOfficer!=null){
    			// A visit scheduled for today or earlier and already owned by this account hides
    			// assign; one with no scheduled date shows it.
    			if((visit.getVisitingOfficer().getAccountId() == ((HomeVisit)_context.getApplicationContext()).getAccountId())
    					&& visit.getScheduledDate() != null && !visit.getScheduledDate().after(today)) 
    			// hides assign button
    				holder.btnAssign.setVisibility(View.GONE);
    			else 	
    			// shows assign button
    				holder.btnAssign.setVisibility(View.VISIBLE);
    			
    			holder.assignedStatus.setVisibility(View.VISIBLE);
    			holder.visitingOfficer.setVisibility(View.VISIBLE);
    			holder.visitingOfficerPhone.setVisibility(View.VISIBLE);
    		
    			// Officer name and phone text are set only in this branch; the else branch hides
    			// these views rather than clearing them.
    			holder.visitingOfficer.setText(visitingOfficer.getName());
    			holder.visitingOfficerPhone.setAutoLinkMask(Linkify.PHONE_NUMBERS);
    			holder.visitingOfficerPhone.setText(PhoneNumberUtils.formatNumber(visitingOfficer.getPhoneNumber()));
    		}else{
    			// No visiting officer: show assign and hide the assignment details.
    			holder.btnAssign.setVisibility(View.VISIBLE);
    			holder.visitingOfficerPhone.setVisibility(View.GONE);
    			holder.assignedStatus.setVisibility(View.GONE);
    			holder.visitingOfficer.setVisibility(View.GONE);
    		}
		}
		// Padding is in raw pixels and is reapplied on every bind.
		convertView.setPadding(8, 8, 8, 8);
		return convertView;
	}
	
	/**
	 * Holds the row's widget lookups so findViewById runs only when a row is first inflated.
	 */
	private class ViewHolder{
		TextView nameView;
		TextView visitTypeView;
		TextView addressView;
		TextView visitOutcome;
		TextView cityStateZipView;
		TextView phoneView;
		TextView assignedStatus;
		TextView visitingOfficer;
		TextView visitingOfficerPhone;
		Button btnAssign;
		Button btnRevisit;
	}
}
