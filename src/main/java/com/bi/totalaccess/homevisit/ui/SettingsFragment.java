/*
 * Fragment behind a settings header that loads one preference resource, chosen by the header
 * argument. app is taken from the activity in onAttach, which runs before onCreate, so onCreate
 * can use it.
 */
package com.bi.totalaccess.homevisit.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.bi.totalaccess.homevisit.HomeVisit;
import com.bi.totalaccess.homevisit.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SettingsFragment extends PreferenceFragment {
	// The fragment argument naming the preferences header to show.
    private static final String ARG_HEADER = "header";
    
    protected HomeVisit app;
    
    @Override
    public void onCreate(Bundle b) {
    	super.onCreate(b);
    	
    	Bundle args = this.getArguments();
    	if(args != null) {
	    	// Shared preferences are read only when arguments exist.
	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	    	Settings setts = new Settings();
	    	
	    	// Retrieve the header argument passed in when this fragment is created.
	    	String header = this.getArguments().getString(ARG_HEADER);
	    	
	    	// This is how we determine which preferences resource to load.
	    	if(header != null) {
		    	// The header is matched case-insensitively against three category strings. A
		    	// header that matches none of them loads no preferences, while a missing header or
		    	// missing arguments load the general resource.
		    	if(header.equalsIgnoreCase(getString(R.string.pref_category_about))) {
					addPreferencesFromResource(R.xml.prefs_about);
					setts.setupPreference(findPreference("versionName"), app.getVerboseVersionName());
		    	}else if(header.equalsIgnoreCase(getString(R.string.pref_category_api))) {
					addPreferencesFromResource(R.xml.prefs_api);
					// The username summary starts as the stored value and then follows each
					// change.
					setts.setupPreference(findPreference("username"), prefs.getString("username", null), true);
		    	}else if(header.equalsIgnoreCase(getString(R.string.pref_category_general))) {
					addPreferencesFromResource(R.xml.prefs_general);
		    	}
	    	}else {
				addPreferencesFromResource(R.xml.prefs_general);	    		
	    	}
    	}else {
    		// Default the preferences resource back to general.
			addPreferencesFromResource(R.xml.prefs_general);
    	}
    }
    
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	this.app = (HomeVisit)activity.getApplication();
    }
}
