/*
 * Drives MainActivity's visit list under Robolectric: the filter spinner and its ordering, the
 * refresh menu, the long-press context action bar, recreation and row recycling. Under the large
 * qualifier it also checks the map beside the list, with its markers, camera fit, selection sync
 * and directions polylines. openMain logs in and waits until both the adapter's ids and the
 * laid-out rows match, so row() can use getChildAt. setLocation grants fine location and sets the
 * last known GPS fix from which directions start. Some tests stop or reseed the server to check
 * failure messages and ordering.
 */
package com.bi.totalaccess.homevisit.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.database.DataSetObserver;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bi.totalaccess.homevisit.R;
import com.bi.totalaccess.homevisit.StandInTest;
import com.bi.totalaccess.homevisit.model.Visit;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The day's visit list, the map beside it on a large screen, and directions.
 */
public class VisitListJobTest extends StandInTest {
    /**
     * Start of every drawn route; the two marker positions below are the route ends that
     * assertPoints checks.
     */
    private static final LatLng HERE = new LatLng(39.7, -104.95);
    private static final LatLng JORDAN_MILES = new LatLng(40.0176, -105.2797);
    private static final LatLng CASEY_BROOKS = new LatLng(40.016, -105.283);

    @Test
    @Config(qualifiers = "large")
    public void dayListAndMapLeadToDirectionsRoute() {
        setLocation(HERE);
        MainActivity main = openMain();

        // Markers are titled by client name in list order, so marker 0 is Jordan Miles and marker
        // 1 is Casey Brooks in the tests below.
        assertEquals(Arrays.asList("Jordan Miles", "Casey Brooks", "Morgan Hale"), markerTitles(map(main)));
        // A long press on a row starts the context action bar whose directions item is then
        // tapped.
        row(main, 0).performLongClick();
        contextAction(main, R.id.menu_directions);

        // The route comes back from a server request, so the test waits for the first polyline
        // instead of checking at once.
        await(() -> !map(main).getPolylines().isEmpty());
        assertPoints(Arrays.asList(HERE, JORDAN_MILES), map(main).getPolylines().get(0).getPoints());
    }

    @Test
    public void filterShowsRemainingCompletedOrAllInVisitOrder() throws Exception {
        // Orders unlike the id order; 5002 failed, 5003 succeeded; 5005 is moved to this officer.
        JSONObject seed = seed();
        JSONArray visits = seed.getJSONArray("visits");
        // With these orders, All lists 5005 (1), 5003 (2), 5001 (3), 5002 (4), as asserted below;
        // Completed keeps 5003 then 5002, and Remaining keeps 5005 then 5001.
        visits.getJSONObject(0).put("order", 3);
        // Copying the fourth visit's outcome onto the second makes 5002 a completed visit.
        visits.getJSONObject(1).put("order", 4).put("outcome", visits.getJSONObject(3).get("outcome"));
        visits.getJSONObject(2).put("order", 2);
        visits.getJSONObject(4).put("order", 1).put("officer", 1001);
        restartStandIn(seed);

        // openMain waits for the Remaining list, which after the reseed is 5005 then 5001.
        MainActivity main = openMain(5005, 5001);
        Spinner filter = main.findViewById(R.id.spinnerVisitFilter);
        assertEquals("Remaining", filter.getSelectedItem());
        filter.setSelection(1);
        await(() -> shownIds(main).equals(Arrays.asList(5003, 5002)));
        filter.setSelection(2);
        await(() -> shownIds(main).equals(Arrays.asList(5005, 5003, 5001, 5002)));
        filter.setSelection(0);
        await(() -> shownIds(main).equals(Arrays.asList(5005, 5001)));
    }

    @Test
    public void refreshReloadsAndFailedLoadShowsMessage() throws Exception {
        MainActivity main = openMain();
        // The change is made on the server outside the app, so only a refresh can bring 5005 into
        // the list.
        reassignOnServer(5005, 1001);
        Menu menu = new RoboMenu(main);
        // The menu is filled into a RoboMenu first so findItem can return the refresh item.
        main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_refresh));
        await(() -> shownIds(main).equals(Arrays.asList(5001, 5002, 5005)));

        server.stop();
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_refresh));
        await(() -> main.getString(R.string.message_load_visits_failed).equals(ShadowToast.getTextOfLatestToast()));
        // A failed refresh keeps the last good list instead of clearing it.
        assertEquals(Arrays.asList(5001, 5002, 5005), shownIds(main));
    }

    @Test
    public void visitDetailActionOpensThatVisit() {
        MainActivity main = openMain();
        row(main, 1).performLongClick();
        contextAction(main, R.id.menu_visit_detail);

        await(() -> main.getSupportFragmentManager().findFragmentByTag("visitDetail") != null);
        Fragment detail = main.getSupportFragmentManager().findFragmentByTag("visitDetail");
        // The detail fragment receives the long-pressed row's visit as its "visit" argument, here
        // row 1, visit 5002.
        assertEquals(5002, ((Visit) detail.getArguments().getParcelable("visit")).getVisitId());
    }

    @Test
    @Config(qualifiers = "large")
    public void mapFollowsListSelectionAndFitsMarkersAndLocation() {
        setLocation(HERE);
        MainActivity main = openMain();
        GoogleMap map = map(main);
        Marker jordan = map.getMarkers().get(0);
        Marker casey = map.getMarkers().get(1);

        // Bounding box of all markers plus the current location; the camera target must be its
        // centre, e.g. latitudes 39.7 and 40.0176 alone would give 39.8588.
        double south = HERE.latitude, north = HERE.latitude, west = HERE.longitude, east = HERE.longitude;
        for (Marker marker : map.getMarkers()) {
            south = Math.min(south, marker.getPosition().latitude);
            north = Math.max(north, marker.getPosition().latitude);
            west = Math.min(west, marker.getPosition().longitude);
            east = Math.max(east, marker.getPosition().longitude);
        }
        CameraPosition camera = map.getCameraPosition();
        assertEquals((south + north) / 2, camera.target.latitude, 1e-6);
        assertEquals((west + east) / 2, camera.target.longitude, 1e-6);

        ListView list = listView(main);
        // A list click must select the matching marker; the reverse direction is checked by the
        // marker click below.
        list.performItemClick(row(main, 1), 1, list.getItemIdAtPosition(1));
        assertSelected(casey, jordan);

        map.getOnMarkerClickListener().onMarkerClick(jordan);
        assertSelected(jordan, casey);
        // Tapping Jordan's marker checks list row 0, so selection flows both ways.
        assertEquals(0, list.getCheckedItemPosition());
    }

    @Test
    @Config(qualifiers = "large")
    public void infoWindowActionDrawsRouteToThatVisit() {
        setLocation(HERE);
        MainActivity main = openMain();
        GoogleMap map = map(main);
        Marker casey = map.getMarkers().get(1);

        map.getOnMarkerClickListener().onMarkerClick(casey);
        // The info window of the selected marker starts the same context action bar as a long
        // press.
        map.getOnInfoWindowClickListener().onInfoWindowClick(casey);
        contextAction(main, R.id.menu_directions);

        await(() -> !map.getPolylines().isEmpty());
        assertPoints(Arrays.asList(HERE, CASEY_BROOKS), map.getPolylines().get(0).getPoints());
    }

    @Test
    @Config(qualifiers = "large")
    public void directionsWithoutLocationOrServiceShowMessages() {
        // Permission is granted but no last known fix exists, so directions fail at once with a
        // toast, without any await.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = openMain();
        row(main, 0).performLongClick();
        contextAction(main, R.id.menu_directions);
        assertEquals(main.getString(R.string.message_directions_start_unavailable),
                ShadowToast.getTextOfLatestToast());

        setLocation(HERE);
        // Now the start point exists but the server is down, so the failure comes after the
        // request and no route is drawn.
        server.stop();
        row(main, 0).performLongClick();
        contextAction(main, R.id.menu_directions);
        await(() -> main.getString(R.string.message_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(map(main).getPolylines().isEmpty());
    }

    /** Logs in as officer 1001 and waits for the list to show the given (default: remaining) visits. */
    private MainActivity openMain(Integer... shown) {
        // With no ids given, the expected list is the default Remaining list.
        List<Integer> expected = shown.length > 0 ? Arrays.asList(shown) : Arrays.asList(5001, 5002);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, logIn("officer", PASSWORD))
                .setup().get();
        // Waiting on the child count as well as the ids ensures the rows are laid out, since row()
        // reads getChildAt.
        await(() -> shownIds(main).equals(expected) && listView(main).getChildCount() == expected.size());
        return main;
    }

    private void setLocation(LatLng point) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(point.latitude);
        location.setLongitude(point.longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** Another client of the API moves a visit to an officer (PUT visit/{id}). */
    private void reassignOnServer(int visitId, int officerId) throws Exception {
        // Sends {"officerId":N} with the app's own credential; e.g. (5005, 1001) moves visit 5005
        // to officer 1001. Any response but 200 fails the test.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.apiRoot() + "/visit/" + visitId)
                .openConnection();
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", app.getCredential());
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("{\"officerId\":" + officerId + "}").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
    }

    private static ListView listView(MainActivity main) {
        return visitList(main).getListView();
    }

    private static View row(MainActivity main, int position) {
        return listView(main).getChildAt(position);
    }

    private static List<Integer> shownIds(MainActivity main) {
        ListAdapter adapter = listView(main).getAdapter();
        List<Integer> ids = new ArrayList<>();
        // A list without an adapter yields an empty list, so await conditions stay false instead
        // of throwing.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            ids.add(((Visit) adapter.getItem(i)).getVisitId());
        }
        return ids;
    }

    /** Taps an item of the context action bar the list or map started. */
    private static void contextAction(MainActivity main, int itemId) {
        // Action bar items sit in the window's decor view, not in the list, so the search starts
        // there; a null item means no action mode was started.
        View item = main.getWindow().getDecorView().findViewById(itemId);
        assertNotNull(item);
        item.performClick();
    }

    private static GoogleMap map(MainActivity main) {
        return ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.visitMap)).getMap();
    }

    private static List<String> markerTitles(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    private static void assertSelected(Marker selected, Marker other) {
        // Hue 210 is expected on the selected marker and 270 on the other; the selected one must
        // also have its info window open.
        assertEquals(210f, selected.getIcon().getHue(), 0f);
        assertTrue(selected.isInfoWindowShown());
        assertEquals(270f, other.getIcon().getHue(), 0f);
    }

    private static void assertPoints(List<LatLng> expected, List<LatLng> actual) {
        assertEquals(expected.size(), actual.size());
        for (int i = 0; i < expected.size(); i++) {
            // A tolerance of 1e-5 degrees allows for rounding in the route points.
            assertEquals(expected.get(i).latitude, actual.get(i).latitude, 1e-5);
            assertEquals(expected.get(i).longitude, actual.get(i).longitude, 1e-5);
        }
    }

    @Test
    public void recreatedMainKeepsTheSessionAndItsListsRevisitReloadsIt() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, logIn("officer", PASSWORD)).setup();
        await(() -> shownIds(controller.get()).equals(Arrays.asList(5001, 5002)));
        String token = app.getCredential();
        // A one-element array, because the anonymous observer cannot assign a captured local
        // variable.
        int[] reloads = new int[1];
        listView(controller.get()).getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                reloads[0]++;
            }
        });
        // recreate() destroys the activity and builds a new one, as on a configuration change.
        MainActivity main = controller.recreate().get();
        await(() -> reloads[0] > 0 && shownIds(main).equals(Arrays.asList(5001, 5002))
                && listView(main).getChildCount() == 2);
        // The credential must survive recreation, and no other activity may be started.
        assertEquals(token, app.getCredential());
        assertNull(shadowOf(main).getNextStartedActivity());

        // The row's revisit button is hidden today; its tap still goes to the list's callback.
        row(main, 0).findViewById(R.id.btnRevisitMain).performClick();
        // The revisit adds visit 5006 after the two listed ones.
        await(() -> shownIds(main).equals(Arrays.asList(5001, 5002, 5006)));
    }

    @Test
    public void recycledRowShowsNoPhoneAddressOrOfficerTheVisitLacks() {
        MainActivity main = openMain();
        ListView list = listView(main);
        // Row 0 is built fresh, then passed back as convertView for Casey, whose phone, address
        // and officer have just been cleared.
        View row = list.getAdapter().getView(0, null, list);
        Visit casey = (Visit) list.getAdapter().getItem(1);
        casey.setHomePhone(null);
        casey.setAddressShort(null);
        casey.setVisitingOfficer(null);
        // The adapter must reuse the given row, and each field Casey lacks must be blanked rather
        // than keep Jordan's text.
        assertSame(row, list.getAdapter().getView(1, row, list));
        for (int id : new int[]{R.id.tvwPrimaryPhone, R.id.tvwAddress, R.id.tvwCityStatePostal,
                R.id.tvwVisitingOfficer, R.id.tvwVisitingOfficerPhone}) {
            assertEquals("", ((TextView) row.findViewById(id)).getText().toString());
        }
    }
}
