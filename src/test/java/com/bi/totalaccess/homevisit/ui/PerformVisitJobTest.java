/*
 * Walks a home visit through the detail fragment inside MainActivity: opening it from the list,
 * starting it, recording location, verifying the client and case number, filling residence fields,
 * then submitting, failing or abandoning it, and reads back what the server stored. openVisit and
 * openFromList set the shared main and detail fields, and every view helper reads through detail,
 * so each test must open a visit before touching views. click idles the main looper so work posted
 * by a click runs before the next check, while server round trips are awaited. The barcode scanner
 * is faked by registering an activity for the scan intent and handing results straight to the
 * activity or fragment.
 */
package com.bi.totalaccess.homevisit.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bi.totalaccess.homevisit.R;
import com.bi.totalaccess.homevisit.StandInTest;
import com.bi.totalaccess.homevisit.model.Visit;
import com.google.zxing.integration.android.IntentIntegrator;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class PerformVisitJobTest extends StandInTest {
    /**
     * Action of the scan request; used both to register the fake scanner and to pick the scan
     * request out of the started activities.
     */
    private static final String SCAN = "com.google.zxing.client.android.SCAN";

    /**
     * Set by openVisit; the detail helpers find views through these two fields.
     */
    private MainActivity main;
    private VisitDetailFragment detail;

    @Test
    public void performVisitFromStartToCompleted() throws Exception {
        // The location is set before the visit starts so the start step can record it.
        setLastKnownLocation(40.0176, -105.2797);
        openVisit(5001);

        click(R.id.btnStartVisit);
        // The label switches once the start round trip completes, and by then the server holds a
        // startDate.
        await(() -> text(R.id.labelStartVisit).equals(main.getString(R.string.label_performing_visit)));
        assertTrue(server.getVisit(5001).has("startDate"));
        assertEquals(main.getString(R.string.message_verified), text(R.id.labelLocationVerified));

        presentClient();
        click(R.id.btnScanBadge);
        // A Code 39 scan whose contents the fragment accepts for this visit shows the verified
        // label and enables submit.
        shadowOf(main).receiveResult(startedScan(), Activity.RESULT_OK, scanned("CN100001", "CODE_39"));
        assertEquals(View.VISIBLE, view(R.id.labelCaseNumberVerified).getVisibility());
        assertTrue(view(R.id.btnSubmitVisit).isEnabled());

        ((Spinner) view(R.id.spinResidenceType)).setSelection(2);
        ((CheckBox) view(R.id.checkboxIsOwner)).setChecked(true);
        ((Spinner) view(R.id.spinBedroomCount)).setSelection(3);
        edit(R.id.editLiveableArea, "1400");
        edit(R.id.editResidenceNote, "Ground floor");
        edit(R.id.editVisitComment, "All well");
        click(R.id.btnSubmitVisit);
        // The detail fragment is removed only after the submit has been accepted, so its absence
        // marks completion.
        await(() -> main.getSupportFragmentManager().findFragmentByTag("visitDetail") == null);

        JSONObject outcome = server.getVisit(5001).getJSONObject("visitOutcome");
        assertTrue(outcome.getBoolean("success"));
        assertEquals("All well", outcome.getString("comment"));
        // A scanned case number is stored as 1; the skip path in another test stores 3.
        assertEquals(1, outcome.getInt("caseNumberVerifiedVia"));
        assertEquals(40.0176, outcome.getDouble("latitude"), 1e-6);
        assertEquals(-105.2797, outcome.getDouble("longitude"), 1e-6);
        // Spinner positions 2 and 3 chosen above come back as residenceType 2 and bedroomCount 3,
        // so the stored value is the spinner position.
        assertEquals(2, outcome.getInt("residenceType"));
        assertTrue(outcome.getBoolean("isOwned"));
        assertEquals(3, outcome.getInt("bedroomCount"));
        assertEquals(1400, outcome.getInt("liveableArea"));
        assertEquals("Ground floor", outcome.getString("note"));

        // The list reloads on return and filters Remaining, which no longer holds the visit.
        await(() -> listPosition(5001) < 0 && listPosition(5002) >= 0);
        ((Spinner) main.findViewById(R.id.spinnerVisitFilter)).setSelection(1);
        // Filter position 1 shows 5001 and hides 5002, the reverse of the default filter.
        await(() -> listPosition(5001) >= 0 && listPosition(5002) < 0);
        ListFragment list = visitList(main);
        // The row is built through the adapter so its outcome text can be read without laying out
        // the list.
        View row = list.getListAdapter().getView(listPosition(5001), null, list.getListView());
        assertEquals(main.getString(R.string.message_completed),
                ((TextView) row.findViewById(R.id.tvwOutcome)).getText().toString());
        openFromList(5001);
        assertEquals(View.VISIBLE, view(R.id.tvwVisitOutcomeResult).getVisibility());
        assertEquals(main.getString(R.string.message_completed), text(R.id.tvwVisitOutcomeResult));
    }

    @Test
    public void startWithoutLocationOffersRefreshThatRecordsIt() throws Exception {
        // No last known location is set, so starting this visit finds none.
        openVisit(5002);
        click(R.id.btnStartVisit);
        // Without a location, start shows the unavailable message and a refresh button.
        await(() -> view(R.id.labelLocationVerified).getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.message_location_unavailable), text(R.id.labelLocationVerified));
        assertEquals(View.VISIBLE, view(R.id.btnRefreshLocation).getVisibility());

        setLastKnownLocation(39.7392, -104.9903);
        click(R.id.btnRefreshLocation);
        // Refresh reads the location at once, so the result is checked without waiting.
        assertEquals(main.getString(R.string.message_verified), text(R.id.labelLocationVerified));
        assertEquals(View.GONE, view(R.id.btnRefreshLocation).getVisibility());

        failVisit();
        // The failed outcome keeps the latitude recorded by the refresh.
        assertEquals(39.7392, server.getVisit(5002).getJSONObject("visitOutcome").getDouble("latitude"), 1e-6);
    }

    @Test
    public void caseNumberScanVerifiesOnlyMatchingCode39AndSkipVerifies() throws Exception {
        // Leaves the scan layout showing and submit disabled.
        startPresentVisit(5002);
        // Three rejections, each leaving its message in tvwAlienNumber, the verified label hidden
        // and submit disabled: wrong contents, an unsupported format, and a cancelled scan with no
        // data.
        scanResult(Activity.RESULT_OK, scanned("CN999999", "CODE_39"));
        assertUnverified(R.string.message_case_number_mismatch);
        scanResult(Activity.RESULT_OK, scanned("CN100002", "QR_CODE"));
        assertUnverified(R.string.message_unsupported_barcode_format);
        scanResult(Activity.RESULT_CANCELED, null);
        assertUnverified(R.string.message_scan_canceled);

        // Skipping shows the verified label and enables submit without any scan.
        skipCaseNumber();
        assertEquals(View.VISIBLE, view(R.id.labelCaseNumberVerified).getVisibility());
        assertTrue(view(R.id.btnSubmitVisit).isEnabled());
        click(R.id.btnSubmitVisit);
        await(() -> server.getVisit(5002).has("visitOutcome"));
        assertEquals(3, server.getVisit(5002).getJSONObject("visitOutcome").getInt("caseNumberVerifiedVia"));
    }

    @Test
    public void residenceLimitsRefuseTheSubmit() throws Exception {
        startPresentVisit(5002);
        skipCaseNumber();

        // 20001 is refused and 20000 in the next step is accepted, so the area limit is 20000
        // inclusive.
        edit(R.id.editLiveableArea, "20001");
        click(R.id.btnSubmitVisit);
        assertEquals(main.getString(R.string.error_liveable_area_too_large),
                ((EditText) view(R.id.editLiveableArea)).getError().toString());
        // A refused submit leaves the button enabled so the user can correct the field.
        assertTrue(view(R.id.btnSubmitVisit).isEnabled());

        edit(R.id.editLiveableArea, "20000");
        // 501 characters are refused and the 500 below are stored, so the note limit is 500
        // inclusive.
        edit(R.id.editResidenceNote, new String(new char[501]).replace('\0', 'n'));
        click(R.id.btnSubmitVisit);
        assertEquals(main.getString(R.string.message_address_note_limit_exceeded),
                ((EditText) view(R.id.editResidenceNote)).getError().toString());
        assertTrue(view(R.id.btnSubmitVisit).isEnabled());
        // Waiting before the check lets any request that had been sent reach the server; none did.
        settle(300);
        assertFalse(server.getVisit(5002).has("visitOutcome"));

        edit(R.id.editResidenceNote, new String(new char[500]).replace('\0', 'n'));
        click(R.id.btnSubmitVisit);
        await(() -> server.getVisit(5002).has("visitOutcome"));
        JSONObject outcome = server.getVisit(5002).getJSONObject("visitOutcome");
        assertEquals(20000, outcome.getInt("liveableArea"));
        assertEquals(500, outcome.getString("note").length());
    }

    @Test
    public void clientNotPresentAsksBeforeStoringAFailedVisit() throws Exception {
        openVisit(5002);
        click(R.id.btnStartVisit);
        await(() -> view(R.id.btnSubmitVisit).isEnabled());
        // Without the client present, the submit button turns into the fail action.
        assertEquals(main.getString(R.string.action_fail), text(R.id.btnSubmitVisit));

        click(R.id.btnSubmitVisit);
        answer(R.string.question_confirm_visit_fail, DialogInterface.BUTTON_NEGATIVE);
        // Declining the confirmation keeps both buttons usable and stores nothing.
        assertTrue(view(R.id.btnSubmitVisit).isEnabled());
        assertTrue(view(R.id.btnCancelVisit).isEnabled());
        settle(300);
        assertFalse(server.getVisit(5002).has("visitOutcome"));

        failVisit();
        assertFalse(server.getVisit(5002).getJSONObject("visitOutcome").getBoolean("success"));
    }

    @Test
    public void backOnAStartedVisitAsksThenCancelsIt() throws Exception {
        openVisit(5002);
        click(R.id.btnStartVisit);
        await(() -> server.getVisit(5002).has("startDate") && view(R.id.btnCancelVisit).isEnabled());

        // Back on a started visit asks before leaving; declining keeps the detail open.
        main.onBackPressed();
        answer(R.string.question_abandon_visit, DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("visitDetail"));

        click(R.id.btnCancelVisit);
        // Confirming from the cancel button clears startDate on the server, closes the detail and
        // stores no outcome.
        answer(R.string.question_abandon_visit, DialogInterface.BUTTON_POSITIVE);
        await(() -> !server.getVisit(5002).has("startDate"));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("visitDetail"));
        assertFalse(server.getVisit(5002).has("visitOutcome"));
    }

    // --- helpers

    /** Logs in as the officer, opens MainActivity and the detail of the visit from the list. */
    private void openVisit(int visitId) {
        // A fake activity is registered for the scan intent with CATEGORY_DEFAULT, so a package
        // manager query for a scanner finds one.
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(SCAN).addCategory(Intent.CATEGORY_DEFAULT), scanner);
        // Location permissions are granted up front so reading the last known location is not
        // stopped by a permission check.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        main = startMain();
        openFromList(visitId);
    }

    private void openFromList(int visitId) {
        ListView list = visitList(main).getListView();
        int position = listPosition(visitId);
        // The click passes a null view and takes the row id from the list itself.
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        await(() -> {
            VisitDetailFragment shown = (VisitDetailFragment)
                    main.getSupportFragmentManager().findFragmentByTag("visitDetail");
            // The assignment inside the condition records the fragment in detail once its view
            // exists; (detail = shown) != null is then always true and only stores it.
            return shown != null && shown.getView() != null && (detail = shown) != null;
        });
    }

    private void startPresentVisit(int visitId) {
        openVisit(visitId);
        click(R.id.btnStartVisit);
        // Both the presence checkbox and the cancel button being enabled mark that the start has
        // finished.
        await(() -> view(R.id.checkboxIsClientPresent).isEnabled() && view(R.id.btnCancelVisit).isEnabled());
        presentClient();
    }

    /** Marks the client present; the verification offers a scan first and submit waits for it. */
    private void presentClient() {
        click(R.id.checkboxIsClientPresent);
        // Marking the client present shows the scan layout first, and submit stays disabled until
        // the case number is verified.
        await(() -> view(R.id.layoutScanCaseNumber).getVisibility() == View.VISIBLE);
        assertFalse(view(R.id.btnSubmitVisit).isEnabled());
    }

    /**
     * Spinner position 1 switches from scanning to entering the case number, and the verify button
     * accepts it.
     */
    private void skipCaseNumber() {
        ((Spinner) view(R.id.spinVerifyCaseNumber)).setSelection(1);
        await(() -> view(R.id.layoutEnterCaseNumber).getVisibility() == View.VISIBLE);
        click(R.id.btnVerifyCaseNumber);
    }

    /** Fails the started visit with the client not present and confirms; waits for the detail to close. */
    private void failVisit() {
        assertTrue(view(R.id.btnSubmitVisit).isEnabled());
        click(R.id.btnSubmitVisit);
        answer(R.string.question_confirm_visit_fail, DialogInterface.BUTTON_POSITIVE);
        await(() -> main.getSupportFragmentManager().findFragmentByTag("visitDetail") == null);
    }

    /**
     * The scan button is clicked, then the result goes straight to the fragment with
     * IntentIntegrator.REQUEST_CODE instead of through the activity; data is null for a cancel.
     */
    private void scanResult(int resultCode, Intent data) {
        assertTrue(view(R.id.btnScanBadge).isEnabled());
        click(R.id.btnScanBadge);
        detail.onActivityResult(IntentIntegrator.REQUEST_CODE, resultCode, data);
    }

    private void assertUnverified(int messageId) {
        assertEquals(main.getString(messageId), text(R.id.tvwAlienNumber));
        assertEquals(View.GONE, view(R.id.labelCaseNumberVerified).getVisibility());
        assertFalse(view(R.id.btnSubmitVisit).isEnabled());
    }

    /**
     * The message must equal the expected question, so answering the wrong dialog fails the test;
     * the short settle lets the button's handler run.
     */
    private void answer(int questionId, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(main.getString(questionId), shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        settle(50);
    }

    /** The scanner app's SCAN request that the fragment started for a result. */
    private Intent startedScan() {
        // Drains the started-for-result queue up to the first scan request, discarding any other
        // entries; an empty queue fails the test.
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(main).getNextStartedActivityForResult()) != null) {
            if (SCAN.equals(started.intent.getAction())) {
                return started.intent;
            }
        }
        throw new AssertionError("no scan started");
    }

    private static Intent scanned(String contents, String format) {
        // Builds the result extras a scanner returns: the scanned contents and their barcode
        // format.
        return new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", format);
    }

    private void setLastKnownLocation(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(8);
        // The fix is stamped with the current time so it is recent when the fragment reads it.
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /**
     * Returns -1 while the list or its adapter does not exist yet, so await conditions can poll
     * before the list loads.
     */
    private int listPosition(int visitId) {
        ListFragment list = visitList(main);
        if (list == null || list.getListAdapter() == null) {
            return -1;
        }
        for (int i = 0; i < list.getListAdapter().getCount(); i++) {
            if (((Visit) list.getListAdapter().getItem(i)).getVisitId() == visitId) {
                return i;
            }
        }
        return -1;
    }

    private View view(int id) {
        return detail.getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void edit(int id, String value) {
        ((EditText) view(id)).setText(value);
    }

    /**
     * Idling the main looper after the click runs any work the click posted before the caller
     * checks the views.
     */
    private void click(int id) {
        view(id).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
