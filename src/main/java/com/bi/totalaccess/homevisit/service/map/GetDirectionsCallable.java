/*
 * Builds a directions request URL from an ordered list of coordinates and fetches the reply as raw
 * JSON text. call() passes coords to getDirectionsUrl, which checks the list and formats the first
 * entry as origin and the last as destination. Every non-null entry between them is joined into
 * one waypoints parameter, and the finished URL goes to ServiceRequestJson.getJson. getResult
 * unwraps the JSON string from a successful response and yields null otherwise, leaving parsing to
 * the receiver.
 */
package com.bi.totalaccess.homevisit.service.map;

import com.bi.services.ServiceApiCallable;
import com.bi.services.ServiceRequestJson;
import com.bi.services.ServiceResponse;
import com.google.android.gms.maps.model.LatLng;

import java.net.CookieManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GetDirectionsCallable
        extends ServiceApiCallable<ServiceResponse<String>> {

    //region Instance Fields

    private ArrayList<LatLng> coords;

    //endregion

    //region Constructors

    public GetDirectionsCallable(CookieManager cookieManager, String apiUrlRoot, String credentials,
                                 ArrayList<LatLng> coords) {
        super(cookieManager, apiUrlRoot, credentials);

        this.coords = coords;
    }

    //endregion

    //region Callable Members

    public ServiceResponse<String> call() {
        ServiceRequestJson helper = new ServiceRequestJson(cookieManager);
        // The sensor flag is always passed as true, so every URL carries sensor=true.
        return helper.getJson(getDirectionsUrl(coords, true));
    }

    //endregion

    //region Methods

    public String getResult(ServiceResponse<String> response) {
        String directions = null;

        // A null response, or one whose success flag is false, yields null rather than an empty
        // string.
        if (response != null && response.getSuccess()) {
            directions = response.getResult();
        }

        return directions;
    }

    //endregion

    //region Private Members

    private String getDirectionsUrl(List<LatLng> coords, boolean usedSensor) {
        if (coords == null) {
            throw new IllegalArgumentException("Parameter coords must not be null");
        }

        int coordsCount = coords.size();
        // Two to ten entries are accepted. Ten coords leave 10 - 2 = 8 waypoints, which matches
        // the limit in the message. An empty or single-entry list fails here.
        if (coordsCount < 2) {
            throw new IllegalArgumentException("Parameter coords must contain at least two entries {start, finish}");
        } else if(coordsCount > 10) {
            throw new IllegalArgumentException("Parameter coords must not contain more than eight waypoint entries");
        }

        LatLng start = coords.get(0);
        if (start == null) {
            throw new IllegalArgumentException(String.format("Start %s", "coord must not be null"));
        }

        LatLng finish = coords.get(coordsCount - 1);
        if (finish == null) {
            throw new IllegalArgumentException(String.format("Finish %s", "coord must not be null"));
        }

        // Locale.US keeps the decimal separator a dot whatever the device locale. %.4f rounds to
        // four places, so latitude 40.712776 becomes 40.7128.
        String origin        = String.format(Locale.US, "origin=%.4f,%.4f", start.latitude, start.longitude);
        String destination   = String.format(Locale.US, "destination=%.4f,%.4f", finish.latitude, finish.longitude);
        String sensor        = String.format(Locale.US, "sensor=%b", usedSensor);

        // The root is the apiUrlRoot given to the constructor, e.g. "https://maps.googleapis.com".
        StringBuilder urlBuilder = baseUrlBuilder("maps/api/directions/json?");
        urlBuilder.append(origin);
        urlBuilder.append("&");
        urlBuilder.append(destination);
        urlBuilder.append("&");
        urlBuilder.append(sensor);

        // Every entry between start and finish is a waypoint.
        int wpCount = coordsCount - 2;
        if (wpCount > 0) {
            // needsParam lets only the first non-null waypoint open the &waypoints= parameter, and
            // later ones are joined with a pipe. For waypoints A, null, B the tail is
            // &waypoints=A|B. If every waypoint is null, no waypoints parameter is added.
            boolean needsParam = true;
            String wp;
            LatLng waypoint;
            for (int wpIndex = 1; wpIndex <= wpCount; wpIndex++) {
                waypoint = coords.get(wpIndex);

                if (waypoint != null) {
                    if (needsParam) {
                        urlBuilder.append("&");
                        urlBuilder.append("waypoints=");
                        needsParam = false;
                    } else {
                        urlBuilder.append("|");
                    }

                    wp = String.format(Locale.US, "%.4f,%.4f", waypoint.latitude, waypoint.longitude);
                    urlBuilder.append(wp);
                }
            }
        }

        return urlBuilder.toString();
    }

    //endregion
}
