/*
 * Checks what MainActivity does at launch under Robolectric: the Cordova page it loads, when it
 * asks for MqttService to be started, and the toast it shows for an alert passed in the "key"
 * extra, both at launch and through a new intent.
 */
package com.velnenor.volty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Pairs of key extra and expected toast: REGNO, TYPE and MSG joined by spaces with underscores
     * turned into spaces, MSG alone, and text that is not JSON shown unchanged.
     */
    private static final String[][] MESSAGES = {
        {"{\"MSG\":\"Low_fuel\",\"REGNO\":\"AB_12\",\"TYPE\":\"Door_Alert\"}", "AB 12 Door Alert Low fuel"},
        {"{\"MSG\":\"Low_fuel\"}", "Low fuel"},
        {"not json", "not json"},
    };
    private final Host host = new Host();

    @After
    public void destroy() {
        host.destroy();
    }

    @Test
    public void launchOpensThePageAndStartsTheService() throws Exception {
        host.launch();
        assertEquals("file:///android_asset/www/index.html",
                shadowOf((WebView) host.webView().getView()).getLastLoadedUrl());
        assertNotNull(host.service);
    }

    @Test
    public void launchStartsNoServiceWithoutNetworkOrWhileItRuns() {
        // With the network reported down before launch, no service start is recorded, so Host
        // leaves service null.
        Host.reportNetwork(false);
        host.launch();
        assertNull(host.service);

        Host.reportNetwork(true);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(RuntimeEnvironment.getApplication(), MqttService.class);
        ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE);
        // The shadow ActivityManager now lists MqttService as running, so this launch must not
        // start it again.
        shadowOf(manager).setServices(Collections.singletonList(running));
        host.launch();
        assertNull(host.service);
    }

    @Test
    public void alertTapShowsItsToastAndEmptiesTheAlerts() {
        for (String[] message : MESSAGES) {
            // extrasList is static and outlives launches, so the tap must empty it on every pass.
            MqttService.extrasList.add("old alert");
            host.launch("key", message[0]);
            assertEquals(message[1], ShadowToast.getTextOfLatestToast());
            assertEquals(0, MqttService.extrasList.size());

            MqttService.extrasList.add("old alert");
            // The reset makes sure the toast checked next comes from newIntent and not from the
            // launch.
            ShadowToast.reset();
            host.activity.newIntent(new Intent().putExtra("key", message[0]));
            assertEquals(message[1], ShadowToast.getTextOfLatestToast());
            assertEquals(0, MqttService.extrasList.size());
        }
    }
}
