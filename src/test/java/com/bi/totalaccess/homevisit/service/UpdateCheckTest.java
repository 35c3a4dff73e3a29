/*
 * Exercises the update check that HomeVisitService runs on its timer, against the stub server. The
 * server serves the app info and the package, and the check writes the package to the public
 * Downloads folder as HomeVisit.apk. The tests expect an install notification only when the
 * archive's package name and signatures match the installed app. Setup gives the installed app
 * exactly one signature and removes any earlier download. Each test then states, through the
 * shadow package manager, what package info the downloaded archive will report.
 */
package com.bi.totalaccess.homevisit.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;

import com.bi.totalaccess.homevisit.R;
import com.bi.totalaccess.homevisit.StandInTest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.lang.reflect.Method;

/**
 * The update check HomeVisitService runs on its timer: app info (apps/{id}), package download,
 * signature check against the installed app, install notification.
 */
public class UpdateCheckTest extends StandInTest {
    /**
     * Signatures made from different bytes compare unequal, so OURS stands for the installed app's
     * signing and OTHER gives a mismatched archive.
     */
    private static final Signature OURS = new Signature(new byte[]{1, 2, 3, 4});
    private static final Signature OTHER = new Signature(new byte[]{5, 6, 7, 8});

    private ShadowNotificationManager notifications;
    private ShadowPackageManager packages;
    private File download;

    @Before
    public void signInstalledApp() {
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        packages = shadowOf(app.getPackageManager());
        // Changing the shadow's internal package info makes the installed app report exactly one
        // signature, OURS, which is what the check compares against.
        packages.getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{OURS};
        download = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "HomeVisit.apk");
        // Removing a file left by an earlier test keeps download.exists() meaningful as proof that
        // this test's check wrote it.
        download.delete();
    }

    @Test
    public void startedServiceOffersNewerPackageSignedLikeTheApp() {
        archive(app.getPackageName(), OURS);
        service.onStartCommand(new Intent(app, HomeVisitService.class), 0, 1);

        // The timer's first check comes 30 s after the start.
        long end = System.currentTimeMillis() + 40000;
        // Polls in 200 ms settles for up to 40 seconds, which leaves 10 seconds of margin over the
        // 30-second first delay, and stops as soon as one notification is posted.
        while (notifications.size() == 0 && System.currentTimeMillis() < end) {
            settle(200);
        }
        assertEquals(1, notifications.size());
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals(app.getString(R.string.message_update_available),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.menu_install) + " HomeVisit 2.4.6",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The saved intent is what tapping the notification launches: a view of the downloaded
        // file, typed as a package archive.
        Intent install = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(download), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void versionNotAboveInstalledOffersNothing() throws Exception {
        // Rewrites the app version in the seed and restarts the server before any login, because
        // sessions do not survive a restart.
        restartServerWithVersion(245);
        archive(app.getPackageName(), OURS);
        runUpdateCheck();
        // With no positive condition to wait on, a fixed 1.5-second settle gives the check time to
        // finish before the test asserts that nothing happened.
        settle(1500);
        assertFalse(download.exists());
        assertEquals(0, notifications.size());
    }

    @Test
    public void failedDownloadOrOtherPackageOffersNothing() throws Exception {
        // A directory where the package would be written makes the download fail.
        archive(app.getPackageName(), OURS);
        // A directory at the package path makes the write fail. mkdirs must succeed for this to
        // work, and delete afterwards succeeds only because the directory is empty.
        assertTrue(download.mkdirs());
        runUpdateCheck();
        settle(1500);
        assertEquals(0, notifications.size());
        assertTrue(download.delete());

        // Three mismatches follow: a foreign signature, an extra signature beside ours, and a
        // different package name. Each must still download but must offer nothing.
        archive(app.getPackageName(), OTHER);
        checkDownloads();
        archive(app.getPackageName(), OURS, OTHER);
        checkDownloads();
        archive("com.example.other", OURS);
        checkDownloads();
        assertEquals(0, notifications.size());
    }

    /** Runs the check and waits until the package is downloaded and the check is over. */
    private void checkDownloads() throws Exception {
        download.delete();
        runUpdateCheck();
        // Waiting for the file proves the check got as far as the download, so a missing
        // notification is not just a slow check; the extra 500 ms lets the signature step finish.
        await(download::exists);
        settle(500);
    }

    /** The check the service's timer runs (getConfig), without waiting for the timer. */
    private void runUpdateCheck() throws Exception {
        // getConfig is private, so reflection calls it directly. Renaming it breaks these tests at
        // run time, not at compile time.
        Method check = HomeVisitService.class.getDeclaredMethod("getConfig");
        check.setAccessible(true);
        check.invoke(service);
    }

    private void archive(String packageName, Signature... signatures) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = signatures;
        // Registers package info for the download path, so reading the archive there reports this
        // package name and these signatures, whatever bytes were written.
        packages.setPackageArchiveInfo(download.getAbsolutePath(), info);
    }

    private void restartServerWithVersion(int version) throws Exception {
        JSONObject seed = seed();
        seed.getJSONObject("app").put("version", version);
        restartStandIn(seed);
    }
}
