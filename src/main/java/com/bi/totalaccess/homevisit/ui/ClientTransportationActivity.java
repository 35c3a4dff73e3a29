/*
 * Shows a client's vehicles for one home visit, fetched from the bound HomeVisitService over
 * Messenger. When the service connects, a MSG_GET_VEHICLES request carrying the credential and
 * visit id is sent, with handlerFromPachira's messenger as its reply target. ServiceHandler then
 * fills the list, reports an empty or failed result, or logs out on a 401. Tapping a vehicle opens
 * ClientTransportationAddActivity for it, and Back returns the visit id as the result code, while
 * showProgress swaps the spinner and list during a pending request.
 */
package com.bi.totalaccess.homevisit.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.bi.services.InternalHandler;
import com.bi.totalaccess.homevisit.R;
import com.bi.totalaccess.homevisit.model.Transportation;
import com.bi.totalaccess.homevisit.service.HomeVisitService;
import com.crashlytics.android.Crashlytics;

import java.util.List;

public class ClientTransportationActivity extends ServiceFragmentActivity
implements SecureActivityInterface, AdapterView.OnItemClickListener {

	/**
	 * Receives the service's replies; setupService wraps it in messengerFromPachira, which each
	 * outgoing request names as replyTo.
	 */
	private final ServiceHandler handlerFromPachira = new ServiceHandler(this);
	private ListView _lvClientVehicles;
	private int _visitId;	
	private View _vehicleList_progress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_participant_transportation);
		
		_lvClientVehicles = (ListView) findViewById(R.id.lvClientVehicles);
		// The launching intent must carry extras; a missing visitId key reads as 0, and that 0 is
		// then sent with the vehicle request and to the add screen.
		_visitId = getIntent().getExtras().getInt("visitId");
		_vehicleList_progress = findViewById(R.id.participant_transportation_progress);
	}

	@Override
	public void tryLogout() {
		logout();
	}
	
	@Override
	protected void setupService() {	
		messengerFromPachira = new Messenger(handlerFromPachira);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		
		switch (item.getItemId()) {
		case R.id.menu_logout:
			tryLogout();
			break;
		default:
			handled = false;
			break;
		}
		
		return handled;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.logout, menu);
		return true;
	}
	
	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		super.onServiceConnected(className, service);
		// The vehicle request is issued on every connection, so a reconnect reloads the list.
		setupSendServiceMessage();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
	    if (keyCode == KeyEvent.KEYCODE_BACK ) {
	    	// The visit id goes back as the result code, not as an extra, so the caller reads it
	    	// from resultCode; the superclass still receives the key after finish.
	    	setResult(_visitId);
	    	finish();
	    }

	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id){
		Toast.makeText(this, 
				getString(R.string.toast_loading_transportation_info), 
				Toast.LENGTH_SHORT).show();
		// The cast holds because populateVehicleListDetail is the only place an adapter is set on
		// this list.
		ClientTransportationAdapter adapter = (ClientTransportationAdapter) parent.getAdapter();
	    Transportation t = adapter.getItem(position);	    	    
	    Intent i = new Intent(getApplicationContext(), ClientTransportationAddActivity.class);
	    // Opens the detail screen for the tapped row's clientTransportationId, together with the
	    // current visit.
	    i.putExtra("clientTransportationId", t.getClientTransportationId());
		i.putExtra("visitId", this._visitId);
		startActivity(i);
	}
	
	private void populateVehicleListDetail(List<Transportation> vehicleList) {
		ClientTransportationAdapter ctAdapter = new ClientTransportationAdapter(
				this, R.layout.participant_transportation, vehicleList);
		// An empty list leaves any earlier adapter and click listener in place; the progress view
		// is hidden either way.
		if (vehicleList.size() > 0) {
			_lvClientVehicles.setAdapter(ctAdapter);
			_lvClientVehicles.setOnItemClickListener(this);
		}
		showProgress(false);
	}

	private void setupSendServiceMessage() {
		showProgress(true);
		try {
			// The reply comes back to handlerFromPachira through replyTo; if the send throws, the
			// spinner is hidden and the error goes to Crashlytics, leaving the list empty.
			Message message = Message.obtain(null, HomeVisitService.MSG_GET_VEHICLES);
			Bundle requestData = message.getData();
			requestData.putString("credential", app.getCredential());
			requestData.putInt("visitId", _visitId);
			message.replyTo = messengerFromPachira;
			messengerToPachira.send(message);
		} catch (RemoteException e) {
			Crashlytics.logException(e);
			showProgress(false);
			e.printStackTrace();
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {
		// On API 13 and later both views are made visible and cross-faded over the short animation
		// time, each end listener then setting the final visibility; for example show=true fades
		// the spinner to alpha 1 and the list to 0, then marks the list GONE. Older versions just
		// flip visibility.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(
					android.R.integer.config_shortAnimTime);

			_vehicleList_progress.setVisibility(View.VISIBLE);
			_vehicleList_progress.animate().setDuration(shortAnimTime)
					.alpha(show ? 1 : 0)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							_vehicleList_progress.setVisibility(show ? View.VISIBLE
									: View.GONE);
						}
					});

			_lvClientVehicles.setVisibility(View.VISIBLE);
			_lvClientVehicles.animate().setDuration(shortAnimTime)
					.alpha(show ? 0 : 1)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							_lvClientVehicles.setVisibility(show ? View.GONE
									: View.VISIBLE);
						}
					});
		} else {
			_vehicleList_progress.setVisibility(show ? View.VISIBLE : View.GONE);
			_lvClientVehicles.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}
	
	private static class ServiceHandler extends InternalHandler<ClientTransportationActivity> {
		public ServiceHandler(ClientTransportationActivity parent) {
			super(parent);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message message, ClientTransportationActivity parent) { 
			int what = message.what;
			Bundle responseData = message.getData();
			// Setting the class loader lets the Bundle unparcel the Transportation objects stored
			// under "result".
			responseData.setClassLoader(getClass().getClassLoader());
			
			int responseCode = responseData.getInt("responseCode");
			// A 401 is checked before the message type or success flag, so an expired session logs
			// out for any reply.
			if (responseCode == 401) {
				Toast.makeText(parent, "Session Expired", Toast.LENGTH_LONG).show();
				parent.logout(true);
			} else {
				boolean success = responseData.getBoolean("success", false);

				switch (what) {
				case HomeVisitService.MSG_GET_VEHICLES: {
					if (success) {
						List<Transportation> transportationList = responseData.getParcelableArrayList("result");
						// A null or empty result hides the spinner and shows a toast instead of
						// setting an adapter.
						if (transportationList == null || transportationList.size() == 0) {
							parent.showProgress(false);
							Toast.makeText(parent, "Client does not have any vehicles", Toast.LENGTH_LONG).show();
						} else {
							parent.populateVehicleListDetail(transportationList);
						}
					} else {
						parent.showProgress(false);
						Toast.makeText(parent, "Failed to retrieve vehicles", Toast.LENGTH_LONG).show();
					}
					break;
				}
				default:
					break;
				}
			}
		}
	}
}
