/*
 * Visit detail layout that inflates visit_detail_item into itself on first use and fills it from a
 * Visit. It shows the client, the visit type, three phone numbers with the primary one starred,
 * and an address that links to a maps search. An edit button opens AddressChangeActivity for the
 * visit. As a Checkable it turns its background blue when checked, so a choice-mode list can mark
 * it.
 */
package com.bi.totalaccess.homevisit.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bi.totalaccess.homevisit.R;
import com.bi.totalaccess.homevisit.model.Address;
import com.bi.totalaccess.homevisit.model.Visit;

public class VisitDetailItemLayout extends RelativeLayout implements Checkable {
	private TextView tvwDetailClientName;
	private TextView tvwDetailVisitType;
	private TextView tvwDetailAddress;
	private TextView tvwDetailHomePhone;
	private TextView tvwDetailWorkPhone;
	private TextView tvwDetailMobilePhone;
	private ImageButton btnEditAddress;
	
	private boolean isChecked;
	/**
	 * Only stored and returned here; nothing in this class reads it.
	 */
	private boolean _isVisitStarted;
	
	public VisitDetailItemLayout(Context context) {
		super(context);
	}
	
	public VisitDetailItemLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public VisitDetailItemLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * A null visit or context leaves the views untouched. Each call finds the children again and
	 * replaces the edit listener, so the listener carries the latest visit.
	 */
	public void populateDisplay(final Visit visit) {
		final Context context = this.getContext();
		if((visit != null) && (context != null)) {
			// Inflates the child layout only on the first call, when this layout has no children
			// yet.
			ensureChildren(context);
						
			tvwDetailClientName = (TextView)findViewById(R.id.tvwDetailClientName);
			tvwDetailVisitType = (TextView)findViewById(R.id.tvwDetailVisitType);
			tvwDetailAddress = (TextView)findViewById(R.id.tvwDetailAddress);
			tvwDetailHomePhone = (TextView)findViewById(R.id.tvwDetailHomePhone);
			tvwDetailWorkPhone = (TextView)findViewById(R.id.tvwDetailWorkPhone);
			tvwDetailMobilePhone = (TextView)findViewById(R.id.tvwDetailMobilePhone);
			btnEditAddress = (ImageButton)findViewById(R.id.btnEditAddress);
			btnEditAddress.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Starts the address editor for a result with request code 745, which requires
					// this view's context to be an Activity; the visit goes in the "currentVisit"
					// extra.
					Intent addrUpdateIntent = new Intent(context, AddressChangeActivity.class);
					addrUpdateIntent.putExtra("currentVisit", visit);
			        ((Activity)VisitDetailItemLayout.this.getContext()).startActivityForResult(addrUpdateIntent, 745);
				}
			});
			
			tvwDetailVisitType.setText(visit.getVisitType());
			tvwDetailClientName.setText(visit.getClientName());
			
			// The primary phone number is marked with an asterisk.
			setPhone(visit.getHomePhone(), tvwDetailHomePhone, ((visit.getPrimaryPhoneId() == 1)?true:false));
			setPhone(visit.getWorkPhone(), tvwDetailWorkPhone, ((visit.getPrimaryPhoneId() == 2)?true:false));
			setPhone(visit.getMobilePhone(), tvwDetailMobilePhone, ((visit.getPrimaryPhoneId() == 3)?true:false));
			
			Address address = visit.getAddress();
			if(address != null) {
				tvwDetailAddress.setClickable(true);
				// LinkMovementMethod makes the anchor built below respond to taps.
				tvwDetailAddress.setMovementMethod(LinkMovementMethod.getInstance());
				
				// The maps query joins street and city line with one space and then URI-encodes
				// the whole string, while the display text HTML-escapes each part and puts a line
				// break between them.
				String clickableAddress = Uri.encode(address.getAddressStreet() + " " + address.getCityProvincePostal());
				String displayAddressText = TextUtils.htmlEncode(address.getAddressStreet()) + "<br />" + TextUtils.htmlEncode(address.getCityProvincePostal());
				// The address goes into the maps query URL-encoded and into the text HTML-escaped.
				String linkAddress = "<a href=\"http://maps.google.com/maps?q=" + clickableAddress + "\"> " + displayAddressText + "</a>";
				tvwDetailAddress.setText(Html.fromHtml(linkAddress));
			} else {
				tvwDetailAddress.setText(null);
			}
		}
	}
	
	private void setPhone(String phoneNumber, TextView tvwPhone, boolean isPrimary) {
		if(phoneNumber != null) {
			tvwPhone.setAutoLinkMask(Linkify.PHONE_NUMBERS);
			// The width specifiers pad the parts: a primary number becomes the formatted number,
			// two spaces and an asterisk, and any other number gets three trailing spaces.
			String number = String.format("%1s %2s", PhoneNumberUtils.formatNumber(phoneNumber), isPrimary?"*":"");
			tvwPhone.setText(number);
			
			// Prevent onscreen keyboard from popping open when app starts.
			tvwPhone.setFocusable(false);
		} else {
			// A null number clears the field.
			tvwPhone.setText(null);
		}
	}
	
	@Override
	public void toggle() {
		this.setChecked(!this.isChecked);
	}

	@Override
	public boolean isChecked() {
		return this.isChecked;
	}

	@Override
	public void setChecked(boolean checked) {
		this.isChecked = checked;
		// Checked rows use the holo_blue_dark color resource; unchecked rows become transparent.
		this.setBackgroundColor(checked?this.getResources().getColor(R.color.holo_blue_dark):this.getResources().getColor(android.R.color.transparent));
	}
	
	private void ensureChildren(Context context) {
		if(getChildCount() == 0) {
			View.inflate(context, R.layout.visit_detail_item, this);
		}		
	}

	
	public boolean getIsVisitStarted() {
		return _isVisitStarted;
	}

	public void setIsVisitStarted(boolean isVisitStarted) {
		this._isVisitStarted = isVisitStarted;
	}
}
