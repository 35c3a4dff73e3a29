/*
 * Drives login and logout end to end against the test server and checks what each outcome leaves
 * in the app's stored credential, account id and username. Each test builds activities with
 * Robolectric, acts through their views or options menus, then waits for an asynchronous result
 * such as a started Intent, a status text or a dialog. The helpers at the bottom type credentials,
 * pick the logout menu item, read view text and errors, and call the server's HTTP API directly,
 * so a test can see whether a token is still accepted or end it outside the app. Tests that log
 * out capture the token first, because logout clears it from the app.
 */
package com.bi.totalaccess.homevisit.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import com.bi.totalaccess.homevisit.R;
import com.bi.totalaccess.homevisit.StandInTest;
import com.bi.totalaccess.homevisit.datamapping.VisitDataMapper;
import com.bi.totalaccess.homevisit.service.HomeVisitService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

public class LoginJobTest extends StandInTest {
    @Test
    public void goodLoginOpensMainActivity() throws Exception {
        // logIn hands back the Intent the login screen started, and its component tells which
        // screen the app opens next.
        Intent main = logIn("officer", PASSWORD);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The token is kept here because logout clears the app's copy, and the server check after
        // logout still needs it.
        String token = app.getCredential();
        assertNotNull(token);
        assertEquals(1001, app.getAccountId());
        assertEquals("officer", app.getUsername());

        // Building MainActivity from the Intent that login produced gives it the same extras the
        // app itself passed on.
        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        Intent login = logOutFromMenu(mainActivity);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertNull(app.getCredential());
        // The server-side session may end after the login screen has already started, so the ping
        // check is polled rather than asserted once.
        await(() -> !isLive(token));

        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        // The reopened login screen shows the last username, so the username outlives logout while
        // the credential does not.
        assertEquals("officer", text(again, R.id.username));
    }

    @Test
    public void emptyFieldsAreRequiredAndNothingIsSent() {
        LoginActivity login = startLogin();
        // With both fields empty, one click flags each field with the required message.
        login.findViewById(R.id.login).performClick();
        assertEquals(required(), error(login, R.id.username));
        assertEquals(required(), error(login, R.id.password));

        ((EditText) login.findViewById(R.id.username)).setText("officer");
        // Errors are recomputed on every click: after the username is filled, its error clears
        // while the password stays flagged.
        login.findViewById(R.id.login).performClick();
        assertNull(error(login, R.id.username));
        assertEquals(required(), error(login, R.id.password));

        // Half a second gives any request that had gone out time to change the status text or
        // start a screen, so an empty status and no started activity show that nothing was sent.
        settle(500);
        assertEquals("", text(login, R.id.login_status));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void refusedLoginsShowTheFailCodeMessage() {
        LoginActivity login = startLogin();
        // Each username is an account the test server refuses for a different reason, and each
        // reason maps to its own string resource.
        assertEquals(app.getString(R.string.message_unknown_credentials),
                refusedLogin(login, "officer", "wrong"));
        assertEquals(app.getString(R.string.message_account_inactive),
                refusedLogin(login, "inactive", PASSWORD));
        assertEquals(app.getString(R.string.message_account_locked),
                refusedLogin(login, "locked", PASSWORD));
        assertEquals(app.getString(R.string.message_password_expired),
                refusedLogin(login, "expired", PASSWORD));
        assertEquals(app.getString(R.string.message_already_logged_in),
                refusedLogin(login, "busy", PASSWORD));
        // No refusal stores a credential or leaves the login screen.
        assertNull(app.getCredential());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void unreachableServiceShowsLoginServiceFailed() {
        LoginActivity login = startLogin();
        // With the server stopped the connection itself fails, which the screen reports as a
        // service failure rather than as a credential refusal.
        server.stop();
        assertEquals(app.getString(R.string.message_login_service_failed),
                refusedLogin(login, "officer", PASSWORD));
        assertNull(app.getCredential());
    }

    @Test
    public void expiringPasswordWarnsOnceWithinFiveHours() {
        LoginActivity login = startLogin();
        type(login, "expiring", PASSWORD);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        String expiring = app.getString(R.string.message_password_expiring);
        // The expiring message is a format string, so only the fixed text before its %s
        // placeholder is compared; for a format "Expires in %s" the compared prefix would be
        // "Expires in ".
        assertTrue(shadowOf(warning).getMessage().toString().startsWith(
                expiring.substring(0, expiring.indexOf("%s"))));
        // The credential is already stored while the warning shows, but the main screen waits
        // until the warning is closed.
        assertNotNull(app.getCredential());
        assertNull(shadowOf(login).getNextStartedActivity());

        // Only the close button leads on.
        warning.onBackPressed();
        // A back press leaves the warning showing, so the dialog cannot be cancelled that way.
        assertTrue(warning.isShowing());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(MainActivity.class.getName(), awaitStarted(login).getComponent().getClassName());
        // Account id 1003 belongs to the expiring account, replacing the id of any earlier login.
        assertEquals(1003, app.getAccountId());

        LoginActivity second = startLogin();
        type(second, "expiring", PASSWORD);
        assertEquals(MainActivity.class.getName(), awaitStarted(second).getComponent().getClassName());
        // A second login with the same account goes straight to the main screen, and the latest
        // dialog is still the first warning's instance, so no new warning was built.
        assertSame(warning, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void otherScreensLogOutFromTheirMenu() {
        // Each screen gets the extras it needs to start: a search keyword, a visit id, or for the
        // address change the visit entity mapped from the server's JSON for visit 5001.
        Intent[] screens = {
                screen(ClientSearchActivity.class).putExtra("searchKeyWord", "Avery"),
                screen(ClientContactsActivity.class).putExtra("visitId", 5001),
                screen(ClientPhotosActivity.class).putExtra("visitId", 5001),
                screen(ClientTransportationActivity.class).putExtra("visitId", 5001),
                screen(ClientTransportationAddActivity.class).putExtra("visitId", 5001),
                screen(AddressChangeActivity.class).putExtra("currentVisit",
                        VisitDataMapper.toEntity(server.getVisit(5001))),
        };
        for (Intent screen : screens) {
            // Each pass logs in again because the previous pass ended with a logout.
            logIn("officer", PASSWORD);
            String token = app.getCredential();
            // screenClass turns the Intent back into its activity class, so one loop can build
            // every screen type.
            ServiceFragmentActivity activity = (ServiceFragmentActivity) Robolectric.buildActivity(
                    screenClass(screen), screen).setup().get();
            // Logout is tried only once the screen's service is bound; the disconnected case is
            // covered by the last test.
            await(() -> activity.isPachiraServiceBound);
            Intent login = logOutFromMenu(activity);
            // The screen's class name is the assertion message, so a failure names the screen
            // whose menu did not lead to login.
            assertEquals(screen.getComponent().getClassName(), LoginActivity.class.getName(),
                    login.getComponent().getClassName());
            assertNull(app.getCredential());
            await(() -> !isLive(token));
        }
    }

    @Test
    public void pingWithEndedTokenLogsOut() throws Exception {
        logIn("officer", PASSWORD);
        String token = app.getCredential();
        // Ending the token on the server first leaves the app holding a credential the server no
        // longer accepts.
        end(token);
        Intent intent = screen(AddressChangeActivity.class).putExtra("currentVisit",
                VisitDataMapper.toEntity(server.getVisit(5001)));
        AddressChangeActivity screen =
                Robolectric.buildActivity(AddressChangeActivity.class, intent).setup().get();
        // Nothing is clicked after setup, so the login Intent has to come from the screen's own
        // contact with the server finding the token ended.
        Intent login = awaitStarted(screen);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(app.getString(R.string.message_service_token_expired),
                ShadowToast.getTextOfLatestToast());
        assertNull(app.getCredential());
    }

    /**
     * Types the credentials, clicks login and returns the status line as soon as it holds any
     * text.
     */
    private String refusedLogin(LoginActivity login, String username, String password) {
        type(login, username, password);
        await(() -> text(login, R.id.login_status).length() > 0);
        return text(login, R.id.login_status);
    }

    /**
     * Sets both fields and clicks without waiting; each caller waits for the result it expects.
     */
    private static void type(LoginActivity login, String username, String password) {
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
    }

    /**
     * RoboMenu stands in for the options menu; filling it through onCreateOptionsMenu yields the
     * real menu_logout item, so onOptionsItemSelected takes the same path as a tap, and the Intent
     * started next is returned.
     */
    private Intent logOutFromMenu(Activity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.menu_logout)));
        return awaitStarted(activity);
    }

    private Intent screen(Class<?> activityClass) {
        return new Intent(app, activityClass);
    }

    /**
     * The unchecked cast holds because every Intent passed here was made by screen with an
     * activity class; a missing class becomes an AssertionError so callers need no checked
     * exception.
     */
    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> screenClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private String required() {
        return app.getString(R.string.message_field_required);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns null when the field has no error, so assertNull can check that an error was cleared.
     */
    private static String error(Activity activity, int id) {
        CharSequence error = ((TextView) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /** Whether the stand-in still accepts the token (GET ping). */
    private boolean isLive(String token) {
        // Only status 200 counts as live; any other status counts as ended.
        return call("GET", "ping", token) == 200;
    }

    /** Ends the token on the stand-in, as the server does when a session expires. */
    private void end(String token) {
        // Asserting 200 here makes a failed logout call fail at this point rather than later in
        // the test.
        assertEquals(200, call("POST", "auth/logout", token));
    }

    /**
     * Sends the token unchanged as the Authorization header; getResponseCode is what sends the
     * request, and any failure, including I/O, is rethrown as an AssertionError.
     */
    private int call(String method, String path, String token) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(server.apiRoot() + "/" + path)
                    .openConnection();
            conn.setRequestMethod(method);
            conn.setRequestProperty("Authorization", token);
            int code = conn.getResponseCode();
            conn.disconnect();
            return code;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void logoutAfterTheServiceConnectionIsLostStillLogsOut() {
        MainActivity main = startMain();
        await(() -> main.isPachiraServiceBound);
        // Calling onServiceDisconnected directly simulates a lost service connection; the logout
        // menu must still open login and clear the credential.
        main.onServiceDisconnected(new ComponentName(app, HomeVisitService.class));
        Intent login = logOutFromMenu(main);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertNull(app.getCredential());
    }
}
