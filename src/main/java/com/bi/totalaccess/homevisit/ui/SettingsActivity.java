/*
 * Shows the app's preferences either as one flat screen or as headers that open separate
 * fragments, depending on the platform level and whether the screen is multi-pane.
 */
package com.bi.totalaccess.homevisit.ui;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.bi.totalaccess.homevisit.HomeVisit;
import com.bi.totalaccess.homevisit.R;

import java.util.List;

public class SettingsActivity extends PreferenceActivity {
	private boolean isHoneycomb=(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB);
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle b) {
		HomeVisit app = (HomeVisit)this.getApplication();
		
		// Retrieve all shared preferences w/in the app.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		
		// The theme is applied before super.onCreate so the activity's views are created with it.
		this.setTheme(app.getIsThemeLight()?R.style.AppBaseThemeLight:R.style.AppBaseThemeDark);
		super.onCreate(b);
		
		// Flat mode adds the api, general and about resources in that order; the general block is
		// left out below Honeycomb.
		if(checkNeedsResource()) {
			Settings setts = new Settings();

			// No headers are shown, so all preferences are added directly.
			addPreferencesFromResource(R.xml.prefs_api);
			setts.setupPreference(findPreference("username"), prefs.getString("username", null), true);
			
			// If running on Android OS Honeycomb or later.
			if(isHoneycomb) {
				addPreferencesFromResource(R.xml.prefs_general);
			}

			addPreferencesFromResource(R.xml.prefs_about);
			setts.setupPreference(findPreference("versionName"), app.getVerboseVersionName());
		}
	}
	
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onBuildHeaders(List<Header> target) {
		super.onBuildHeaders(target);
				
		if(!checkNeedsResource()) {
			loadHeadersFromResource(R.xml.pref_headers, target);
		}
	}
	
	private boolean checkNeedsResource() {
		// True below Honeycomb, or on Honeycomb and later when headers are hidden or the layout is
		// single-pane; onBuildHeaders loads headers only when this is false.
		return (!this.isHoneycomb || (this.isHoneycomb && (this.onIsHidingHeaders() || !this.onIsMultiPane())));		
	}
}
