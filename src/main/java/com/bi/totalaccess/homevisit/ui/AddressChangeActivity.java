/*
 * Lets the user edit the address of one visit and send the change to a background service.
 * onCreate takes the visit from the launching intent or saved state, copies its address into the
 * form and wires the save and cancel buttons. Saving runs checkPendingChanges, then isFormValid,
 * then possibly a confirmation dialog, and finally performAddressUpdate, which sends a message to
 * the service. The reply reaches PachiraHandler, which logs out on a 401, finishes through
 * finishAddressUpdate on success, or shows a failure toast. Back and logout both go through
 * checkPendingChanges, so unsaved edits bring up a confirmation dialog first.
 */
package com.bi.totalaccess.homevisit.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.bi.services.InternalHandler;
import com.bi.totalaccess.homevisit.HomeVisit;
import com.bi.totalaccess.homevisit.R;
import com.bi.totalaccess.homevisit.model.Address;
import com.bi.totalaccess.homevisit.model.Visit;
import com.bi.totalaccess.homevisit.service.HomeVisitService;
import com.crashlytics.android.Crashlytics;

public class AddressChangeActivity extends 
						ServiceFragmentActivity 
						implements SecureActivityInterface{

	/**
	 * Receives the service's replies; setupService wraps it in the Messenger that each request
	 * names as replyTo.
	 */
	private final PachiraHandler handlerFromPachira = new PachiraHandler(this);
	
	private EditText _evwAddress1;
	private EditText _evwAddress2;
	private EditText _evwAddress3;
	private EditText _evwCity;
	private EditText _evwState;
	private EditText _evwZip;
	
	/**
	 * Visit id sent with the update request and, on success, returned as the result code.
	 */
	private int _visitId;

	/**
	 * Address as loaded; checkPendingChanges compares the form against it, and
	 * performAddressUpdate copies its non-editable fields into the request.
	 */
	private Address address;
	private Visit visit;
	
	private View _addressChangeForm;
	private View _address_change_progress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Only the first creation reads the visit from the launching intent; after recreation the
		// copy saved in onSaveInstanceState is used.
		boolean firstCreate = savedInstanceState==null;
		
		if (firstCreate) {
			visit = getIntent().getParcelableExtra("currentVisit");
		} else {
			visit = savedInstanceState.getParcelable("visit");
		}

		setContentView(R.layout.activity_address_change);
		
		// With no visit, none of the views or listeners are set up, so the screen shows the bare
		// layout.
		if(visit != null) {
			address = visit.getAddress();
			_visitId = visit.getVisitId();	
			
			_evwAddress1 = (EditText)findViewById(R.id.etvAddress1);
			// A lengthToCheck of 0 clears the required-field error as soon as one character is
			// typed.
			setupClearErrorHandler(_evwAddress1, 0);
			_evwAddress2 = (EditText)findViewById(R.id.etvAddress2);
			_evwAddress3 = (EditText)findViewById(R.id.etvAddress3);
			_evwCity = (EditText)findViewById(R.id.etvCity);
			setupClearErrorHandler(_evwCity, 0);
			_evwState = (EditText)findViewById(R.id.etvState);
			setupClearErrorHandler(_evwState, 0);
			_evwZip = (EditText)findViewById(R.id.etvZipCode);
			// Zip uses 4, so its error clears only at 5 characters: typing the fifth digit gives
			// length 5 > 4, matching the minimum of 5 in isFormValid.
			setupClearErrorHandler(_evwZip, 4);
	
			Button _btnSaveAddressChange = (Button)findViewById(R.id.btnUpdateAddress);
			Button _btnCancelAddressChange = (Button)findViewById(R.id.btnCancelUpdateAddress);
	
			fillFormWithData(visit);
			
			/*
			 * Set up save and cancel button event handler
			 */
			final Activity activity = this;
			_btnSaveAddressChange.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {    
					
					// An unchanged form is rejected before validation runs, so no field errors are
					// shown for it.
					if(!checkPendingChanges()) {
						Toast.makeText(getApplicationContext(), 
								getString(R.string.error_no_address_changes), 
								Toast.LENGTH_SHORT).show();						
					} else if(isFormValid()) {
						// When the visit reports this flag the user picks from three buttons: Yes
						// submits with omitResidenceVerification false, No submits with it true,
						// and Cancel submits nothing.
						if(visit.getAddressChangeCasuseRv()) {
							HomeVisit.getWarningDialog(activity)
									.setMessage(getString(R.string.question_confirm_address_change))
									.setPositiveButton(getString(R.string.message_yes), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											performAddressUpdate(false);
											dialog.dismiss();
										}
									})									
									.setNeutralButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									})
									.setNegativeButton(getString(R.string.message_no), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											performAddressUpdate(true);
											dialog.dismiss();
										}
									}).show();
						} else {
							// Without the flag, the update is sent with omitResidenceVerification
							// true.
							performAddressUpdate(true);
						}
					} else {
						// isFormValid has already set the per-field errors; the toast only adds a
						// general message.
						Toast.makeText(getApplicationContext(), 
								       getString(R.string.error_invalid_address), 
								       Toast.LENGTH_SHORT).show();
					}
				}
			});
		
			_btnCancelAddressChange.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {    	
					// Cancel finishes directly, without the unsaved-change check that
					// onBackPressed applies.
					finish();
				}
			});
		
			_address_change_progress = findViewById(R.id.address_change_progress);
			_addressChangeForm = findViewById(R.id.addressUpdateForm);
		} // end if(visit != null)
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the visit as loaded, which onCreate reads back on recreation; the edited form
		// text is not part of it.
		outState.putParcelable("visit", visit);
	}
	
	/**
	 * Display dialog for leaving without update address value
	 * @param actionMode - 1 for back, 2 for logout
	 */
	private void displayUnsavedChangeDialog(final int actionMode) {

	    // One listener serves both buttons, and only the positive button acts; an actionMode other
	    // than 1 or 2 does nothing. The negative button just lets the dialog close.
	    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            
	        	if(which == DialogInterface.BUTTON_POSITIVE) {
	        		
	        		switch(actionMode) {
	        		case 1:
	        			finish();
	        			break;
	        		case 2:
	        			logout();
	        			break;
	        		}	            
	        	}
	        }
	    };
	
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage(getString(R.string.question_abandon_address_change))
	        .setPositiveButton(getString(R.string.action_ok), dialogClickListener)
	        .setNegativeButton(getString(R.string.action_cancel), dialogClickListener).show();
	}
	

	/**
	 * Returns true when any field differs from the loaded address. Address2 and Address3 treat
	 * null as an empty string because fillFormWithData shows a null line as empty text. Without
	 * this, an untouched form with no second line would count as changed.
	 */
	private boolean checkPendingChanges() {

		return !_evwAddress1.getText().toString().equals(address.getAddress1()) ||
				!_evwAddress2.getText().toString().equals(address.getAddress2() == null ? "" : address.getAddress2()) ||
				!_evwAddress3.getText().toString().equals(address.getAddress3() == null ? "" : address.getAddress3())|| 
				!_evwCity.getText().toString().equals(address.getCity()) ||
				!_evwState.getText().toString().equals(address.getProvince()) ||
				!_evwZip.getText().toString().equals(address.getPostalCode());
		
	}
	
	@Override
	public void onBackPressed() {
		
		// Back leaves at once when nothing changed; otherwise the dialog, in mode 1, finishes only
		// after the user confirms.
		if(checkPendingChanges()) {
			displayUnsavedChangeDialog(1);
		} else {
			finish();
		}
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.logout, menu);
        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
	    switch (item.getItemId()) {
	        case R.id.menu_logout:
				tryLogout();
	            return true;
	        default:
	            // Returning false for other items leaves them to default handling.
	            return false;
	    }		
	}

	
	@Override
	public void tryLogout() {
		
		// Mode 2 makes the confirmation dialog call logout instead of finish.
		if(checkPendingChanges()) {
			displayUnsavedChangeDialog(2);
		} else {
			logout();
		}
	}
	

	// setup text field to clear its error once its text is longer than lengthToCheck characters.
	private void setupClearErrorHandler(final EditText etx, final int lengthToCheck) {
		
		// Only onTextChanged acts, and it checks the field's full current length rather than the
		// changed range.
		TextWatcher tw = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {              

	            if(etx.getText().length() > lengthToCheck)
	                etx.setError(null);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

	    };       

	    etx.addTextChangedListener(tw);
	}

    private boolean isFormValid() {
    	
		// Every check runs instead of stopping at the first failure, so all missing fields show
		// their errors at once. Address2 and Address3 are optional and never checked.
		boolean cancel = false;
        
        if (TextUtils.isEmpty(_evwAddress1.getText().toString())) {
        	_evwAddress1.setError(getString(R.string.message_field_required));
			cancel = true;
        }
        
        if (TextUtils.isEmpty(_evwCity.getText().toString())) {
        	_evwCity.setError(getString(R.string.message_field_required));
			cancel = true;
        }
        
        if (TextUtils.isEmpty(_evwState.getText().toString())) {
        	_evwState.setError(getString(R.string.message_field_required));
			cancel = true;
        }
        
        if(TextUtils.isEmpty(_evwZip.getText().toString())) {
			_evwZip.setError(getString(R.string.message_field_required));
			cancel = true;
		} else if (_evwZip.getText().toString().length() < 5) {
			_evwZip.setError(getString(R.string.error_zipCode_not_enough));
			cancel = true;
		}
		  
		return !cancel;    	
    }	
    
    private void performAddressUpdate(boolean omitResidenceVerificationEvent) {
		
		// The edits go into a copy, so the stored address keeps the saved values and a failed
		// update still counts as a pending change.
		Address edited = new Address(null, null, null, null, null, null,
				address.getAddressPoint(), address.getCounrtyCode(), address.getTimeZoneId());
		edited.setAddress1(_evwAddress1.getText().toString());
		edited.setAddress2(_evwAddress2.getText().toString());
		edited.setAddress3(_evwAddress3.getText().toString());
		edited.setCity(_evwCity.getText().toString());
		edited.setProvince(_evwState.getText().toString());
		edited.setPostalCode(_evwZip.getText().toString());

		// The form stays hidden behind the progress view until the handler replies or the send
		// fails.
		showProgress(true);
		
		try {
            // The request carries the credential, visit id, edited address and omit flag; replyTo
            // routes the answer to PachiraHandler. messengerToPachira and app are inherited
            // fields.
            Message msg = Message.obtain(null, HomeVisitService.MSG_PUT_ADDRESS);
            Bundle b = msg.getData();
            b.putString("credential", app.getCredential());
            b.putInt("visitId", _visitId);
            b.putParcelable("address", edited);
            b.putBoolean("omitResidenceVerification", omitResidenceVerificationEvent);
            msg.replyTo = messengerFromPachira;
            messengerToPachira.send(msg);			
        } catch (RemoteException e) {
        	Crashlytics.logException(e);
        	showProgress(false);
            e.printStackTrace();
        }
			
    }
    
	private void fillFormWithData(Visit visit) {
    	
    	// When the visit has no address nothing is filled, and the form stays empty.
    	if((visit != null) && (address != null)) {

        	_evwAddress1.setText(address.getAddress1());
        	_evwAddress2.setText(address.getAddress2());
        	_evwAddress3.setText(address.getAddress3());
        	_evwCity.setText(address.getCity());
        	_evwState.setText(address.getProvince());
        	_evwZip.setText(address.getPostalCode());
    	}
    }
    
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {

        // HONEYCOMB_MR2 is API 13. From that level the two views crossfade; below it, their
        // visibility flips at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
	
            // Both views are made visible before fading, so the one fading out stays on screen
            // during the animation. The end listeners then set the final visibility, with GONE for
            // whichever view faded out.
            _address_change_progress.setVisibility(View.VISIBLE);
            _address_change_progress.animate().setDuration(shortAnimTime)
                .alpha(show ? 1 : 0)
                .setListener(new AnimatorListenerAdapter() {
                	@Override
                	public void onAnimationEnd(Animator animation) {
                		_address_change_progress.setVisibility(show ? View.VISIBLE : View.GONE);
                	}
                });
	
            _addressChangeForm.setVisibility(View.VISIBLE);
            _addressChangeForm.animate().setDuration(shortAnimTime)
                .alpha(show ? 0 : 1)
                .setListener(new AnimatorListenerAdapter() {
                	@Override
                	public void onAnimationEnd(Animator animation) {
                		_addressChangeForm.setVisibility(show ? View.GONE : View.VISIBLE);
                	}
                });
        } else {
        	_address_change_progress.setVisibility(show ? View.VISIBLE : View.GONE);
        	_addressChangeForm.setVisibility(show ? View.GONE : View.VISIBLE);
        }
	}
	
	/**
	 * Called only on a successful reply from the service.
	 */
	private void finishAddressUpdate() {
		
		showProgress(false);
		
		Toast.makeText(getApplicationContext(), 
			       getString(R.string.message_address_updated), 
			       Toast.LENGTH_SHORT).show();
		
		// The visit id is used as the result code, so for visit 42 the caller receives 42 rather
		// than RESULT_OK.
		setResult(_visitId);
		finish();
	}
	
	@Override
	protected void setupService() {
		// Creates the reply Messenger that performAddressUpdate sets as replyTo.
		messengerFromPachira = new Messenger(handlerFromPachira);
	}


	/*
	 * Handler class to deal with responses from the service
     */
    private static class PachiraHandler extends InternalHandler<AddressChangeActivity>
    {
        public PachiraHandler(AddressChangeActivity parentActivity) { super(parentActivity); }
        
        @Override
        public void handleMessage(Message msg, AddressChangeActivity parentActivity)
        {
        	AddressChangeActivity addressChangeActivity = parentActivity;
        	
        	int msgType = msg.what;
            
            Bundle b = msg.getData();

        	// The 401 check comes before the message type, so an expired token logs out whatever
        	// the request was.
        	int responseCode = b.getInt("responseCode");
        	
    		if (responseCode == 401) {
    	
    			Toast.makeText(addressChangeActivity, 
	        		   addressChangeActivity.getString(R.string.message_service_token_expired), 
	        		   Toast.LENGTH_LONG).show();
    	        
    			addressChangeActivity.logout(true);
    			return;
    		}
            
            // A reply without the success flag counts as a failure.
            boolean status = b.getBoolean("success", false);
            
            // Only MSG_PUT_ADDRESS replies are handled; other message types are ignored after the
            // 401 check.
            switch(msgType) {
            
            case HomeVisitService.MSG_PUT_ADDRESS:
            	if(status) {
            		addressChangeActivity.finishAddressUpdate();
            	} else {
					Toast.makeText(addressChangeActivity.getApplicationContext(), 
						       addressChangeActivity.getString(R.string.error_address_update_failed), 
						       Toast.LENGTH_SHORT).show();
            	}
            	
            	// Runs on both outcomes; after a success the activity is already finishing.
            	addressChangeActivity.showProgress(false);
            	
            	break;
            }
        }
    }
}
