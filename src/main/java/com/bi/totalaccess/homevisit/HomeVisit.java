/*
 * Keeps the logged-in account's credential and id only in fields, so they do not outlive the
 * process, while every persisted setting goes through the default SharedPreferences file with
 * asynchronous apply() writes. logout clears that in-memory state and restarts at LoginActivity in
 * a fresh task. The version getters read the package manager and give null if the package lookup
 * fails.
 */
package com.bi.totalaccess.homevisit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.bi.totalaccess.homevisit.ui.LoginActivity;

import java.util.Date;

/**
 * The application: holds the login credential in memory and the user's settings in the default
 * SharedPreferences ("username", "passwordExpiryWarnedAt", "searchString", and from prefs_general
 * "theme" = light|dark and "visitListView" = list|map).
 */
public class HomeVisit extends Application {

    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD_EXPIRY_WARNED_AT = "passwordExpiryWarnedAt";
    private static final String KEY_SEARCH_STRING = "searchString";
    private static final String KEY_THEME = "theme";
    private static final String KEY_VISIT_LIST_VIEW = "visitListView";

    /**
     * A null credential means logged out; logout relies on this to tell a first call from a
     * repeat.
     */
    private String credential;
    private int accountId;

    public String getCredential() {
        return credential;
    }

    public int getAccountId() {
        return accountId;
    }

    public void setCredential(int accountId, String token) {
        this.accountId = accountId;
        this.credential = token;
    }

    /**
     * Forgets the credential and returns to the login screen, finishing the activity. A second
     * call (e.g. from onDestroy after a confirmed exit) and a configuration change do not navigate.
     */
    public void logout(Activity activity) {
        // This is read before the fields are cleared. A first logout from a running screen
        // navigates because wasLoggedIn is true. A repeat from onDestroy has wasLoggedIn false and
        // isFinishing true, so it is skipped. A logged-out activity that is not finishing still
        // navigates.
        boolean wasLoggedIn = credential != null;
        credential = null;
        accountId = 0;
        if (!activity.isChangingConfigurations() && (wasLoggedIn || !activity.isFinishing())) {
            Intent intent = new Intent(activity, LoginActivity.class);
            // NEW_TASK with CLEAR_TASK removes every activity in the task, so Back cannot return
            // to screens shown while logged in.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            activity.finish();
        }
    }

    public String getUsername() {
        return getPrefs().getString(KEY_USERNAME, null);
    }

    public void setUsername(String username) {
        getPrefs().edit().putString(KEY_USERNAME, username).apply();
    }

    public Date getPasswordExpiryWarnedAt() {
        SharedPreferences prefs = getPrefs();
        // The contains check is needed because getLong's default 0 would otherwise yield the 1970
        // epoch date instead of null.
        return prefs.contains(KEY_PASSWORD_EXPIRY_WARNED_AT)
                ? new Date(prefs.getLong(KEY_PASSWORD_EXPIRY_WARNED_AT, 0)) : null;
    }

    public void setPasswordExpiryWarnedAt(Date value) {
        // value must not be null, since getTime would throw; use clearPasswordExpiryWarnedAt to
        // forget the time.
        getPrefs().edit().putLong(KEY_PASSWORD_EXPIRY_WARNED_AT, value.getTime()).apply();
    }

    public void clearPasswordExpiryWarnedAt() {
        getPrefs().edit().remove(KEY_PASSWORD_EXPIRY_WARNED_AT).apply();
    }

    public String getSavedSearchString() {
        return getPrefs().getString(KEY_SEARCH_STRING, null);
    }

    public void setSearchString(String value) {
        getPrefs().edit().putString(KEY_SEARCH_STRING, value).apply();
    }

    public void clearSearchString() {
        getPrefs().edit().remove(KEY_SEARCH_STRING).apply();
    }

    public boolean getIsThemeLight() {
        // An absent key reads as "light", and any stored value other than "light" counts as dark.
        return "light".equals(getPrefs().getString(KEY_THEME, "light"));
    }

    public boolean getIsMapPreferred() {
        // An absent key reads as "list", so only an exact "map" selects the map view.
        return "map".equals(getPrefs().getString(KEY_VISIT_LIST_VIEW, "list"));
    }

    public String getVersionName() {
        PackageInfo info = getPackageInfo();
        return info == null ? null : info.versionName;
    }

    @SuppressWarnings("deprecation")
    public String getVerboseVersionName() {
        PackageInfo info = getPackageInfo();
        // For example, a name of 1.0 with code 7 gives "1.0 (7)".
        return info == null ? null : info.versionName + " (" + info.versionCode + ")";
    }

    /**
     * This returns the builder unshown, so callers can add a message and buttons before calling
     * show().
     */
    public static AlertDialog.Builder getWarningDialog(Context context) {
        return new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.message_warning);
    }

    private SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    private PackageInfo getPackageInfo() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
