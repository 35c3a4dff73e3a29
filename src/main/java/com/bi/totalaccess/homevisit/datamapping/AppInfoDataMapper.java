/*
 * Turns the app-info JSON from the server into an AppInfo, logging any mapping error to
 * Crashlytics instead of throwing.
 */
package com.bi.totalaccess.homevisit.datamapping;

import com.bi.totalaccess.homevisit.model.AppInfo;
import com.crashlytics.android.Crashlytics;

import org.json.JSONObject;

public class AppInfoDataMapper {
    /**
     * @param json with the following elements:
     * {"version":246,"packageFile":"HomeVisit.apk","title":"HomeVisit"}
     * @return an {@link AppInfo} from a JSONObject, or null when mapping fails
     */
    public static AppInfo toEntity(JSONObject json) {
        AppInfo entity = null;

        try {
            if (json != null) {
                // has passes a JSON null, and getInt then throws, leaving the whole result null. A
                // missing key reads as 0.
                int version = json.has("version") ? json.getInt("version") : 0;
                // isNull covers both a missing key and a JSON null, giving null in each case.
                String packageFile = json.isNull("packageFile") ? null : json.getString("packageFile");
                String title = json.isNull("title") ? null : json.getString("title");

                entity = new AppInfo(version, packageFile, title);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        return entity;
    }
}
