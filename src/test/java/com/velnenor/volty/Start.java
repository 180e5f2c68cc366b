/*
 * Runs the app under Robolectric as a manual session and prints what a user would see, without
 * asserting anything. It launches with extras taken from system properties, brings the network up,
 * runs each page call followed by any service start that call recorded, and then keeps idling the
 * main looper for the requested number of seconds. print is called after each step and reports
 * only what changed since its last call, using the shown and toasts fields as its memory.
 */
package com.velnenor.volty;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric and prints what a user would see. System properties: key and
 * SUBSCRIBE (launch-intent extras), call (page calls "ACTION [json args]", separated by ";"),
 * seconds (how long to stay up printing alerts).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * The notification last printed for each id; an id is printed again only when it maps to a
     * different object.
     */
    private final Map<Integer, Notification> shown = new HashMap<>();
    /**
     * How many toasts had been shown at the last print.
     */
    private int toasts;

    @Test
    public void start() throws Exception {
        Host host = new Host();
        List<String> extras = new ArrayList<>();
        for (String name : new String[] {"key", "SUBSCRIBE"})
            if (System.getProperty(name) != null) Collections.addAll(extras, name, System.getProperty(name));
        host.launch(extras.toArray(new String[0]));
        System.out.println("Page: " + shadowOf((WebView) host.webView().getView()).getLastLoadedUrl());
        print();
        // IS_INTERNET_AVAILABLE calls then probe loopback.
        host.webView().getPreferences().set("InternetCheckHost", "127.0.0.1");
        System.out.println("Broker link " + (host.network(true) ? "up" : "failed"));
        // An unset call property gives "", which split turns into one blank entry that is skipped
        // below; "SUBSCRIBE [\"a\"];UNSUBSCRIBE_ALL" gives two calls.
        for (String call : System.getProperty("call", "").split(";")) {
            if (call.isBlank()) continue;
            // Splitting at the first space only keeps JSON arguments that contain spaces whole; a
            // call without arguments gets "[]".
            String[] parts = call.trim().split(" ", 2);
            String args = parts.length > 1 ? parts[1] : "[]";
            System.out.println("Page call " + parts[0] + ": " + host.page(parts[0], args));
            // A page call can lead to a service start that Robolectric only records; this runs it
            // before printing.
            host.startServices();
            print();
        }
        if (host.activity.get().isFinishing()) System.out.println("MainActivity finished");
        // seconds defaults to 0, which skips the loop.
        long end = System.currentTimeMillis() + 1000 * Long.parseLong(System.getProperty("seconds", "0"));
        while (System.currentTimeMillis() < end) {
            // Idling lets work posted to the main looper, such as new notifications, run while the
            // session stays up.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            print();
        }
        host.destroy();
    }

    /** Prints each toast, notification and started activity since the last call. */
    private void print() {
        // Each getNextStartedActivity call removes the intent it returns, so each start is printed
        // once.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            System.out.println("Activity started: " + started);
        // Only the latest toast text is printed, even when several toasts were shown since the
        // last print.
        if (toasts < ShadowToast.shownToastCount()) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            int id = posted.getId();
            Notification notification = posted.getNotification();
            // put returns the previous value, and the identity check skips a notification object
            // that was already printed.
            if (shown.put(id, notification) == notification) continue;
            System.out.println("Notification " + id + ": " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            CharSequence[] lines = notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
            // EXTRA_TEXT_LINES is null for notifications that carry no lines.
            for (int i = 0; lines != null && i < lines.length; i++) System.out.println("  " + lines[i]);
            CharSequence summary = notification.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT);
            if (summary != null) System.out.println("  " + summary);
        }
    }
}
