/*
 * Turns a directions JSON response into drawable paths. parseJsonDirections builds a JSONObject
 * and hands it to the inner DirectionsParser, which walks routes, legs and steps and decodes each
 * step's encoded polyline into LatLng points. The result nests three lists: one entry per route,
 * and inside each, one point list per step across all of that route's legs. Failures are logged to
 * Crashlytics and never thrown to the caller.
 */
package com.bi.totalaccess.homevisit.model;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Directions {

    public static final String KEY_WAYPOINT_COORDS = "coords";

    /**
     * A null string, or text that fails to parse as JSON, yields an empty list rather than an
     * exception.
     */
    public List<List<List<LatLng>>> parseJsonDirections(String json){
        List<List<List<LatLng>>> routes;
        if (json == null) {
            routes = new ArrayList<>();
        }
        else {
            try {
                JSONObject jObject = new JSONObject(json);
                DirectionsParser parser = new DirectionsParser();
                routes = parser.parse(jObject);
            }
            catch(Exception ex) {
                Crashlytics.logException(ex);
                ex.printStackTrace();
                routes = new ArrayList<>();
            }
        }
        return routes;
    }

    private class DirectionsParser {
        /**
         * Any exception during the walk is logged and stops it, including a missing "routes",
         * "legs", "steps" or "polyline" key or a truncated polyline. Routes completed before the
         * failure are still returned, and the route being built at that moment is dropped.
         */
        public List<List<List<LatLng>>> parse(JSONObject jObject){
            List<List<List<LatLng>>> routes = new ArrayList<List<List<LatLng>>>();
            try {
                JSONArray jRoutes = jObject.getJSONArray("routes");
                // Traversing all routes
                if (jRoutes != null) {
                    int routeCount = jRoutes.length();
                    for (int routeIterator=0; routeIterator<routeCount; routeIterator++) {
                        List<List<LatLng>> path = new ArrayList<>();

                        JSONArray jLegs = ((JSONObject)jRoutes.get(routeIterator)).getJSONArray("legs");
                        if (jLegs != null) {
                            int legCount = jLegs.length();
                            for (int legIterator=0; legIterator<legCount; legIterator++) {
                                JSONArray jSteps = ((JSONObject)jLegs.get(legIterator)).getJSONArray("steps");
                                if (jSteps != null) {
                                    int stepCount = jSteps.length();
                                    for (int stepIterator=0; stepIterator<stepCount; stepIterator++) {
                                        String polyline = (String)((JSONObject)((JSONObject)jSteps.get(stepIterator)).get("polyline")).get("points");
                                        List<LatLng> coordinates = decodePolyline(polyline);

                                        path.add(coordinates);
                                    }
                                }
                            }
                        }
                        // Each route is added once, holding the steps of all its legs.
                        routes.add(path);
                    }
                }
            }
            catch(JSONException ex) {
                Crashlytics.logException(ex);
                ex.printStackTrace();
            } catch(Exception ex) {
                Crashlytics.logException(ex);
                ex.printStackTrace();
            }
            return routes;
        }

        /**
         * Method to decode polyline points
         * */
        private List<LatLng> decodePolyline(String encoded){
            List<LatLng> poly = new ArrayList<>();
            int index = 0, len = encoded.length();
            int lat = 0, lng = 0;

            while (index < len) {
                int b, shift = 0, result = 0;
                do {
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                int dlat = (((result & 0x01) != 0 ? ~(result >> 1) : (result >> 1)));
                lat += dlat;

                shift = 0;
                result = 0;
                do {
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                int dlng = (((result & 0x01) != 0 ? ~(result >> 1) : (result >> 1)));
                lng += dlng;

                double latitude = lat / 1E5;
                double longitude = lng / 1E5;
                LatLng p = new LatLng(latitude, longitude);
                poly.add(p);
            }

            return poly;
        }
    }
}
