package com.bi.totalaccess.homevisit;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.widget.EditText;

import com.bi.totalaccess.homevisit.service.HomeVisitService;
import com.bi.totalaccess.homevisit.ui.LoginActivity;
import com.bi.totalaccess.homevisit.ui.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import apistub.ApiStubServer;

/**
 * Base of the job tests: the API stand-in on a free port, the settings pointing at it, and the bound
 * service registered with the host as Android would bind it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
    protected static final String PASSWORD = "Passw0rd";
    private static final Path SEED = Paths.get("stubs/seed.json");

    protected ApiStubServer server;
    protected HomeVisit app;
    protected HomeVisitService service;

    @Before
    public void startStandIn() throws Exception {
        app = (HomeVisit) RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, so the roots written to the settings are read
        // back from the started server.
        pointAt(ApiStubServer.start(0, SEED));
        service = Robolectric.buildService(HomeVisitService.class).create().get();
        // Any bindService for this component now receives this instance's binder, so screens and
        // tests share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, HomeVisitService.class), service.onBind(null));
    }

    @After
    public void stopStandIn() {
        server.stop();
    }

    private void pointAt(ApiStubServer standIn) {
        server = standIn;
        // commit writes synchronously, so the roots are stored before any service or activity
        // reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("apiUrlRoot", server.apiRoot())
                .putString("mapsUrlRoot", server.mapsRoot())
                .commit();
    }

    /** The seed data, for a test to change and hand to restartStandIn. */
    protected static JSONObject seed() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(SEED), StandardCharsets.UTF_8));
    }

    /** Replaces the stand-in by one loaded from the given seed (before logging in: sessions are not kept). */
    protected void restartStandIn(JSONObject seed) throws Exception {
        // The new seed goes through a temp file because start takes a path. The new server may
        // have another port, hence pointAt again.
        Path file = Files.createTempFile("seed", ".json");
        Files.write(file, seed.toString().getBytes(StandardCharsets.UTF_8));
        server.stop();
        pointAt(ApiStubServer.start(0, file));
        Files.delete(file);
    }

    /** Runs the main looper until the condition holds; replies come from worker threads. */
    protected static void await(BooleanSupplier condition) {
        // Ten seconds at most. fail throws, so the loop always ends.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling runs what worker threads posted to the main looper, so the condition is
            // checked only after their replies are delivered.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                // The pause gives worker threads time between polls.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets pending replies arrive without waiting on a condition. */
    protected static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // do-while idles at least once, even when millis is zero.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    protected static Intent awaitStarted(Activity activity) {
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so it is kept in the array the
        // moment it appears. A lambda cannot assign a local variable.
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    protected LoginActivity startLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Always true: this only idles the looper once, so work posted during setup runs.
        await(() -> true);
        return login;
    }

    /** Logs in through LoginActivity and returns the intent it starts. */
    protected Intent logIn(String username, String password) {
        LoginActivity login = startLogin();
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        return awaitStarted(login);
    }

    /** Logs in as the seeded officer and returns MainActivity once the day's list holds visits. */
    protected MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, logIn("officer", PASSWORD))
                .setup().get();
        // The fragment or its adapter may not exist yet, so each is checked before it is used.
        await(() -> visitList(main) != null && visitList(main).getListAdapter() != null
                && visitList(main).getListAdapter().getCount() > 0);
        return main;
    }

    protected static ListFragment visitList(MainActivity main) {
        return (ListFragment) main.getSupportFragmentManager().findFragmentByTag("visitList");
    }
}
