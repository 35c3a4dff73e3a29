package com.bi.totalaccess.homevisit.datamapping;

import com.bi.totalaccess.homevisit.model.Photo;
import com.crashlytics.android.Crashlytics;

import org.json.JSONObject;

/**
 * Turns one photo reply into a Photo; a null input or any read error gives null instead of
 * throwing.
 */
public class PhotoDataMapper {
    /**
     * @param json with the following elements:
     * {"photoId":12,"photo":"iVBORw0KGgo..."} where photo is a base64 encoded image
     * @return a {@link Photo} from a JSONObject, or null when mapping fails
     */
    public static Photo toEntity(JSONObject json) {
        Photo entity = null;

        try {
            if (json != null) {
                // A missing photoId becomes 0, but a photoId that is not a number makes getInt
                // throw, so the whole photo maps to null.
                int photoId = json.has("photoId") ? json.getInt("photoId") : 0;
                String photo = json.isNull("photo") ? null : json.getString("photo");

                entity = new Photo(photoId, photo);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        return entity;
    }
}
