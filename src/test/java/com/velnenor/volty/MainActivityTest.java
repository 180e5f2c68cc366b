package com.velnenor.volty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String[][] MESSAGES = {
        {"{\"MSG\":\"Low_fuel\",\"REGNO\":\"AB_12\",\"TYPE\":\"Door_Alert\"}", "AB 12 Door Alert Low fuel"},
        {"{\"MSG\":\"Low_fuel\"}", "Low fuel"},
        {"not json", "not json"},
    };

    private static ActivityController<MainActivity> launch(String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    @Test
    public void launchOpensThePageAndStartsTheService() throws Exception {
        ActivityController<MainActivity> activity = launch();
        Host host = new Host();
        host.activity = activity;
        assertEquals("file:///android_asset/www/index.html",
                shadowOf((WebView) host.webView().getView()).getLastLoadedUrl());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MqttService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void launchWithoutNetworkStartsNoService() {
        Host.reportNetwork(false);
        launch();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void alertTapShowsItsToastAndEmptiesTheAlerts() {
        for (String[] message : MESSAGES) {
            MqttService.extrasList.add("old alert");
            ActivityController<MainActivity> activity = launch("key", message[0]);
            assertEquals(message[1], ShadowToast.getTextOfLatestToast());
            assertEquals(0, MqttService.extrasList.size());

            MqttService.extrasList.add("old alert");
            ShadowToast.reset();
            activity.newIntent(new Intent().putExtra("key", message[0]));
            assertEquals(message[1], ShadowToast.getTextOfLatestToast());
            assertEquals(0, MqttService.extrasList.size());
        }
    }
}
