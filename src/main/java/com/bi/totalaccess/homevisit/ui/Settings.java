/*
 * Applies a summary to a preference and can keep that summary showing the latest value.
 */
package com.bi.totalaccess.homevisit.ui;

import android.preference.Preference;

public class Settings {	
	/**
	 * A null preference is ignored and a null summary leaves the existing one; the listener
	 * returns true so the new value is stored.
	 */
	public void setupPreference(Preference pref, String summary, boolean setChangeListener) {
		if(pref != null) {
			if(summary != null) {
				pref.setSummary(summary);
			}
			// When asked, keep the summary in sync with the new value.
			if(setChangeListener) {
				pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference pref, Object value) {
						pref.setSummary(value.toString());
						return true;
					}
				});
			}
		}
	}
	
	public void setupPreference(Preference pref, String summary) {
		setupPreference(pref, summary, false);
	}
}
