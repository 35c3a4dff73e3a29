/*
 * Runs a background service that turns request messages from clients into network calls, and
 * periodically checks for an app update. Clients bind to get a Messenger. Each incoming Message is
 * handled on a dedicated HandlerThread according to its what code. The code selects a callable,
 * built from the Bundle extras, the shared CookieManager and a URL root read from default
 * preferences. The callable is wrapped in a task with the client's replyTo and a reply Message,
 * then submitted to a shared thread pool. Separately, each start command schedules a Timer that
 * fetches configuration, downloads an offered package, checks that its signatures match the
 * installed app, and posts a notification that opens it.
 */
package com.bi.totalaccess.homevisit.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.bi.services.InternalHandler;
import com.bi.services.ServiceResponse;
import com.bi.totalaccess.homevisit.R;
import com.bi.totalaccess.homevisit.model.Address;
import com.bi.totalaccess.homevisit.model.AppInfo;
import com.bi.totalaccess.homevisit.model.Directions;
import com.bi.totalaccess.homevisit.model.Transportation;
import com.bi.totalaccess.homevisit.model.VisitOutcome;
import com.bi.totalaccess.homevisit.service.apk.GetConfigCallable;
import com.bi.totalaccess.homevisit.service.apk.GetPackageCallable;
import com.bi.totalaccess.homevisit.service.contact.GetContactsCallable;
import com.bi.totalaccess.homevisit.service.contact.GetContactsTask;
import com.bi.totalaccess.homevisit.service.location.PutAddressCallable;
import com.bi.totalaccess.homevisit.service.location.PutAddressTask;
import com.bi.totalaccess.homevisit.service.login.GetPingCallable;
import com.bi.totalaccess.homevisit.service.login.GetPingTask;
import com.bi.totalaccess.homevisit.service.login.PostLoginCallable;
import com.bi.totalaccess.homevisit.service.login.PostLoginTask;
import com.bi.totalaccess.homevisit.service.login.PostLogoutCallable;
import com.bi.totalaccess.homevisit.service.login.PostLogoutTask;
import com.bi.totalaccess.homevisit.service.map.GetDirectionsCallable;
import com.bi.totalaccess.homevisit.service.map.GetDirectionsTask;
import com.bi.totalaccess.homevisit.service.photo.GetPhotosCallable;
import com.bi.totalaccess.homevisit.service.photo.GetPhotosTask;
import com.bi.totalaccess.homevisit.service.transportation.DeleteTransportationCallable;
import com.bi.totalaccess.homevisit.service.transportation.DeleteTransportationTask;
import com.bi.totalaccess.homevisit.service.transportation.GetTransportationCallable;
import com.bi.totalaccess.homevisit.service.transportation.GetTransportationTask;
import com.bi.totalaccess.homevisit.service.transportation.PostTransportationCallable;
import com.bi.totalaccess.homevisit.service.transportation.PostTransportationTask;
import com.bi.totalaccess.homevisit.service.visit.GetSearchCallable;
import com.bi.totalaccess.homevisit.service.visit.GetSearchTask;
import com.bi.totalaccess.homevisit.service.visit.GetVisitCallable;
import com.bi.totalaccess.homevisit.service.visit.GetVisitTask;
import com.bi.totalaccess.homevisit.service.visit.GetVisitsCallable;
import com.bi.totalaccess.homevisit.service.visit.GetVisitsTask;
import com.bi.totalaccess.homevisit.service.visit.PostVisitsCallable;
import com.bi.totalaccess.homevisit.service.visit.PostVisitsTask;
import com.bi.totalaccess.homevisit.service.visit.PutVisitCallable;
import com.bi.totalaccess.homevisit.service.visit.PutVisitTask;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * Supports both starting and binding. onStartCommand drives the update timer, while onBind hands
 * out the Messenger. onCreate must run first, because it builds the handler thread, handler and
 * messenger that onBind and onDestroy rely on.
 */
public class HomeVisitService extends Service {

    /**
     * Handles inbound service requests.
     */
    private static final class InboundHandler
            extends InternalHandler<HomeVisitService> {

        /**
         * Constructs a new request handler.
         */
        public InboundHandler(HomeVisitService parent, Looper looper) {
            super(parent, looper);
        }

        /**
         * Asynchronously handles messages.
         */
        @Override
        public void handleMessage(Message inMessage, HomeVisitService parent) {
            int what = inMessage.what;
            Messenger replyTo = inMessage.replyTo;
            Bundle data = inMessage.getData();
            // Must come before any getParcelable call so that the Bundle unparcels Address,
            // VisitOutcome, Transportation and LatLng values with the app's class loader. The
            // default loader may not find these classes, and unparcelling would then fail.
            data.setClassLoader(getClass().getClassLoader());
            // Every case except login reads the credential from this key. If the key is missing,
            // getString yields null, which is passed on unchanged to the callable.
            String authorization = data.getString("credential");
            // The reply reuses the request's what code, so a client can match a reply to its
            // request even though tasks on the pool may finish in any order.
            Message outMessage = Message.obtain(null, what);
            // Each case only builds and submits work, so this handler thread returns at once and
            // the network calls run in parallel on the pool. A code that matches no case submits
            // nothing, and that request gets no reply.
            switch (what) {
                case MSG_LOGIN: {
                    // Login is the only case that sends username and password from the extras
                    // instead of the credential.
                    PostLoginCallable callable =
                            new PostLoginCallable(parent.cookieManager,
                                    parent.getApiUrlRoot(),
                                    data.getString("username"),
                                    data.getString("password"));
                    PostLoginTask<ServiceResponse<String>> task =
                            new PostLoginTask<>(
                                    callable, replyTo, outMessage);
                    // The task receives replyTo and outMessage along with the callable, so the
                    // reply path for this request is carried entirely by the task.
                    executor.submit(task);
                }
                break;
                case MSG_LOGOUT: {
                    PostLogoutCallable callable =
                            new PostLogoutCallable(parent.cookieManager,
                                    parent.getApiUrlRoot(),
                                    authorization);
                    PostLogoutTask<ServiceResponse<String>> task =
                            new PostLogoutTask<>(
                                    callable, replyTo, outMessage);
                    executor.submit(task);
                }
                break;
                case MSG_GET_VISITS: {
                    GetVisitsCallable callable =
                            new GetVisitsCallable(parent.cookieManager,
                                    parent.getApiUrlRoot(),
                                    authorization,
                                    data.getString("visitDate"));
                    GetVisitsTask<ServiceResponse<String>> task =
                            new GetVisitsTask<>(
                                    callable, replyTo, outMessage);
                    executor.submit(task);
                }
                break;
                case MSG_GET_DIRECTIONS: {
                    // Waypoints arrive as a parcelable LatLng list under the Directions key. A
                    // missing key gives null coordinates.
                    ArrayList<LatLng> coords =
                            data.getParcelableArrayList(Directions.KEY_WAYPOINT_COORDS);
                    // Unlike every other case, this one uses the maps URL root instead of the API
                    // root.
                    GetDirectionsCallable callable =
                            new GetDirectionsCallable(parent.cookieManager,
                                    parent.getMapsUrlRoot(),
                                    authorization, coords);
                    GetDirectionsTask<ServiceResponse<String>> task =
                            new GetDirectionsTask<>(
                                    callable, replyTo, outMessage);
                    executor.submit(task);
                }
                break;
                case MSG_GET_VISIT: {
                    // Bundle.getInt returns 0 when visitId is absent, so a request without it
                    // still goes out with id 0. The same holds for every getInt below.
                    GetVisitCallable callable =
                            new GetVisitCallable(parent.cookieManager,
                                    parent.getApiUrlRoot(),
                                    authorization,
                                    data.getInt("visitId"));
                    GetVisitTask<ServiceResponse<String>> task =
                            new GetVisitTask<>(
                                    callable, replyTo, outMessage);
                    executor.submit(task);
                }
                break;
                case MSG_PUT_ADDRESS: {
                    PutAddressCallable callable =
                            new PutAddressCallable(parent.cookieManager,
                                    parent.getApiUrlRoot(),
                                    authorization,
                                    data.getInt("visitId"),
                                    (Address) data.getParcelable("address"),
                                    data.getBoolean("omitResidenceVerification"));
                    PutAddressTask<ServiceResponse<String>> task =
                            new PutAddressTask<>(
                                    callable, replyTo, outMessage);
                    executor.submit(task);
                }
                break;
                case MSG_PUT_VISIT_OUTCOME: {
                    // PutVisitCallable is also used for start, cancel and reassignment. Those
                    // cases differ from this one only in which constructor arguments they pass:
                    // here visitDate, the outcome parcelable and officerId.
                    PutVisitCallable callable =
                            new PutVisitCallable(parent.cookieManager,
                                    parent.getApiUrlRoot(),
                                    authorization,
                                    data.getInt("visitId"),
                                    data.getString("visitDate"),
                                    (VisitOutcome)
                                            data.getParcelable("visitOutcome"),
                                    data.getInt("officerId"));
                    PutVisitTask<ServiceResponse<String>> task =
                            new PutVisitTask<>(
                                    callable, replyTo, outMessage);
                    executor.submit(task);
                }
                break;
                case MSG_GET_PHOTO: {
                    // MSG_GET_PHOTO and MSG_GET_PHOTOS build the same callable type. This case
                    // passes only the visit id, while the plural case adds two fixed integers
                    // after it.
                    GetPhotosCallable callable =
                            new GetPhotosCallable(parent.cookieManager,
                                    parent.getApiUrlRoot(),
                                    authorization, data.getInt("visitId"));
                    GetPhotosTask<ServiceResponse<String>> task =
                            new GetPhotosTask<>(
                                    callable, replyTo, outMessage);
                    executor.submit(task);
                }
                break;
                case MSG_GET_PHOTOS: {
                    GetPhotosCallable callable =
                            new GetPhotosCallable(parent.cookieManager,
                                    parent.getApiUrlRoot(),
                                    authorization,
                                    data.getInt("visitId"),
                                    9,
                                    1);
                    GetPhotosTask<ServiceResponse<String>> task =
                            new GetPhotosTask<>(
                                    callable, replyTo, outMessage);
                    executor.submit(task);
                }
                break;
                case MSG_GET_CONTACTS: {
                    GetContactsCallable callable =
                            new GetContactsCallable(parent.cookieManager,
                                    parent.getApiUrlRoot(),
                                    authorization,
                                    data.getInt("visitId"));
                    GetContactsTask<ServiceResponse<String>> task =
                            new GetContactsTask<>(
                                    callable, replyTo, outMessage);
                    executor.submit(task);
                }
                break;
                case MSG_GET_SEARCH: {
                    GetSearchCallable callable =
                            new GetSearchCallable(parent.cookieManager,
                                    parent.getApiUrlRoot(),
                                    authorization,
                                    data.getString("searchKeyWord"));
                    GetSearchTask<ServiceResponse<String>> task =
                            new GetSearchTask<>(
                                    callable, replyTo, outMessage);
                    executor.submit(task);
                }
                break;
                case MSG_POST_VISITS: {
                    PostVisitsCallable callable =
                            new PostVisitsCallable(parent.cookieManager,
                                    parent.getApiUrlRoot(),
                                    authorization,
                                    data.getInt("referenceId"),
                                    data.getString("visitDate"),
                                    data.getInt("visitId"));
                    PostVisitsTask<ServiceResponse<String>> task =
                            new PostVisitsTask<>(
                                    callable, replyTo, outMessage);
                    executor.submit(task);
                }
                break;
                case MSG_PUT_VISIT_START: {
                    // The start case passes the visitStart string as its only argument after the
                    // visit id.
                    PutVisitCallable callable =
                            new PutVisitCallable(parent.cookieManager,
                                    parent.getApiUrlRoot(),
                                    authorization,
                                    data.getInt("visitId"),
                                    data.getString("visitStart"));
                    PutVisitTask<ServiceResponse<String>> task =
                            new PutVisitTask<>(
                                    callable, replyTo, outMessage);
                    executor.submit(task);
                }
                break;
                case MSG_PUT_VISIT_CANCEL: {
                    // The cancel case passes nothing beyond the visit id.
                    PutVisitCallable callable =
                            new PutVisitCallable(parent.cookieManager,
                                    parent.getApiUrlRoot(),
                                    authorization,
                                    data.getInt("visitId"));
                    PutVisitTask<ServiceResponse<String>> task =
                            new PutVisitTask<>(
                                    callable, replyTo, outMessage);
                    executor.submit(task);
                }
                break;
                case MSG_PING: {
                    GetPingCallable callable =
                            new GetPingCallable(parent.cookieManager,
                                    parent.getApiUrlRoot(),
                                    authorization);
                    GetPingTask<ServiceResponse<String>> task =
                            new GetPingTask<>(
                                    callable, replyTo, outMessage);
                    executor.submit(task);
                }
                break;
                case MSG_GET_VEHICLES: {
                    GetTransportationCallable callable =
                            new GetTransportationCallable(parent.cookieManager,
                                    parent.getApiUrlRoot(),
                                    authorization,
                                    data.getInt("visitId"));
                    GetTransportationTask<ServiceResponse<String>> task =
                            new GetTransportationTask<>(
                                    callable, replyTo, outMessage);
                    executor.submit(task);
                }
                break;
                case MSG_GET_VEHICLE: {
                    // Same callable as MSG_GET_VEHICLES, but 0 takes the position where that case
                    // passes visitId, and clientTransportationId follows it.
                    GetTransportationCallable callable =
                            new GetTransportationCallable(parent.cookieManager,
                                    parent.getApiUrlRoot(),
                                    authorization,
                                    0,
                                    data.getInt("clientTransportationId"));
                    GetTransportationTask<ServiceResponse<String>> task =
                            new GetTransportationTask<>(
                                    callable, replyTo, outMessage);
                    executor.submit(task);
                }
                break;
                case MSG_POST_TRANSPORTATION: {
                    // The Transportation parcelable is read with the class loader set above.
                    // getParcelable yields null if the client did not include one.
                    PostTransportationCallable callable =
                            new PostTransportationCallable(parent.cookieManager,
                                    parent.getApiUrlRoot(),
                                    authorization,
                                    data.getInt("visitId"),
                                    (Transportation)
                                            data.getParcelable
                                                    ("transportation"));
                    PostTransportationTask<ServiceResponse<String>> task =
                            new PostTransportationTask<>(
                                    callable, replyTo, outMessage);
                    executor.submit(task);
                }
                break;
                case MSG_DELETE_TRANSPORTATION: {
                    // Deletion is keyed only by clientTransportationId. No visit id is sent.
                    DeleteTransportationCallable callable =
                            new DeleteTransportationCallable(parent.cookieManager,
                                    parent.getApiUrlRoot(),
                                    authorization,
                                    data.getInt("clientTransportationId"));
                    DeleteTransportationTask<ServiceResponse<String>> task =
                            new DeleteTransportationTask<>(
                                    callable, replyTo, outMessage);
                    executor.submit(task);
                }
                break;
                case MSG_PUT_VISIT_REASSIGNMENT: {
                    // The reassignment case passes officerId as an int directly after the visit
                    // id.
                    PutVisitCallable callable =
                            new PutVisitCallable(parent.cookieManager,
                                    parent.getApiUrlRoot(),
                                    authorization,
                                    data.getInt("visitId"),
                                    data.getInt("officerId"));
                    PutVisitTask<ServiceResponse<String>> task =
                            new PutVisitTask<>(
                                    callable, replyTo, outMessage);
                    executor.submit(task);
                }
                break;
            }
        }

    }

    /* Services */

    public static final int MSG_LOGIN = 0x65;
    /**
     * Codes run contiguously from 0x65 (101) to 0x79 (121). The handler's switch dispatches by
     * value alone, so a new code must not reuse any of these values.
     */
    public static final int MSG_LOGOUT = 0x66;
    public static final int MSG_GET_CONFIG = 0x67;
    public static final int MSG_GET_VISITS = 0x68;
    public static final int MSG_GET_DIRECTIONS = 0x69;
    public static final int MSG_GET_VISIT = 0x6A;
    public static final int MSG_PUT_ADDRESS = 0x6B;
    public static final int MSG_PUT_VISIT_OUTCOME = 0x6C;
    public static final int MSG_GET_PHOTO = 0x6D;
    public static final int MSG_GET_PHOTOS = 0x6E;
    public static final int MSG_GET_CONTACTS = 0x6F;
    public static final int MSG_GET_SEARCH = 0x70;
    public static final int MSG_POST_VISITS = 0x71;
    public static final int MSG_PUT_VISIT_START = 0x72;
    public static final int MSG_PUT_VISIT_CANCEL = 0x73;
    public static final int MSG_PING = 0x74;
    public static final int MSG_GET_VEHICLES = 0x75;
    public static final int MSG_GET_VEHICLE = 0x76;
    public static final int MSG_POST_TRANSPORTATION = 0x77;
    public static final int MSG_DELETE_TRANSPORTATION = 0x78;
    public static final int MSG_PUT_VISIT_REASSIGNMENT = 0x79;

    /* Service settings */

    private static final String SERVICE_NAME =
            "bi-totalaccess-homevisit-service";
    /**
     * Fallback for the "apiUrlRoot" preference, which, when set, replaces it for every request.
     */
    private static final String TOTALACCESS_API_ENDPOINT =
            "https://m.homevisit.example/TotalAccess-Services/api";
    /**
     * Fallback for the "mapsUrlRoot" preference, used only by the directions case.
     */
    private static final String MAPS_API_ENDPOINT =
            "https://maps.googleapis.com";
    /**
     * Static, so it is shared by every instance of this service. A cached pool starts threads as
     * needed and reuses idle ones, so concurrent requests do not queue behind each other.
     */
    private static final ExecutorService executor =
            Executors.newCachedThreadPool();
    private static final String CONTENT_TYPE_APK =
            "application/vnd.android.package-archive";

    /* Service members */

    protected final CookieManager cookieManager =
            new CookieManager(null, CookiePolicy.ACCEPT_ALL);
    /**
     * Written by getUpdatePackage before the download is submitted, and read later by
     * buildUpdateNotification for the notification text.
     */
    protected String appTitle;
    /**
     * Computed once in onCreate and read when choosing how to build the notification.
     */
    private boolean isHoneycomb = false;
    private Looper serviceLooper = null;
    private InboundHandler serviceHandler = null;
    private Messenger messenger = null;
    /**
     * Used as the notification id. It is not assigned anywhere in this class, so it keeps the int
     * default of 0.
     */
    private int notificationId;
    /**
     * Only the most recent Timer is kept here, which lets onStartCommand and onDestroy cancel it.
     */
    private Timer timer;

    @Override
    public void onCreate() {
        // A single background-priority thread dispatches messages one at a time in arrival order.
        // The slow work they submit runs on the pool instead.
        HandlerThread thread =
                new HandlerThread(SERVICE_NAME, Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        // getLooper blocks until the started thread has prepared its looper, so it must follow
        // start().
        serviceLooper = thread.getLooper();
        serviceHandler = new InboundHandler(
                this,
                serviceLooper);
        // The binder of this Messenger is what onBind returns, so every client reaches
        // serviceHandler through it.
        messenger = new Messenger(serviceHandler);
        isHoneycomb = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command cancels the earlier Timer, if any, and schedules a new one, so
        // repeated starts do not stack up parallel update checks.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // The first check runs after 30000 ms (30 s), then every 14400000 ms (4 h). The Timer runs
        // getConfig on its own thread. Because the schedule is at a fixed rate, a run delayed past
        // its slot is followed by catch-up runs.
        timer.scheduleAtFixedRate(
                new TimerTask() {
                    @Override
                    public void run() {
                        getConfig();
                    }
                },
                30000L,
                14400000L
        );
        // START_STICKY lets the system recreate the service after killing it, possibly with a null
        // intent. This method never reads the intent, and the restart runs it again, which
        // reschedules the timer.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The timer and the handler thread end with the service.
        if (timer != null) {
            timer.cancel();
        }
        // Quitting discards messages still queued, so requests not yet dispatched get no reply.
        // Tasks already submitted to the pool keep running.
        serviceLooper.quit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets a binder to the same Messenger, so all clients share one handler
        // thread.
        return messenger.getBinder();
    }

    /**
     * Returns the TotalAccess API root from the "apiUrlRoot" setting, by default
     * TOTALACCESS_API_ENDPOINT.
     */
    private String getApiUrlRoot() {
        // The preference is read on each call rather than cached, so a changed setting applies to
        // the next request without restarting the service.
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getString("apiUrlRoot", TOTALACCESS_API_ENDPOINT);
    }

    /**
     * Returns the directions service root from the "mapsUrlRoot" setting, by default
     * MAPS_API_ENDPOINT.
     */
    private String getMapsUrlRoot() {
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getString("mapsUrlRoot", MAPS_API_ENDPOINT);
    }

    /**
     * Fetches configuration on a one-off thread. From done(), it starts the package download only
     * when getResult yields an AppInfo whose version exceeds 245.
     */
    private void getConfig() {
        final GetConfigCallable callable =
                new GetConfigCallable(
                        cookieManager,
                        getApiUrlRoot(),
                        482395704239472L);

        // done() is overridden so the result is handled on the worker thread right after the
        // callable ends, without any caller waiting on the future.
        FutureTask<ServiceResponse<String>> task =
                new FutureTask<ServiceResponse<String>>(callable) {
                    @Override
                    protected void done() {
                        // done() runs after the callable finishes, fails or is cancelled, so
                        // isDone() holds here and get() returns or throws without blocking.
                        if (isDone()) {
                            ServiceResponse<String> response = null;
                            try {
                                response = get();
                            } catch (Exception ex) {
                                // A failure inside the callable surfaces as an ExecutionException,
                                // and cancellation as a CancellationException. Either one is
                                // reported, and response stays null when handed to getResult.
                                Crashlytics.logException(ex);
                                ex.printStackTrace();
                            }
                            AppInfo appInfo = callable.getResult(response);
                            // Only offer packages newer than the installed version
                            if (appInfo != null &&
                                    245 < appInfo.getVersion()) {
                                getUpdatePackage(appInfo);
                            }
                        }
                    }
                };
        // Each check creates its own single-thread executor, shut down once its task is done.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(task);
        executor.shutdown();
    }

    /**
     * Downloads the package named in the configuration on its own single-thread executor. Only
     * after that, on the worker thread, does it verify the file and raise the install
     * notification.
     */
    private void getUpdatePackage(AppInfo appInfo) {
        String packageFile = appInfo.getPackageFile();
        // Null or blank names stop here. For example, "  app.apk " is trimmed to "app.apk" and
        // downloaded, while "   " trims to empty and nothing happens.
        if (packageFile != null) {
            packageFile = packageFile.trim();
            if (packageFile.length() > 0) {
                // Set before the task is submitted, so the title is already in place when
                // buildUpdateNotification reads it on the worker thread.
                appTitle = appInfo.getTitle();
                final GetPackageCallable callable =
                        new GetPackageCallable(
                                cookieManager,
                                getApiUrlRoot(),
                                482395704239472L,
                                packageFile);

                FutureTask<ServiceResponse<File>> task =
                        new FutureTask<ServiceResponse<File>>(callable) {
                            @Override
                            protected void done() {
                                if (isDone()) {
                                    ServiceResponse<File> response = null;
                                    try {
                                        response = get();
                                    } catch (Exception ex) {
                                        Crashlytics.logException(ex);
                                        ex.printStackTrace();
                                    }
                                    // Only a successful response with an existing file goes on.
                                    // Every other outcome ends here, with any exception already
                                    // logged above.
                                    if (response != null && response.getSuccess()) {
                                        File packageFile = response.getResult();
                                        if (packageFile != null && packageFile.exists()) {
                                            String packagePath = packageFile.getAbsolutePath();
                                            packagePath = packagePath.trim();
                                            // The signature check comes last, so no notification
                                            // offers an archive that fails isSignedLikeInstalled.
                                            if (packagePath.length() > 0 &&
                                                    isSignedLikeInstalled(packagePath)) {
                                                buildUpdateNotification(packagePath);
                                            }
                                        }
                                    }
                                }
                            }
                        };
                // Same pattern as getConfig: shutdown lets the submitted download finish, and then
                // the thread ends.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.submit(task);
                executor.shutdown();
            }
        }
    }

    /**
     * Returns true only when the archive declares this app's package name and its signature set
     * equals the installed app's. An unreadable, unsigned or differently named archive gives
     * false.
     */
    private boolean isSignedLikeInstalled(String packagePath) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(
                packagePath, PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null
                || archive.signatures.length == 0
                || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            // The lookup is for this app's own package name, so a NameNotFoundException leads to
            // false rather than a crash.
            PackageInfo installed = pm.getPackageInfo(
                    getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null) {
                return false;
            }
            // The signatures are compared as sets, so order and duplicates do not matter. Archive
            // {A, B} matches installed {B, A}, but {A} does not match {A, B}.
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (PackageManager.NameNotFoundException ex) {
            return false;
        }
    }

    /**
     * Suppresses the lint warning for newer-API constants in this method. The priority constant is
     * used only inside the isHoneycomb branch.
     */
    @SuppressLint("InlinedApi")
    protected void buildUpdateNotification(String packagePath) {
        // Build notification
        Context context = getApplicationContext();
        // The content text joins the install label and appTitle with one space, so it depends on
        // getUpdatePackage having set appTitle first.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_action_download)
                        .setContentTitle(context.getString(
                                R.string.message_update_available))
                        .setContentText(String.format(
                                "%s %s",
                                context.getString(R.string.menu_install),
                                appTitle));

        // Define activity intent
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A file Uri with the package-archive MIME type makes ACTION_VIEW target an app that
        // handles APK files, opening the downloaded path.
        intent.setDataAndType(
                Uri.fromFile(new File(packagePath)),
                CONTENT_TYPE_APK
        );
        // Required because the activity is launched from a notification, outside any activity
        // task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Open the activity from the Notification
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(intent);
        // Request code 0 with FLAG_UPDATE_CURRENT means a matching PendingIntent from an earlier
        // notification is reused, with its extras replaced rather than a second one created.
        PendingIntent installIntent = stackBuilder.getPendingIntent(
                0,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        builder.setContentIntent(installIntent);
        Notification notification;

        // Build the notification.
        if (isHoneycomb) {
            // On the newer branch, the notification only gets low priority.
            builder.setPriority(Notification.PRIORITY_LOW);
            notification = builder.build();
        } else {
            notification = builder.build();
            // The older branch marks the notification as ongoing. The assignment replaces any
            // flags that build() had set, rather than adding to them.
            notification.flags = Notification.FLAG_ONGOING_EVENT;
        }

        // Issue it.
        NotificationManager mNotificationManager =
                (NotificationManager)
                        context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Because the id is always the same, posting again replaces an earlier update notification
        // instead of adding another.
        mNotificationManager.notify(notificationId, notification);

    }
}
