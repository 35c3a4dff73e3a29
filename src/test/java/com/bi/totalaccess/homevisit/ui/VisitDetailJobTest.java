/*
 * Exercises the visit detail shown inside MainActivity under Robolectric, with the base class's
 * server behind it. A visit is opened by clicking its list row. The tests then check the detail's
 * fields, its delayed default photo, the contacts and photo screens it starts, and the address
 * form it starts for a result, and compare the saved address with what the server holds. The
 * helpers find a list position by visit id, build each activity from the intent MainActivity
 * fired, and move the main looper's clock so posted delays run.
 */
package com.bi.totalaccess.homevisit.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bi.totalaccess.homevisit.R;
import com.bi.totalaccess.homevisit.StandInTest;
import com.bi.totalaccess.homevisit.datamapping.VisitDataMapper;
import com.bi.totalaccess.homevisit.model.ClientContact;
import com.bi.totalaccess.homevisit.model.Visit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Visit detail with its default photo, the contacts and photo screens, and the address change with
 * the detail reload, from the visit list against the API stand-in.
 */
public class VisitDetailJobTest extends StandInTest {
    /** The seed's photos of client 2001 are plain red, green and blue. */
    private static final int RED = 0xFFC82828;
    /**
     * Compared through pixel(), which reads only the top-left pixel, so a plain colour is enough
     * to tell the photos apart; GREEN is the photo at gallery position 1.
     */
    private static final int GREEN = 0xFF28A03C;

    @Test
    public void detailPhotoContactsGalleryAndAddressChange() throws Exception {
        MainActivity main = startMain();
        // Visit 5001 is listed under the default filter, so no showAll is needed here, unlike
        // visit 5003 in the next test.
        View detail = openVisit(main, 5001);

        assertEquals("Jordan Miles", text(detail, R.id.tvwDetailClientName));
        assertEquals("H", text(detail, R.id.tvwDetailVisitType));
        assertTrue(text(detail, R.id.tvwDetailAddress).contains("1200 Pearl St"));
        // Only the trailing asterisk is asserted; trim() keeps padding around the number from
        // breaking the check.
        assertTrue(text(detail, R.id.tvwDetailMobilePhone).trim().endsWith("*"));
        assertEquals("Phase 2", text(detail, R.id.tvwDetailProgramStage));
        assertEquals("Tuesday 10:00", text(detail, R.id.tvwDetailNextOfficeVisit));
        assertEquals("None scheduled", text(detail, R.id.tvwDetailNextCourtHearing));
        assertEquals("850", text(detail, R.id.tvwLiveableArea));
        assertEquals("Second floor, buzzer 4", text(detail, R.id.tvwResidenceNote));
        assertEquals("XYZ789", text(detail, R.id.tvwVehiclePlate));

        // The first photo arrives 1.5 s after the detail opens.
        ImageView photo = detail.findViewById(R.id.defaultclientimage);
        // Before the clock moves, the layout's placeholder is still shown, which proves the photo
        // load is deferred rather than started when the detail opens.
        assertTrue(isNoPhoto(photo));
        advance(1500);
        // The clock move only starts the request; await covers the reply that arrives after it.
        await(() -> !isNoPhoto(photo));
        assertEquals(RED, pixel(photo));

        detail.findViewById(R.id.linkViewPersonalContacts).performClick();
        // The contacts screen is started through MainActivity, so its intent is taken from main's
        // shadow, and build checks that it targets ClientContactsActivity.
        ClientContactsActivity contacts = build(ClientContactsActivity.class, awaitStarted(main));
        ListView contactList = contacts.findViewById(R.id.lvPersonalContacts);
        await(() -> contactList.getAdapter() != null);
        assertEquals(2, contactList.getAdapter().getCount());
        assertEquals("Ann Miles", ((ClientContact) contactList.getAdapter().getItem(0)).getName());

        // The default photo itself is the link to the gallery, again started through main.
        photo.performClick();
        ClientPhotosActivity photos = build(ClientPhotosActivity.class, awaitStarted(main));
        GridView grid = photos.findViewById(R.id.grdClientImageGallery);
        await(() -> grid.getAdapter() != null);
        assertEquals(3, grid.getAdapter().getCount());
        // Position 1 with id 1 picks the second photo; the click opens a dialog rather than an
        // activity, so it is read from ShadowDialog.
        grid.performItemClick(null, 1, 1);
        Dialog full = ShadowDialog.getLatestDialog();
        assertTrue(full.isShowing());
        assertEquals(GREEN, pixel(full.findViewById(R.id.fullClientimage)));

        // clickEditAddress moves the clock again and checks the request code, so the result can be
        // handed back to main below.
        ShadowActivity.IntentForResult edit = clickEditAddress(main, detail);
        AddressChangeActivity form = build(AddressChangeActivity.class, edit.intent);
        setText(form, R.id.etvAddress1, "77 Spruce St");
        form.findViewById(R.id.btnUpdateAddress).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the residence question lets the save go ahead; the form finishes only after
        // the server's reply.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(form::isFinishing);
        assertTrue(ShadowToast.showedToast(form.getString(R.string.message_address_updated)));
        // The form reports success with the visit id as its result code, here 5001; receiveResult
        // below forwards exactly this code.
        assertEquals(5001, shadowOf(form).getResultCode());
        assertEquals("77 Spruce St", server.getVisit(5001).getJSONObject("visitAddress").getString("address1"));

        // MainActivity reloads the detail 3 s after the result.
        shadowOf(main).receiveResult(edit.intent, shadowOf(form).getResultCode(), null);
        // Right after the result the old address is still shown, which proves the reload is posted
        // for later rather than run at once.
        assertTrue(text(detail, R.id.tvwDetailAddress).contains("1200 Pearl St"));
        advance(3000);
        await(() -> text(detail, R.id.tvwDetailAddress).contains("77 Spruce St"));
    }

    @Test
    public void visitWithoutPhotosOrContactsSaysSo() {
        MainActivity main = startMain();
        showAll(main);
        View detail = openVisit(main, 5003);
        ImageView photo = detail.findViewById(R.id.defaultclientimage);
        // Running the 1.5 s delay here makes the final placeholder check about a finished photo
        // request, not one that never started.
        advance(1500);

        detail.findViewById(R.id.linkViewPersonalContacts).performClick();
        build(ClientContactsActivity.class, awaitStarted(main));
        awaitToast(main, R.string.message_no_personal_contacts);

        photo.performClick();
        ClientPhotosActivity photos = build(ClientPhotosActivity.class, awaitStarted(main));
        awaitToast(main, R.string.message_no_photos);
        // With no photos the grid gets no adapter at all, rather than an empty one.
        assertNull(((GridView) photos.findViewById(R.id.grdClientImageGallery)).getAdapter());

        // The detail's photo request (109) found none: the picture stays nophoto, with no error.
        assertTrue(isNoPhoto(photo));
        // An empty result is distinct from a failure, so the load-failed toast must not appear.
        assertFalse(ShadowToast.showedToast(main.getString(R.string.message_load_photos_failed)));
    }

    @Test
    public void failedPhotoAndContactLoadsAreReported() {
        MainActivity main = startMain();
        View detail = openVisit(main, 5001);
        detail.findViewById(R.id.linkViewPersonalContacts).performClick();
        Intent contacts = awaitStarted(main);
        // The server stops after the contacts intent is fired but before that activity is built
        // and before the 1.5 s photo delay runs, so both requests meet a stopped server.
        server.stop();

        advance(1500);
        awaitToast(main, R.string.message_load_photos_failed);
        // A failed load leaves the placeholder in place.
        assertTrue(isNoPhoto(detail.findViewById(R.id.defaultclientimage)));

        build(ClientContactsActivity.class, contacts);
        awaitToast(main, R.string.message_load_personal_contacts_failed);
    }

    @Test
    public void addressFormRefusesNoChangeAndInvalidAndAsksBeforeVerification() throws Exception {
        MainActivity main = startMain();
        View detail = openVisit(main, 5001);
        AddressChangeActivity form = build(AddressChangeActivity.class, clickEditAddress(main, detail).intent);

        // The form opens filled with the visit's current address, so an immediate submit is
        // refused as no change.
        form.findViewById(R.id.btnUpdateAddress).performClick();
        assertEquals(form.getString(R.string.error_no_address_changes), ShadowToast.getTextOfLatestToast());

        // A blank city and a three-digit zip fail validation together: one toast, a field error on
        // each, and no confirmation dialog.
        setText(form, R.id.etvCity, "");
        setText(form, R.id.etvZipCode, "803");
        form.findViewById(R.id.btnUpdateAddress).performClick();
        assertEquals(form.getString(R.string.error_invalid_address), ShadowToast.getTextOfLatestToast());
        assertEquals(form.getString(R.string.message_field_required), error(form, R.id.etvCity));
        assertEquals(form.getString(R.string.error_zipCode_not_enough), error(form, R.id.etvZipCode));
        // The result is null only because no alert has been shown earlier in this test, so
        // validation must stop before any question is asked.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Visit 5001's address change causes a residence verification: yes, no or cancel.
        setText(form, R.id.etvCity, "Louisville");
        setText(form, R.id.etvZipCode, "80027");
        form.findViewById(R.id.btnUpdateAddress).performClick();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(form.getString(R.string.question_confirm_address_change),
                shadowOf(question).getMessage().toString());
        assertEquals(form.getString(R.string.message_yes), question.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals(form.getString(R.string.message_no), question.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        // The neutral button cancels: the form stays open and the server keeps the old city,
        // Boulder.
        question.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        settle(500);
        assertFalse(form.isFinishing());
        assertEquals("Boulder", server.getVisit(5001).getJSONObject("visitAddress").getString("addressCity"));

        // Answering no still saves and finishes the form; only the neutral choice leaves the
        // address unchanged.
        form.findViewById(R.id.btnUpdateAddress).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(form::isFinishing);
        assertEquals("Louisville", server.getVisit(5001).getJSONObject("visitAddress").getString("addressCity"));
    }

    @Test
    public void failedAddressSaveKeepsTheForm() {
        MainActivity main = startMain();
        // 5002 is used because its address change needs no residence verification, so submit goes
        // straight to the save.
        View detail = openVisit(main, 5002);
        AddressChangeActivity form = build(AddressChangeActivity.class, clickEditAddress(main, detail).intent);
        setText(form, R.id.etvAddress1, "9 Elm St");
        server.stop();

        // Visit 5002's change causes no residence verification, so nothing is asked.
        form.findViewById(R.id.btnUpdateAddress).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        awaitToast(form, R.string.error_address_update_failed);
        // After the failure and another second on the clock, the form must still be open, with its
        // fields shown and fully opaque rather than left hidden or faded by the save attempt.
        advance(1000);
        assertFalse(form.isFinishing());
        View fields = form.findViewById(R.id.addressUpdateForm);
        assertEquals(View.VISIBLE, fields.getVisibility());
        assertEquals(1f, fields.getAlpha(), 0f);
    }

    //region Helpers

    /** Sets the list filter to All, so completed visits are listed too. */
    private static void showAll(MainActivity main) {
        ((Spinner) main.findViewById(R.id.spinnerVisitFilter)).setSelection(2);
        advance(100);
        // The default seed lists three visits under All.
        await(() -> visitList(main).getListAdapter().getCount() == 3);
    }

    /** Taps the visit's row in the list and returns the detail view once it shows. */
    private static View openVisit(MainActivity main, int visitId) {
        ListFragment list = visitList(main);
        ListAdapter adapter = list.getListAdapter();
        // -1 means not found; if the id occurred twice, the last row would win.
        int position = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((Visit) adapter.getItem(i)).getVisitId() == visitId) {
                position = i;
            }
        }
        assertTrue("visit " + visitId + " not listed", position >= 0);
        // The click passes no row view, so the list's item-click handling must work from position
        // and id alone.
        list.getListView().performItemClick(null, position, adapter.getItemId(position));
        await(() -> detailView(main) != null);
        return detailView(main);
    }

    private static View detailView(MainActivity main) {
        VisitDetailFragment detail =
                (VisitDetailFragment) main.getSupportFragmentManager().findFragmentByTag("visitDetail");
        // A fragment that exists but is not yet resumed may still be building its view, so null
        // keeps openVisit waiting.
        return detail == null || !detail.isResumed() ? null : detail.getView();
    }

    private static ShadowActivity.IntentForResult clickEditAddress(MainActivity main, View detail) {
        // The edit button shows once the delayed photo load has run.
        advance(1500);
        View button = detail.findViewById(R.id.btnEditAddress);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The request code MainActivity uses when it starts the address form for a result.
        assertEquals(745, started.requestCode);
        return started;
    }

    private static <T extends Activity> T build(Class<T> type, Intent intent) {
        // Fails early if main started a different screen than the one the caller expects to build.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() drives the activity through create, start, resume and visible, so it is ready
        // for clicks.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        await(() -> true);
        return activity;
    }

    /** True while the image shows the layout's nophoto picture. */
    private static boolean isNoPhoto(ImageView image) {
        Drawable nophoto = image.getContext().getDrawable(R.drawable.nophoto);
        // Drawables loaded from the same resource share one ConstantState, so identity tells the
        // placeholder apart from a loaded bitmap.
        return image.getDrawable().getConstantState() == nophoto.getConstantState();
    }

    private static int pixel(ImageView image) {
        // Throws ClassCastException if the image holds no BitmapDrawable; the ARGB value at (0,0)
        // is compared with RED or GREEN.
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0);
    }

    private static void awaitToast(Activity activity, int message) {
        // ShadowToast records toasts from any activity, so this waits until one with the
        // resource's text has been shown.
        await(() -> ShadowToast.showedToast(activity.getString(message)));
    }

    private static String error(Activity activity, int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        // Null when the field has no error, so assertions can compare against null directly.
        return error == null ? null : error.toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void setText(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    /** Moves the main looper's clock on, running what was posted for that time. */
    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    //endregion

    @Test
    public void failedAddressSaveStaysAPendingChange() {
        // Builds the form directly from the server's copy of visit 5002, without MainActivity, and
        // waits for the form's service binding before typing and submitting.
        logIn("officer", PASSWORD);
        AddressChangeActivity form = build(AddressChangeActivity.class, new Intent(app, AddressChangeActivity.class)
                .putExtra("currentVisit", VisitDataMapper.toEntity(server.getVisit(5002))));
        await(() -> form.isPachiraServiceBound);
        setText(form, R.id.etvAddress1, "9 Elm St");
        server.stop();
        form.findViewById(R.id.btnUpdateAddress).performClick();
        awaitToast(form, R.string.error_address_update_failed);

        // Clearing the toast record makes the next checks see only the second attempt.
        ShadowToast.reset();
        form.findViewById(R.id.btnUpdateAddress).performClick();
        // The failed change is still pending, so a second submit retries the save instead of
        // reporting no changes.
        assertFalse(ShadowToast.showedToast(form.getString(R.string.error_no_address_changes)));
        awaitToast(form, R.string.error_address_update_failed);
        form.onBackPressed();
        // Pressing back with a pending change asks whether to abandon it instead of closing the
        // form.
        assertFalse(form.isFinishing());
        assertEquals(form.getString(R.string.question_abandon_address_change),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void contactRowAndDetailShowNoEarlierPhone() throws Exception {
        JSONObject seed = seed();
        // Removing the second contact's phone makes that contact the row that must blank a field
        // the first contact filled.
        seed.getJSONArray("clients").getJSONObject(0).getJSONArray("contacts").getJSONObject(1)
                .remove("phoneNumber");
        restartStandIn(seed);
        logIn("officer", PASSWORD);
        ClientContactsActivity contacts = build(ClientContactsActivity.class,
                new Intent(app, ClientContactsActivity.class).putExtra("visitId", 5001));
        ListView list = contacts.findViewById(R.id.lvPersonalContacts);
        await(() -> list.getAdapter() != null);
        View row = list.getAdapter().getView(0, null, list);
        // Passing the first row back as convertView must reuse it, so any text not cleared would
        // carry over from contact 0.
        assertSame(row, list.getAdapter().getView(1, row, list));
        assertEquals("", text(row, R.id.tvwPersonalContactPhone));

        VisitDetailItemLayout detail = new VisitDetailItemLayout(contacts);
        Visit visit = VisitDataMapper.toEntity(server.getVisit(5001));
        // The first fill sets the phones and the address; the second, with them null, must blank
        // them rather than keep the old text.
        detail.populateDisplay(visit);
        visit.setHomePhone(null);
        visit.setWorkPhone(null);
        visit.setMobilePhone(null);
        visit.setAddressShort(null);
        detail.populateDisplay(visit);
        for (int id : new int[]{R.id.tvwDetailHomePhone, R.id.tvwDetailWorkPhone, R.id.tvwDetailMobilePhone,
                R.id.tvwDetailAddress}) {
            assertEquals("", text(detail, id));
        }
    }
}
