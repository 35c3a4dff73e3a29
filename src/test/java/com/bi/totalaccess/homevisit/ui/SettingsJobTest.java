/*
 * Checks the settings screen opened from MainActivity's menu: the shown values and summaries,
 * editing the username, a chosen theme applying to screens opened later, and on an extra large
 * landscape screen the three headers each loading their own preferences. The list view chosen
 * there is then seen in MainActivity's left pane. Helpers open settings through the menu, pick
 * list entries through their dialogs, switch headers and read summaries.
 */
package com.bi.totalaccess.homevisit.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.Menu;

import com.bi.totalaccess.homevisit.R;
import com.bi.totalaccess.homevisit.StandInTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

public class SettingsJobTest extends StandInTest {
    @Test
    public void settingsShowTheUserApiRootViewAndVersion() {
        SettingsActivity settings = openSettings();
        PreferenceScreen screen = settings.getPreferenceScreen();
        // The username summary shows the logged-in user, and apiUrlRoot holds the root of the
        // server the test runs against.
        assertEquals("officer", summary(screen, "username"));
        assertEquals(server.apiRoot(), ((EditTextPreference) screen.findPreference("apiUrlRoot")).getText());
        assertEquals("light", ((ListPreference) screen.findPreference("theme")).getValue());
        ListPreference view = (ListPreference) screen.findPreference("visitListView");
        assertArrayEquals(new CharSequence[]{"list", "map"}, view.getEntryValues());
        // The version summary is the name followed by the code in parentheses, as in "2.4.5
        // (245)".
        assertEquals("2.4.5 (245)", summary(screen, "versionName"));

        EditTextPreference username = (EditTextPreference) screen.findPreference("username");
        // performClick opens the edit dialog; the new text is committed only by the positive
        // button, and then both the summary and the app's username change.
        username.performClick(screen);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        username.getEditText().setText("partner");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> !dialog.isShowing());
        assertEquals("partner", summary(screen, "username"));
        assertEquals("partner", app.getUsername());
    }

    @Test
    public void chosenThemeAppliesToScreensOpenedAfterwards() {
        SettingsActivity settings = openSettings();
        PreferenceScreen screen = settings.getPreferenceScreen();
        ListPreference theme = (ListPreference) screen.findPreference("theme");
        // Entry 1 of the theme list carries the value "dark".
        choose(screen, theme, 1);
        assertEquals("dark", theme.getValue());

        LoginActivity login = startLogin();
        // Both a login screen and a new settings screen built after the choice use the dark theme
        // style.
        assertEquals(R.style.AppBaseThemeDark, (int) shadowOf(login).callGetThemeResId());
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(R.style.AppBaseThemeDark, (int) shadowOf(again).callGetThemeResId());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void largeScreenHeadersEachLoadTheirOwnPreferences() {
        SettingsActivity settings = openSettings();
        List<PreferenceActivity.Header> headers = settings.getHeaders();
        assertEquals(3, headers.size());

        // Headers come in the order general, API and about, with 2, 2 and 1 preferences.
        PreferenceScreen general = showHeader(settings, headers.get(0));
        assertTrue(general.findPreference("theme") != null && general.findPreference("visitListView") != null);
        assertEquals(2, general.getPreferenceCount());
        ListPreference view = (ListPreference) general.findPreference("visitListView");
        choose(general, view, 1);
        assertEquals("map", view.getValue());

        PreferenceScreen api = showHeader(settings, headers.get(1));
        assertEquals("officer", summary(api, "username"));
        assertTrue(api.findPreference("apiUrlRoot") != null);
        assertEquals(2, api.getPreferenceCount());

        PreferenceScreen about = showHeader(settings, headers.get(2));
        assertEquals("2.4.5 (245)", summary(about, "versionName"));
        assertEquals(1, about.getPreferenceCount());

        // The visit list view chosen puts the map first on the next main screen.
        logIn("officer", PASSWORD);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.leftPane) instanceof VisitMapFragment);
    }

    /** Logs in and opens Settings from MainActivity's menu. */
    private SettingsActivity openSettings() {
        Intent main = logIn("officer", PASSWORD);
        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        Menu menu = new RoboMenu(mainActivity);
        mainActivity.onCreateOptionsMenu(menu);
        assertTrue(mainActivity.onOptionsItemSelected(menu.findItem(R.id.menu_settings)));
        Intent intent = awaitStarted(mainActivity);
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    /** Picks an entry in a list preference's dialog. */
    private static void choose(PreferenceScreen screen, ListPreference preference, int entry) {
        preference.performClick(screen);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(entry);
        // ListPreference dismisses through a runnable posted to the dialog's window view, which
        // the host runs once the window is attached; Robolectric never attaches it.
        dialog.dismiss();
        await(() -> !dialog.isShowing());
    }

    @SuppressWarnings("deprecation")
    private static PreferenceScreen showHeader(SettingsActivity settings, PreferenceActivity.Header header) {
        // switchToHeader queues a fragment transaction; executePendingTransactions runs it now, so
        // the last fragment in the list is the one just shown.
        settings.switchToHeader(header);
        settings.getFragmentManager().executePendingTransactions();
        List<android.app.Fragment> fragments = settings.getFragmentManager().getFragments();
        PreferenceFragment fragment = (PreferenceFragment) fragments.get(fragments.size() - 1);
        assertTrue(fragment instanceof SettingsFragment);
        return fragment.getPreferenceScreen();
    }

    private static String summary(PreferenceScreen screen, String key) {
        Preference preference = screen.findPreference(key);
        // A preference without a summary yields null instead of failing on toString.
        return preference.getSummary() == null ? null : preference.getSummary().toString();
    }
}
