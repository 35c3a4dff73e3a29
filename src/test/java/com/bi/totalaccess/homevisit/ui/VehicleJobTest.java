/*
 * Covers the client vehicle flow: the visit detail's vehicle section, the vehicle list screen, and
 * the form that edits, adds or deletes a vehicle, checked against the server's stored visits. Each
 * step starts the next screen from the Intent the previous one started, so the path runs detail,
 * list, then form as in the app. The later tests open the list or form directly with visit and
 * vehicle ids to cover empty lists, missing vehicles, a stopped server and an expired session.
 * Helpers find a client's row, build screens and wait until their data has loaded.
 */
package com.bi.totalaccess.homevisit.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bi.totalaccess.homevisit.R;
import com.bi.totalaccess.homevisit.StandInTest;
import com.bi.totalaccess.homevisit.model.Visit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class VehicleJobTest extends StandInTest {

    @Test
    public void detailShowAllThenEditAVehicleSavesIt() throws Exception {
        MainActivity main = startMain();
        // The detail opens for the client's visit and shows the vehicle make.
        View detail = openDetail(main, "Casey Brooks");
        assertEquals("Honda", text(detail, R.id.tvwVehicleMake));
        detail.findViewById(R.id.btnShowAllVehicles).performClick();

        // Show all starts the vehicle list; visit 5002 holds one vehicle.
        ClientTransportationActivity list = startVehicleList(awaitStarted(main));
        ListView rows = list.findViewById(R.id.lvClientVehicles);
        assertEquals(1, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("CBK001", text(row, R.id.tvwVehiclePlate));
        // Tapping row 0 starts the form for that vehicle.
        rows.performItemClick(row, 0, 0);

        ClientTransportationAddActivity edit = startEditor(awaitStarted(list));
        assertEquals("Civic", text(edit, R.id.etvVehicleModel));
        assertEquals("2018", text(edit, R.id.etvVehicleModelYear));
        assertEquals("Silver", text(edit, R.id.etvVehicleColor));
        assertEquals("CBK001", text(edit, R.id.etvVehiclePlate));
        assertEquals("CO", ((Spinner) edit.findViewById(R.id.ddlVehicleState)).getSelectedItem());
        assertTrue(((CheckBox) edit.findViewById(R.id.ckbVehicleIsClientOwned)).isChecked());
        assertTrue(((CheckBox) edit.findViewById(R.id.ckbVehicleIsPrimary)).isChecked());
        // An existing vehicle shows the delete button; the add test shows it is gone on a new
        // form.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.btnDeleteTransportation).getVisibility());

        ((EditText) edit.findViewById(R.id.etvVehicleColor)).setText("Black");
        ((EditText) edit.findViewById(R.id.etvVehicleComments)).setText("Dent on the left door");
        // Only colour and comment change; the other loaded fields are sent back as they were.
        edit.findViewById(R.id.btnSaveTransportation).performClick();
        await(edit::isFinishing);
        assertEquals(app.getString(R.string.message_participant_vehicle_successful_save),
                ShadowToast.getTextOfLatestToast());
        // The form's result code carries the visit id, here 5002.
        assertEquals(5002, shadowOf(edit).getResultCode());
        JSONObject saved = server.getVisit(5002).getJSONObject("clientVehicle");
        // The stored vehicle keeps id 303 and its unchanged make, so the save updated that vehicle
        // rather than adding one.
        assertEquals(303, saved.getInt("clientTransportationId"));
        assertEquals("Black", saved.getString("color"));
        assertEquals("Dent on the left door", saved.getString("comment"));
        assertEquals("CO", saved.getString("registrationState"));
        assertEquals("Honda", saved.getString("make"));
    }

    @Test
    public void addFromTheDetailCreatesAVehicleThatThenShowsInTheDetailAndList() throws Exception {
        MainActivity main = startMain();
        View detail = openDetail(main, "Casey Brooks");
        detail.findViewById(R.id.btnAddVehicle).performClick();
        Intent request = awaitStarted(main);

        ClientTransportationAddActivity add = startEditor(request);
        assertEquals(View.GONE, add.findViewById(R.id.btnDeleteTransportation).getVisibility());
        assertEquals("", text(add, R.id.etvVehicleMake));
        // A new form starts blank with the state spinner at position 0.
        assertEquals(0, ((Spinner) add.findViewById(R.id.ddlVehicleState)).getSelectedItemPosition());
        ((EditText) add.findViewById(R.id.etvVehicleMake)).setText("Jeep");
        ((EditText) add.findViewById(R.id.etvVehicleModel)).setText("Wrangler");
        ((EditText) add.findViewById(R.id.etvVehicleModelYear)).setText("2020");
        ((EditText) add.findViewById(R.id.etvVehicleColor)).setText("Green");
        ((EditText) add.findViewById(R.id.etvVehiclePlate)).setText("JEP202");
        // Searches the spinner for "WY"; there is no break, so the last match is chosen, and with
        // no match the selection stays 0.
        Spinner state = add.findViewById(R.id.ddlVehicleState);
        for (int i = 0; i < state.getCount(); i++) {
            if ("WY".equals(state.getItemAtPosition(i))) {
                state.setSelection(i);
            }
        }
        ((CheckBox) add.findViewById(R.id.ckbVehicleIsPrimary)).setChecked(true);
        // The new vehicle is marked primary, which later shows the old vehicle's primary column as
        // "No".
        add.findViewById(R.id.btnSaveTransportation).performClick();
        await(add::isFinishing);
        assertEquals(app.getString(R.string.message_participant_vehicle_successful_save),
                ShadowToast.getTextOfLatestToast());

        // The host reloads the visit a moment after the form returns the visit id.
        shadowOf(main).receiveResult(request, shadowOf(add).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The detail then shows the new vehicle, which is primary.
        await(() -> "Jeep".equals(text(detail, R.id.tvwVehicleMake)));
        assertEquals("WY", text(detail, R.id.tvwVehicleState));

        detail.findViewById(R.id.btnShowAllVehicles).performClick();
        ClientTransportationActivity list = startVehicleList(awaitStarted(main));
        ListView rows = list.findViewById(R.id.lvClientVehicles);
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("Honda", text(rows.getAdapter().getView(0, null, rows), R.id.tvwVehicleMake));
        // The list keeps the earlier vehicle first, now not primary, and the new one second.
        assertEquals("No", text(rows.getAdapter().getView(0, null, rows), R.id.tvwVehicleIsPrimary));
        assertEquals("JEP202", text(rows.getAdapter().getView(1, null, rows), R.id.tvwVehiclePlate));
    }

    @Test
    public void deleteAsksThenDeletesTheVehicle() throws Exception {
        logIn("officer", PASSWORD);
        // Opens the form straight on vehicle 302 of visit 5001, skipping the detail and list.
        ClientTransportationAddActivity edit = startEditor(editorIntent(5001, 302));
        edit.findViewById(R.id.btnDeleteTransportation).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.question_delete_transportation),
                shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle(300);
        assertFalse(edit.isFinishing());
        // Declining keeps the form open and the server's primary vehicle still 302.
        assertEquals(302, primaryVehicleOf(5001));

        edit.findViewById(R.id.btnDeleteTransportation).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(edit::isFinishing);
        assertEquals(app.getString(R.string.message_participant_vehicle_successful_delete),
                ShadowToast.getTextOfLatestToast());
        assertEquals(5001, shadowOf(edit).getResultCode());
        // After the delete the form returns visit id 5001 and the visit's primary vehicle becomes
        // 301.
        assertEquals(301, primaryVehicleOf(5001));
    }

    @Test
    public void vehicleListSaysWhenThereAreNoneOrTheyCannotBeLoaded() {
        logIn("officer", PASSWORD);
        ClientTransportationActivity none = vehicleList(5003);
        // A visit without vehicles reports it in a literal toast and never sets an adapter.
        await(() -> "Client does not have any vehicles".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(((ListView) none.findViewById(R.id.lvClientVehicles)).getAdapter());

        // With the server stopped, loading the list gives a different toast, still with no
        // adapter.
        server.stop();
        ClientTransportationActivity failed = vehicleList(5001);
        await(() -> "Failed to retrieve vehicles".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(((ListView) failed.findViewById(R.id.lvClientVehicles)).getAdapter());
    }

    @Test
    public void aVehicleThatCannotBeLoadedOrSavedSaysSo() {
        logIn("officer", PASSWORD);
        // Vehicle 399 is not found, so the form closes with the not-found message.
        ClientTransportationAddActivity missing = editor(5001, 399);
        await(missing::isFinishing);
        assertEquals(app.getString(R.string.message_transportation_info_not_found),
                ShadowToast.getTextOfLatestToast());

        ClientTransportationAddActivity edit = startEditor(editorIntent(5001, 301));
        server.stop();
        // A save against a stopped server keeps the form open with its fields intact.
        edit.findViewById(R.id.btnSaveTransportation).performClick();
        await(() -> app.getString(R.string.error_participant_vehicle_save_failed)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(edit.isFinishing());
        assertEquals("Toyota", text(edit, R.id.etvVehicleMake));

        // Loading with the server stopped closes the form with a retrieval message, distinct from
        // not-found.
        ClientTransportationAddActivity unreachable = editor(5001, 301);
        await(unreachable::isFinishing);
        assertEquals(app.getString(R.string.message_failed_to_retrieve_transportation_info),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anExpiredSessionLogsOut() {
        logIn("officer", PASSWORD);
        // Replacing the credential with a token the server rejects makes the form's load end in
        // login, finishing the form, clearing the credential and showing the expired toast.
        app.setCredential(1001, "expired-token");
        ClientTransportationAddActivity edit = editor(5001, 301);
        Intent login = awaitStarted(edit);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(edit.isFinishing());
        assertNull(app.getCredential());
        assertEquals(app.getString(R.string.message_service_token_expired),
                ShadowToast.getTextOfLatestToast());

        // The credential is set again because the form's expiry cleared it; the list screen must
        // also finish and open login.
        app.setCredential(1001, "expired-token");
        ClientTransportationActivity list = vehicleList(5001);
        await(list::isFinishing);
        assertEquals(LoginActivity.class.getName(), awaitStarted(list).getComponent().getClassName());
    }

    // --- helpers ---

    /** Taps the client's row in the day's list and returns the detail view once it shows. */
    private static View openDetail(MainActivity main, String clientName) {
        // Scans the adapter from the top until a row's client name matches, then clicks that row.
        ListView list = visitList(main).getListView();
        ListAdapter adapter = list.getAdapter();
        int position = 0;
        while (!clientName.equals(((Visit) adapter.getItem(position)).getClientName())) {
            position++;
        }
        list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
        // A one-element array lets the lambda pass the found view out, since captured locals must
        // be effectively final.
        View[] detail = new View[1];
        await(() -> {
            Fragment fragment = main.getSupportFragmentManager().findFragmentByTag("visitDetail");
            detail[0] = fragment == null ? null : fragment.getView();
            // The vehicle section becoming visible marks that the detail has loaded the client's
            // vehicles.
            return detail[0] != null && detail[0].findViewById(R.id.layoutParticipantTransportation)
                    .getVisibility() == View.VISIBLE;
        });
        return detail[0];
    }

    private ClientTransportationActivity startVehicleList(Intent intent) {
        assertEquals(ClientTransportationActivity.class.getName(), intent.getComponent().getClassName());
        ClientTransportationActivity list =
                Robolectric.buildActivity(ClientTransportationActivity.class, intent).setup().get();
        ListView rows = list.findViewById(R.id.lvClientVehicles);
        // Waits until the list screen has set its adapter, which it does once vehicles have
        // loaded.
        await(() -> rows.getAdapter() != null);
        return list;
    }

    /** Opens the vehicle form and, for an existing vehicle, waits until it is loaded. */
    private ClientTransportationAddActivity startEditor(Intent intent) {
        assertEquals(ClientTransportationAddActivity.class.getName(), intent.getComponent().getClassName());
        ClientTransportationAddActivity edit =
                Robolectric.buildActivity(ClientTransportationAddActivity.class, intent).setup().get();
        // An id above 0 means an existing vehicle whose make loads from the server; 0 or a missing
        // extra is a new form with nothing to wait for.
        if (intent.getIntExtra("clientTransportationId", 0) > 0) {
            await(() -> text(edit, R.id.etvVehicleMake).length() > 0);
        }
        return edit;
    }

    private ClientTransportationActivity vehicleList(int visitId) {
        Intent intent = new Intent(app, ClientTransportationActivity.class).putExtra("visitId", visitId);
        return Robolectric.buildActivity(ClientTransportationActivity.class, intent).setup().get();
    }

    private ClientTransportationAddActivity editor(int visitId, int clientTransportationId) {
        return Robolectric.buildActivity(ClientTransportationAddActivity.class,
                editorIntent(visitId, clientTransportationId)).setup().get();
    }

    private Intent editorIntent(int visitId, int clientTransportationId) {
        // visitId and clientTransportationId are the extras the form reads; 0 for the vehicle id
        // means a new vehicle.
        return new Intent(app, ClientTransportationAddActivity.class).putExtra("visitId", visitId)
                .putExtra("clientTransportationId", clientTransportationId);
    }

    private int primaryVehicleOf(int visitId) throws Exception {
        // The visit's clientVehicle entry holds the primary vehicle's id.
        return server.getVisit(visitId).getJSONObject("clientVehicle").getInt("clientTransportationId");
    }

    /**
     * Two overloads read text from a row or form view, or straight from an activity.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
