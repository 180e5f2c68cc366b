/*
 * Drives the Android and page side of the app for Robolectric tests: launch builds MainActivity
 * and then runs the MqttService starts it recorded, network changes the shadow connectivity state
 * and waits for the static MQTT client to follow, and page calls the plugin's execute directly and
 * collects what it sends back. A test must call launch before webView, page or network, since they
 * read the activity and service fields that launch fills. The service field survives further
 * launches, so one MqttService instance receives every start until destroy clears it. waitFor is
 * the shared polling loop, with a 20-second limit, used by network and by the tests.
 */
package com.velnenor.volty;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.os.AsyncTask;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The host's part under Robolectric, as Android and the WebView's JavaScript bridge do it: launches
 * MainActivity, creates and starts the service that the app asked for, sends the connectivity
 * broadcast, and hands page calls to the plugin that the activity's PluginManager holds.
 */
class Host {
    /**
     * Set by each launch; webView and page always read the activity from the latest launch.
     */
    ActivityController<MainActivity> activity;
    /**
     * Null until the first recorded start, and again after destroy; startServices creates a
     * service only while this is null.
     */
    ServiceController<MqttService> service;
    /**
     * Start ids count from 1 and are never reset, not even by destroy, so they keep rising across
     * relaunches of one Host.
     */
    private int startId;

    /** Launches MainActivity from the launcher intent with the given extras (name, value pairs). */
    MainActivity launch(String... extras) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        // Extras come in name, value pairs: launch("key", "x") puts one extra, while an odd count
        // throws ArrayIndexOutOfBoundsException at extras[i + 1].
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        // setup() takes the activity through create, start, resume and visible, so any
        // startService the activity makes has been recorded by the time it returns.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Robolectric only records startService, so the service runs only because of this call.
        startServices();
        return activity.get();
    }

    /** Creates MqttService once and starts it with each intent that the app started it with. */
    void startServices() {
        Intent intent;
        // Drains the recorded starts, oldest first; each getNextStartedService call removes the
        // intent it returns.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // The first intent builds and creates the service, and later ones reuse it, as Android
            // delivers repeated starts to one running instance.
            if (service == null) service = Robolectric.buildService(MqttService.class, intent).create();
            // Example: two recorded starts on a fresh Host give startCommand ids 1 and 2, both
            // with flags 0.
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /**
     * Reports the network up or down, sends the connectivity broadcast and waits until the
     * broker link follows and the serial executor has finished that work, the topics' subscribe
     * included (returns false when it did not within the wait).
     */
    boolean network(boolean up) throws InterruptedException {
        // The shadow state is set before the broadcast, so a receiver that reads the network sees
        // the new state.
        reportNetwork(up);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // waitFor idles the main looper, which delivers the broadcast; connected() reads the
        // static client that the service stores.
        if (!waitFor(() -> connected() == up)) return false;
        CountDownLatch drained = new CountDownLatch(1);
        // The serial executor runs one task at a time in submission order, so this latch counts
        // down only after every task submitted before it has run.
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        return waitFor(() -> drained.getCount() == 0);
    }

    /** Reports the mobile network, the active one, connected or not. */
    static void reportNetwork(boolean up) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The arguments are the state, the type, subtype 0, available true, and connected equal to
        // up; the method is static so tests can set the network before the first launch.
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(up ? DetailedState.CONNECTED : DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, up);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        // Both the per-type entry and the active entry are set, so code that queries either one
        // sees the same state.
        shadowOf(connectivity).setActiveNetworkInfo(mobile);
    }

    /** The notification posted under this id, or null. */
    static Notification notification(int id) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow keeps the last notification posted under each id and returns null when none
        // was posted.
        return shadowOf(manager).getNotification(id);
    }

    static boolean connected() {
        // The client is a static field, so the answer reflects whatever client the service last
        // stored, across Host instances as well.
        MqttClient client = MqttService.mqttClient;
        return client != null && client.isConnected();
    }

    CordovaWebView webView() throws Exception {
        // appView is a private field of CordovaActivity and is read by reflection; activity must
        // have been launched, or activity.get() fails with a NullPointerException.
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        return (CordovaWebView) appView.get(activity.get());
    }

    /** A page call's outcome: execute's return value and the results sent to the page. */
    static class Call {
        boolean returned;
        /**
         * Results are kept in the order the plugin sent them; results sent after page returns are
         * still appended here.
         */
        final List<PluginResult> results = new ArrayList<>();

        PluginResult result() {
            // Throws IndexOutOfBoundsException while nothing has been sent.
            return results.get(0);
        }

        boolean ok() {
            return ok(result());
        }

        private static boolean ok(PluginResult result) {
            // PluginResult.getStatus returns an int, hence the comparison with the enum constant's
            // ordinal.
            return result.getStatus() == PluginResult.Status.OK.ordinal();
        }

        @Override
        public String toString() {
            StringBuilder text = new StringBuilder();
            for (PluginResult result : results)
                text.append(ok(result) ? "success " : "error ")
                        .append(result.getMessage()).append(' ');
            // Example: an OK result followed by an error gives "success <message> error
            // <message>", and an empty list gives "no result".
            return results.isEmpty() ? "no result" : text.toString().trim();
        }
    }

    /** Hands a page call to the plugin that the activity's PluginManager holds. */
    Call page(String action, String jsonArgs) throws Exception {
        CordovaWebView webView = webView();
        Call call = new Call();
        // Calls execute on the current thread, skipping the JavaScript bridge; the plugin is
        // looked up by its service name in the PluginManager.
        call.returned = webView.getPluginManager().getPlugin("JavascriptListner").execute(action,
                new JSONArray(jsonArgs), new CallbackContext(action, webView) {
                    @Override
                    public void sendPluginResult(PluginResult result) {
                        call.results.add(result);
                    }
                });
        return call;
    }

    void destroy() {
        // Queued main-looper work runs first, so nothing left pending reaches a destroyed service.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the service is torn down; the activity stays until a later launch replaces it.
        if (service != null) service.destroy();
        service = null;
    }

    interface Condition {
        boolean holds();
    }

    /** Polls the condition, idling the main looper, for at most 20 seconds (two service timer periods). */
    static boolean waitFor(Condition condition) throws InterruptedException {
        return waitFor(true, condition);
    }

    /** As waitFor(condition), but runs the main looper only when idleMainLooper is true. */
    static boolean waitFor(boolean idleMainLooper, Condition condition) throws InterruptedException {
        // 20_000_000_000 ns is 20 s, and nanoTime does not jump with wall-clock changes; with 50
        // ms sleeps this allows about 400 polls.
        for (long end = System.nanoTime() + 20_000_000_000L; System.nanoTime() < end; ) {
            // Idling first runs work posted to the main looper, such as broadcasts and handler
            // callbacks, before the condition is read.
            if (idleMainLooper) shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) return true;
            Thread.sleep(50);
        }
        // Reached only on timeout, after the condition was never seen true.
        return false;
    }
}
