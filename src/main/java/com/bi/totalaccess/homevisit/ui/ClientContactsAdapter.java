/*
 * Adapts a list of ClientContact records to ListView rows, each showing a name, a relationship and
 * a formatted, linked phone number.
 */
package com.bi.totalaccess.homevisit.ui;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bi.totalaccess.homevisit.R;
import com.bi.totalaccess.homevisit.model.ClientContact;

import java.util.List;

public class ClientContactsAdapter extends ArrayAdapter<ClientContact> {

	private Context _context;
	/**
	 * getCount and getItem read this list, so a null list yields zero rows.
	 */
	private List<ClientContact> _contacts;
	
	public ClientContactsAdapter(Context context, int textViewResourceId, List<ClientContact> objects) {
		super(context, textViewResourceId, objects);
		_context = context;
		_contacts = objects;
	}

	@Override
	public int getCount() {
		
		return _contacts == null ? 0 : _contacts.size();
	}

	@Override
	public ClientContact getItem(int position){
		
		return _contacts == null ? null : _contacts.get(position);
	}	

	@Override
	//set the value of each field for every detail record.
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ClientContact contact = getItem(position);

		// A recycled row is reused as is. Only a fresh row is inflated, always from
		// personal_contact_row_layout, whatever resource id was passed to the constructor.
		if(row == null){
			
			LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.personal_contact_row_layout, parent, false);
		}

		TextView tvGuestName = (TextView) row.findViewById(R.id.tvwPersonalContactName);
		TextView tvGuestRelationship = (TextView) row.findViewById(R.id.tvwPersonContactRelationship);
		TextView tvPhoneNumber = (TextView) row.findViewById(R.id.tvwPersonalContactPhone);

		tvGuestName.setText("Name: " + contact.getName());
		tvGuestRelationship.setText("Relationship: " + contact.getRelationship());
		String phone = contact.getPhoneNumber();
		
		// With no number the phone view is cleared, so a recycled row shows no earlier phone or
		// link.
		if(phone != null && phone.length() > 0) {
			// Linkify.PHONE_NUMBERS turns the formatted number into a link the system can dial.
			tvPhoneNumber.setAutoLinkMask(Linkify.PHONE_NUMBERS);
			tvPhoneNumber.setText("Phone: " + PhoneNumberUtils.formatNumber(phone));
		} else {
			tvPhoneNumber.setText("");
		}
		
		return row;
	}
	
}
