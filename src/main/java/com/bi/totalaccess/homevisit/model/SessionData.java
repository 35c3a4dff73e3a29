/*
 * Keeps the auth token in the app's default SharedPreferences under "authToken" and derives the
 * signed-in state from it. The camera position is held only in the instance and is not saved.
 */
package com.bi.totalaccess.homevisit.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.android.gms.maps.model.CameraPosition;

public final class SessionData {

    private CameraPosition _cameraPosition;

    CameraPosition getCameraPosition() {
        return _cameraPosition;
    }

    void setCameraPosition(CameraPosition cameraPosition) {
        _cameraPosition = cameraPosition;
    }

    /**
     * Returns true only when a stored token exists and is non-empty.
     */
    public static boolean isAuthenticated(Context context) {

        return !TextUtils.isEmpty(getAuthToken(context));
    }

    public static String getAuthToken(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        return sp.getString("authToken", null);
    }

    /**
     * commit writes synchronously before returning, so a check made right after sees the new
     * value.
     */
    private static void setAuthToken(Context context, String token) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putString("authToken", token).commit();
    }

    public static void invalidateAuthToken(Context context) {
        setAuthToken(context, null);
    }

    /**
     * Clears every key in the default preferences, not only the token.
     */
    public static void signOut(Context context) {
        SessionData.invalidateAuthToken(context);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().clear().commit();
    }
}
