/*
 * Drives client search through the UI against the seeded stub server. It covers opening the search
 * dialog from the main screen or from the results, checking the keyword, listing matches with the
 * actions each row offers, and the assign, reassign and revisit requests those actions send. Tests
 * log in as the seeded officer, build ClientSearchActivity with a searchKeyWord extra, and pump
 * the main looper until results arrive. Server effects are read from the stub's stored visits.
 * What the user sees is read from toasts, dialogs, started intents and rows that the adapter
 * builds on demand.
 */
package com.bi.totalaccess.homevisit.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bi.totalaccess.homevisit.R;
import com.bi.totalaccess.homevisit.StandInTest;
import com.bi.totalaccess.homevisit.model.Visit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The tests expect the first visit created after seeding to get id 5006, and they rely on the
 * seed's clients, visit ids and officer accounts as they stand.
 */
public class ClientSearchJobTest extends StandInTest {

    @Test
    public void searchFromMainAssignsAnUnassignedClientForToday() throws Exception {
        MainActivity main = startMain();
        // A RoboMenu filled by onCreatePanelMenu lets the search item be selected through the same
        // path the options menu uses.
        Menu menu = new RoboMenu(main);
        main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_search));
        // A valid keyword closes the dialog, saves the keyword on the application and starts the
        // results screen.
        Dialog dialog = searchDialog("Avery");
        Intent started = awaitStarted(main);
        assertEquals(ClientSearchActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Avery", app.getSavedSearchString());
        assertFalse(dialog.isShowing());

        ClientSearchActivity search = startSearch(started);
        View row = row(search, "Avery Stone");
        // The assign button sits in the expandable part of the row, so the toggle is clicked first
        // and the button's visibility is checked.
        row.findViewById(R.id.expandable_toggle_button).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.btnAssignVisit).getVisibility());
        row.findViewById(R.id.btnAssignVisit).performClick();
        // A successful assignment finishes the results screen and shows the visit-added toast.
        await(search::isFinishing);
        assertEquals(app.getString(R.string.message_visit_added), ShadowToast.getTextOfLatestToast());

        // The day's list is only fetched again on refresh, so the await waits for the newly
        // assigned client to appear in it.
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        await(() -> dayList(main).contains("Avery Stone"));
        JSONObject visit = server.getVisit(5006);
        // visitDate holds a date with a time, so only its first ten characters, the date part, are
        // compared with the server's today.
        assertEquals(server.today(), visit.getString("visitDate").substring(0, 10));
        // 1001 is the logged-in officer's account, the same one the reassignment test expects
        // after a confirmed assign.
        assertEquals(1001, visit.getJSONObject("visitingOfficer").getInt("accountId"));
    }

    @Test
    public void searchDialogNeedsThreeCharactersAndOffersTheSavedKeyword() {
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.menu_search);
        // An empty keyword sets a required-field error and two characters set a too-short error.
        // Neither closes the dialog, starts an activity or saves the keyword, so a search needs at
        // least three characters.
        Dialog dialog = searchDialog("");
        EditText field = dialog.findViewById(R.id.etSearch);
        assertEquals(app.getString(R.string.message_field_required), field.getError().toString());
        searchDialog("Av");
        assertEquals(app.getString(R.string.error_search_less_characters), field.getError().toString());
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNull(app.getSavedSearchString());

        searchDialog("Hol");
        assertEquals("Hol", awaitStarted(main).getStringExtra("searchKeyWord"));
        shadowOf(main).clickMenuItem(R.id.menu_search);
        // Reopening the dialog fills it with the last saved keyword.
        assertEquals("Hol", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etSearch))
                .getText().toString());
    }

    @Test
    public void resultsShowEachMatchWithWhatCanBeDoneToIt() {
        logIn("officer", PASSWORD);
        ClientSearchActivity search = startSearch("CN10000");
        ListView list = search.findViewById(R.id.list);
        // The seed holds seven matches for this keyword, so adding matching clients to the seed
        // changes this count.
        assertEquals(7, list.getAdapter().getCount());

        // Another officer's visit today: assignable, with that officer shown
        View taylor = row(search, "Taylor Quinn");
        assertEquals("H", text(taylor, R.id.tvwSearchVisitType));
        assertTrue(text(taylor, R.id.tvwSearchOutcome).startsWith("Scheduled on "));
        assertEquals("1650 28th St", text(taylor, R.id.tvwSearchAddress));
        // The phone is compared by digits only, so its display formatting does not matter.
        assertEquals("3035550261", text(taylor, R.id.tvwSearchPrimaryPhone).replaceAll("\\D", ""));
        assertEquals("Sam Whitaker", text(taylor, R.id.tvwVisitingOfficer));
        assertEquals(View.VISIBLE, taylor.findViewById(R.id.tvwVisitingOfficer).getVisibility());
        // A visit today that belongs to another officer shows that officer's name and can still be
        // assigned.
        assertEquals(View.VISIBLE, taylor.findViewById(R.id.btnAssignVisit).getVisibility());
        // Own visit today: nothing to assign
        View jordan = row(search, "Jordan Miles");
        assertEquals("Dana Reyes", text(jordan, R.id.tvwVisitingOfficer));
        // A visit already held by the logged-in officer hides assign.
        assertEquals(View.GONE, jordan.findViewById(R.id.btnAssignVisit).getVisibility());
        // A failed visit can be revisited
        View riley = row(search, "Riley Jensen");
        assertTrue(text(riley, R.id.tvwSearchOutcome).startsWith("Failed on "));
        assertEquals(View.GONE, riley.findViewById(R.id.btnAssignVisit).getVisibility());
        // A failed visit swaps assign for revisit.
        assertEquals(View.VISIBLE, riley.findViewById(R.id.btnRevisit).getVisibility());
        assertTrue(text(row(search, "Morgan Hale"), R.id.tvwSearchOutcome).startsWith("Completed on "));
        // A client without a visit: assignable, no officer
        View avery = row(search, "Avery Stone");
        assertEquals("3100 Broadway", text(avery, R.id.tvwSearchAddress));
        assertEquals(View.GONE, avery.findViewById(R.id.tvwVisitingOfficer).getVisibility());
        // A client with no visit shows no officer, can be assigned, and keeps revisit hidden.
        assertEquals(View.VISIBLE, avery.findViewById(R.id.btnAssignVisit).getVisibility());
        assertEquals(View.GONE, avery.findViewById(R.id.btnRevisit).getVisibility());
    }

    @Test
    public void refreshAndANewSearchFromTheResultsScreen() throws Exception {
        logIn("officer", PASSWORD);
        ClientSearchActivity search = startSearch("Holt");
        View jamie = row(search, "Jamie Holt");
        assertEquals(View.GONE, jamie.findViewById(R.id.tvwVisitingOfficer).getVisibility());

        // Schedules through the API rather than the UI, so the data changes behind the screen and
        // only a refresh can show the new officer.
        scheduleElsewhere(2007);
        shadowOf(search).clickMenuItem(R.id.menu_refresh);
        await(() -> row(search, "Jamie Holt").findViewById(R.id.tvwVisitingOfficer)
                .getVisibility() == View.VISIBLE);
        // The officer now shown is the logged-in one, whose credential the direct request used.
        assertEquals("Dana Reyes", text(row(search, "Jamie Holt"), R.id.tvwVisitingOfficer));

        shadowOf(search).clickMenuItem(R.id.menu_search);
        EditText field = ShadowDialog.getLatestDialog().findViewById(R.id.etSearch);
        // The results screen's dialog is filled with the current keyword.
        assertEquals("Holt", field.getText().toString());
        searchDialog("");
        assertEquals(app.getString(R.string.message_field_required), field.getError().toString());
        searchDialog("No");
        assertEquals(app.getString(R.string.error_search_less_characters), field.getError().toString());
        assertFalse(search.isFinishing());
        searchDialog("Nobody");
        // A valid search from the results finishes the current screen and starts a new one with
        // the new keyword, which is also saved.
        assertTrue(search.isFinishing());
        Intent again = awaitStarted(search);
        assertEquals("Nobody", again.getStringExtra("searchKeyWord"));
        assertEquals("Nobody", app.getSavedSearchString());
        // Reset so that the toast checked next can only come from the new screen.
        ShadowToast.reset();
        ClientSearchActivity none = Robolectric.buildActivity(ClientSearchActivity.class, again)
                .setup().get();
        // startSearch is not used here because it waits for a non-empty list. With no matches, the
        // screen shows the no-result toast and an empty adapter.
        awaitToast(R.string.message_no_search_result);
        assertEquals(0, ((ListView) none.findViewById(R.id.list)).getAdapter().getCount());
    }

    @Test
    public void assignOnAnotherOfficersVisitAsksThenReassignsIt() throws Exception {
        logIn("officer", PASSWORD);
        ClientSearchActivity search = startSearch("Taylor");
        row(search, "Taylor Quinn").findViewById(R.id.btnAssignVisit).performClick();
        // Assigning another officer's visit asks for confirmation before anything is sent.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.message_visit_reassignment_alert),
                shadowOf(confirm).getMessage().toString());
        // Declining sends nothing: after a short settle the screen stays open and the visit still
        // belongs to 1002.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle(300);
        assertFalse(search.isFinishing());
        assertEquals(1002, officerOf(5005));

        row(search, "Taylor Quinn").findViewById(R.id.btnAssignVisit).performClick();
        // Confirming reassigns the visit to the logged-in officer and finishes the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(search::isFinishing);
        assertEquals(app.getString(R.string.message_visit_added), ShadowToast.getTextOfLatestToast());
        assertEquals(1001, officerOf(5005));
    }

    @Test
    public void revisitSchedulesANewVisitForTodayFromAFailedOne() throws Exception {
        logIn("officer", PASSWORD);
        ClientSearchActivity search = startSearch("Riley");
        row(search, "Riley Jensen").findViewById(R.id.btnRevisit).performClick();
        await(search::isFinishing);
        assertEquals(app.getString(R.string.message_visit_added), ShadowToast.getTextOfLatestToast());
        // Revisit creates a new visit for today, with the failed visit's reference id and no
        // outcome, and leaves the failed visit's outcome in place.
        JSONObject revisit = server.getVisit(5006);
        assertEquals(2004, revisit.getInt("referenceId"));
        assertEquals(server.today(), revisit.getString("visitDate").substring(0, 10));
        assertFalse(revisit.has("visitOutcome"));
        assertTrue(server.getVisit(5004).has("visitOutcome"));
    }

    @Test
    public void failuresKeepTheScreenAndSaySo() {
        logIn("officer", PASSWORD);
        ClientSearchActivity search = startSearch("CN10000");
        // Stopping the server after the results load makes every later request fail, while the
        // screen keeps its rows.
        server.stop();

        row(search, "Avery Stone").findViewById(R.id.btnAssignVisit).performClick();
        awaitToast(R.string.message_schedule_visits_failed);
        row(search, "Riley Jensen").findViewById(R.id.btnRevisit).performClick();
        // Assign and revisit failures show the same text, so the toast is reset between them;
        // otherwise the second wait would pass on the first toast.
        ShadowToast.reset();
        awaitToast(R.string.message_schedule_visits_failed);
        row(search, "Taylor Quinn").findViewById(R.id.btnAssignVisit).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A failed reassignment uses its own message.
        awaitToast(R.string.message_visit_reassigning_failed);
        shadowOf(search).clickMenuItem(R.id.menu_refresh);
        // A failed refresh reports no search result rather than a connection error, and the screen
        // stays open.
        awaitToast(R.string.message_no_search_result);
        assertFalse(search.isFinishing());
    }

    // --- helpers ---

    /** The client names in the day's visit list. */
    private static String dayList(MainActivity main) {
        ListFragment list = visitList(main);
        // Returns empty text while the fragment or adapter is not there yet, so a polling await
        // gets false instead of an exception.
        ListAdapter adapter = list == null ? null : list.getListAdapter();
        StringBuilder names = new StringBuilder();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            names.append(((Visit) adapter.getItem(i)).getClientName()).append('\n');
        }
        return names.toString();
    }

    /** Types the keyword into the latest search dialog and presses its search button. */
    private static Dialog searchDialog(String keyword) {
        // Works on the latest dialog shown, so it must run after the action that opens the search
        // dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etSearch)).setText(keyword);
        dialog.findViewById(R.id.btnSearch).performClick();
        return dialog;
    }

    private ClientSearchActivity startSearch(Intent intent) {
        ClientSearchActivity search = Robolectric.buildActivity(ClientSearchActivity.class, intent)
                .setup().get();
        ListView list = search.findViewById(R.id.list);
        // Waits for at least one result, so this helper cannot be used for searches that find
        // nothing.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return search;
    }

    private ClientSearchActivity startSearch(String keyword) {
        Intent intent = new Intent(app, ClientSearchActivity.class).putExtra("searchKeyWord", keyword);
        return startSearch(intent);
    }

    /** The row of the result list showing the client, as the list builds it. */
    private static View row(ClientSearchActivity search, String clientName) {
        ListView list = search.findViewById(R.id.list);
        // Passing no view to reuse makes the adapter build a fresh row from the item's current
        // state on each call.
        return list.getAdapter().getView(position(list, clientName), null, list);
    }

    private int officerOf(int visitId) throws Exception {
        return server.getVisit(visitId).getJSONObject("visitingOfficer").getInt("accountId");
    }

    /** Schedules the client for today as another device of the logged-in officer would. */
    private void scheduleElsewhere(int referenceId) throws Exception {
        HttpURLConnection http =
                (HttpURLConnection) new URL(server.apiRoot() + "/schedule").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        // The app's stored credential makes the server treat the request as the logged-in officer.
        http.setRequestProperty("Authorization", app.getCredential());
        http.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = http.getOutputStream()) {
            out.write(new JSONObject().put("referenceId", referenceId).put("visitId", 0)
                    .put("visitDate", server.today()).toString().getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 means the server rejected the schedule request, and the test
        // stops here.
        assertEquals(200, http.getResponseCode());
    }

    private void awaitToast(int messageId) {
        // Compares against the latest toast only, so an earlier toast with the same text satisfies
        // the wait unless ShadowToast is reset.
        await(() -> app.getString(messageId).equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void keywordWithAnAccentAndASpaceFindsTheClient() throws Exception {
        JSONObject seed = seed();
        // Renames the sixth seeded client so that the keyword carries both a space and a non-ASCII
        // letter. The keyword must reach the server intact and match exactly one client.
        seed.getJSONArray("clients").getJSONObject(5).put("clientDisplayName", "Zo\u00eb Stone");
        restartStandIn(seed);
        logIn("officer", PASSWORD);
        ClientSearchActivity search = startSearch("Zo\u00eb Stone");
        assertEquals(1, ((ListView) search.findViewById(R.id.list)).getAdapter().getCount());
        // row throws when the name is not shown, so this also checks that the name displays
        // unchanged.
        row(search, "Zo\u00eb Stone");
    }

    @Test
    public void recycledRowShowsOnlyWhatItsVisitHas() {
        logIn("officer", PASSWORD);
        ClientSearchActivity search = startSearch("CN10000");
        ListView list = search.findViewById(R.id.list);
        // This fresh row is then handed back as the view to reuse for other items, so every rebind
        // must reset each field an earlier item set.
        View row = list.getAdapter().getView(position(list, "Jordan Miles"), null, list);
        assertEquals(View.GONE, row.findViewById(R.id.btnAssignVisit).getVisibility());

        // An unassigned visit can be assigned again.
        int taylor = position(list, "Taylor Quinn");
        ((Visit) list.getAdapter().getItem(taylor)).setVisitingOfficer(null);
        // The adapter must reuse the given view rather than build a new one.
        assertSame(row, list.getAdapter().getView(taylor, row, list));
        assertEquals(View.VISIBLE, row.findViewById(R.id.btnAssignVisit).getVisibility());

        // Own visit with only a due date, no address and no phone.
        int casey = position(list, "Casey Brooks");
        Visit visit = (Visit) list.getAdapter().getItem(casey);
        // With no scheduled date the outcome falls back to the due date. The null address and
        // phone must blank their fields, including the city, state and postal line, instead of
        // keeping the previous item's text.
        visit.setScheduledDate(null);
        visit.setAddressShort(null);
        visit.setHomePhone(null);
        assertSame(row, list.getAdapter().getView(casey, row, list));
        assertTrue(text(row, R.id.tvwSearchOutcome).startsWith("Due on "));
        assertEquals("", text(row, R.id.tvwSearchAddress));
        assertEquals("", text(row, R.id.tvwSearchCityStatePostal));
        assertEquals("", text(row, R.id.tvwSearchPrimaryPhone));
    }

    private static int position(ListView list, String clientName) {
        // Builds each row fresh and matches on the client-name text, so the first row wins when
        // names repeat.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (clientName.equals(text(list.getAdapter().getView(i, null, list), R.id.tvwSearchClientName))) {
                return i;
            }
        }
        // Fails with the missing name rather than returning a position that does not exist.
        throw new AssertionError(clientName + " not listed");
    }
}
