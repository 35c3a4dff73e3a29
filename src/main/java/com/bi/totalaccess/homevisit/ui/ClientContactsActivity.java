/*
 * Shows the personal contacts of one visit, fetched from a background service. onCreate reads the
 * visit id from the launching intent. Once the service connection is reported,
 * setupSendServiceMessage shows the progress view and sends a MSG_GET_CONTACTS request whose reply
 * goes to ServiceHandler. The handler logs out on a 401. Otherwise it passes the returned list to
 * populateContactListDetail, which attaches a ClientContactsAdapter and hides the progress view.
 */
package com.bi.totalaccess.homevisit.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.bi.services.InternalHandler;
import com.bi.totalaccess.homevisit.R;
import com.bi.totalaccess.homevisit.model.ClientContact;
import com.bi.totalaccess.homevisit.service.HomeVisitService;
import com.crashlytics.android.Crashlytics;

import java.util.List;

public class ClientContactsActivity extends ServiceFragmentActivity implements SecureActivityInterface {

	/**
	 * Handles service replies; setupService wraps it in the Messenger used as replyTo.
	 */
	private final ServiceHandler handlerFromPachira = new ServiceHandler(this);
	private ListView _lvPersonalContacts;
	
	private int _visitId;
	private View _personalContact_progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_personal_contacts);
		
		_lvPersonalContacts = (ListView)findViewById(R.id.lvPersonalContacts);
		
		// The launching intent must carry extras; getInt returns 0 when the visitId key is absent.
		_visitId = getIntent().getExtras().getInt("visitId");
		
		_personalContact_progress = findViewById(R.id.personal_contact_progress);
		
	}
	
	@Override
	protected void setupService() {
		messengerFromPachira = new Messenger(handlerFromPachira);
	}
	
	/**
	 * The contacts request is sent from here rather than from onCreate. It goes out each time the
	 * connection is reported, after super has handled it.
	 */
	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
	    super.onServiceConnected(className, service);
    	setupSendServiceMessage();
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
                return false;
        }
    }
	
	/**
	 * Logs out directly, because this screen holds no edits to lose.
	 */
	@Override
	public void tryLogout() {
		
		logout();
	}
	
	private void setupSendServiceMessage() {
		
		showProgress(true);
		
		try {
            // The request carries the credential and visit id; replyTo routes the answer to
            // ServiceHandler.
            Message msg = Message.obtain(null, HomeVisitService.MSG_GET_CONTACTS);
            Bundle b = msg.getData();
            b.putString("credential", app.getCredential());
            b.putInt("visitId", _visitId);
            msg.replyTo = messengerFromPachira;
            messengerToPachira.send(msg);			
        } catch (RemoteException e) {
        	Crashlytics.logException(e);
        	showProgress(false);
            e.printStackTrace();
        }
	}

	/*
	 * populate list of personal contact detail
	 */
	private void populateContactListDetail(List<ClientContact> contactList) {
		
		ClientContactsAdapter pcAdapter = 
				new ClientContactsAdapter(this, R.layout.personal_contact_row_layout, contactList);	
		
		// An adapter is attached only for a non-empty list. For a null or empty list the list view
		// keeps any earlier adapter, and the handler has already shown a no-contacts toast.
		if(contactList != null && contactList.size() > 0) {
			_lvPersonalContacts.setAdapter(pcAdapter);
		}
		
		// The progress view is hidden in every case, including an empty list.
		showProgress(false);
	}
	


	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {

        // From API 13 both views are made visible and faded, and the end listeners set the final
        // GONE or VISIBLE; below API 13 the visibility switches at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
	
            _personalContact_progress.setVisibility(View.VISIBLE);
            _personalContact_progress.animate().setDuration(shortAnimTime)
                .alpha(show ? 1 : 0)
                .setListener(new AnimatorListenerAdapter() {
                	@Override
                	public void onAnimationEnd(Animator animation) {
                		_personalContact_progress.setVisibility(show ? View.VISIBLE : View.GONE);
                	}
                });
	
            _lvPersonalContacts.setVisibility(View.VISIBLE);
            _lvPersonalContacts.animate().setDuration(shortAnimTime)
                .alpha(show ? 0 : 1)
                .setListener(new AnimatorListenerAdapter() {
                	@Override
                	public void onAnimationEnd(Animator animation) {
                		_lvPersonalContacts.setVisibility(show ? View.GONE : View.VISIBLE);
                	}
                });
        } else {
        	_personalContact_progress.setVisibility(show ? View.VISIBLE : View.GONE);
        	_lvPersonalContacts.setVisibility(show ? View.GONE : View.VISIBLE);
        }
	}
	
	
	/*
	 * Handler class to deal with responses from the service
     */
    private static class ServiceHandler extends InternalHandler<ClientContactsActivity>
    {
        public ServiceHandler(ClientContactsActivity parentActivity) { super(parentActivity); }
        
        @Override
        public void handleMessage(Message msg, ClientContactsActivity parentActivity)
        {
        	ClientContactsActivity personalContactActivity = parentActivity;
            int msgType = msg.what;
            
            Bundle b = msg.getData();
            // Setting this class's loader lets the bundle unmarshal the ClientContact parcelables
            // read below.
            b.setClassLoader(getClass().getClassLoader());

        	int responseCode = b.getInt("responseCode");
        	
    		// The 401 check comes before the message type, so an expired token logs out regardless
    		// of which request it answers.
    		if (responseCode == 401) {
    	
    			Toast.makeText(personalContactActivity, 
	        		   personalContactActivity.getString(R.string.message_service_token_expired), 
	        		   Toast.LENGTH_LONG).show();
    	        
    			personalContactActivity.logout(true);
    			return;
    		}
            
            // A missing success flag counts as a failure.
            boolean status = b.getBoolean("success", false);
            
            switch(msgType) {

            case HomeVisitService.MSG_GET_CONTACTS:
            	
            	if(status) {
            		// The contacts arrive under the key "result". A null or empty list still goes
            		// to populateContactListDetail, so the progress view is hidden.
            		List<ClientContact> contactList = b.getParcelableArrayList("result");
            		
            		if(contactList == null || contactList.size() == 0) {
                		Toast.makeText(personalContactActivity, 
                				personalContactActivity.getString(R.string.message_no_personal_contacts), 
                		        Toast.LENGTH_LONG).show();
                	}
            		personalContactActivity.populateContactListDetail(contactList);
            	} else {
            		personalContactActivity.showProgress(false);
					
					Toast toast = Toast.makeText(personalContactActivity, 
							personalContactActivity.getString(R.string.message_load_personal_contacts_failed), 
						    Toast.LENGTH_LONG);
					toast.show();
            	}		
            	
            	break;
            }
        }
    }	

}
