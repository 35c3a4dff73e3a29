/*
 * Base activity that starts HomeVisitService in onCreate, binds to it in onStart and unbinds in
 * onStop, talking to it through Messenger objects. Subclasses prepare their side in setupService,
 * which runs before both the start and the bind. Once connected, it pings the service with the
 * stored credential. logout asks the service to end the session and then always logs out through
 * the application object.
 */
package com.bi.totalaccess.homevisit.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;

import com.bi.totalaccess.homevisit.HomeVisit;
import com.bi.totalaccess.homevisit.R;
import com.bi.totalaccess.homevisit.service.HomeVisitService;
import com.crashlytics.android.Crashlytics;

public abstract class ServiceFragmentActivity extends FragmentActivity implements ServiceConnection {
	/**
	 * Set as replyTo on outgoing messages; it is not assigned in this class.
	 */
	protected Messenger messengerFromPachira;
	protected Messenger messengerToPachira;
	/**
	 * Becomes true on the first connection and is not cleared here; onStop uses it to decide
	 * whether to unbind.
	 */
	protected boolean isPachiraServiceBound=false; 
	
	protected HomeVisit app;

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		messengerToPachira=new Messenger(service);
		isPachiraServiceBound=true;
		if(app.getCredential() != null) {
			ping();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		messengerToPachira=null;
		// isPachiraServiceBound stays set: the binding remains registered until onStop unbinds it.
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.app = (HomeVisit)this.getApplication();
		setupService();
		this.startService(createServiceIntent());
		setTheme(app.getIsThemeLight()?R.style.AppBaseThemeLight:R.style.AppBaseThemeDark);
	}

	@Override
	protected void onStart(){
		super.onStart();
		if(this.app==null) this.app = (HomeVisit)this.getApplication();
		setupService();
		// With flags of zero the bind does not create the service, so it connects to the instance
		// started in onCreate.
		bindService(this.createServiceIntent(), this, 0);
	}
	
	@Override
	protected void onResume(){
		super.onResume();	
		
		// In-case a service is restarted, we re-acquire the application
		// var.
		if(this.app==null) this.app = (HomeVisit)this.getApplication();	
	}
	
	@Override
	protected void onStop(){ 
		if(isPachiraServiceBound){
			this.unbindService(this);
		}
		
		super.onStop();		
	}
	
	protected abstract void setupService();
	
	protected final Intent createServiceIntent() {
		return new Intent(this, HomeVisitService.class);
	}
	
	/**
	 * When isForceCcds is true, no message goes to the service. In both paths the application
	 * logout runs, even when sending throws.
	 */
	protected final void logout(boolean isForceCcds) {
		if(isForceCcds) {
			// Skip the service request and log out immediately.
			app.logout(ServiceFragmentActivity.this);
		}else {
			try { 			
				// Ask the service to log out the credential, then log out locally.
				Message msg = Message.obtain(null, HomeVisitService.MSG_LOGOUT);
		 		Bundle bundle = msg.getData();
		 		bundle.putString("credential", app.getCredential());
		 		msg.replyTo = messengerFromPachira;
		 		// Not sent when the service is not bound yet or its connection was lost.
		 		if (messengerToPachira != null) {
		 			messengerToPachira.send(msg);
		 		}
			} catch (RemoteException e) {
				Crashlytics.logException(e);
				e.printStackTrace();
			} finally {
				app.logout(ServiceFragmentActivity.this);
			}
		}
	}

	protected final void logout(){
		this.logout(false);
	}

	/**
	 * Expects messengerToPachira to be set, which happens in onServiceConnected; the credential
	 * travels in the message data under the key "credential".
	 */
	protected void ping() {
		try {
			Message msg = Message.obtain(null, HomeVisitService.MSG_PING);
	 		Bundle bundle = msg.getData();
	 		bundle.putString("credential", app.getCredential());
	 		msg.replyTo = messengerFromPachira;
			messengerToPachira.send(msg);
		} catch (RemoteException e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}
	}
}
