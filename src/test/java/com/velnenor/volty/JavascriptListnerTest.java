/*
 * Tests the plugin's page actions through Host.page. CHECK_UPDATE posts to a local HTTP server
 * whose answers come from the versions map, SAVE_REMINDER controls whether the next launch's check
 * runs, IS_INTERNET_AVAILABLE probes the host set in the preferences, and an unknown action is
 * rejected. Every test starts with a fresh server and an activity relaunched after a zero-day
 * reminder, so that update checks are allowed.
 */
package com.velnenor.volty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.VersionServer;

/** Page calls through the activity's PluginManager; CHECK_UPDATE posts to the stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class JavascriptListnerTest {
    private static final String PACKAGE = "com.velnenor.volty";
    private final Host host = new Host();
    /**
     * The server reads this map on every request, so a test changes the answer by putting a new
     * version, with no restart.
     */
    private final Map<String, String> versions = new HashMap<>();
    private VersionServer versionServer;
    private String checkUpdate;

    /** Launches with update checks allowed: a reminder of zero days, then a new launch. */
    @Before
    public void launch() throws Exception {
        // Port 0 lets the system pick a free port, which port() then reads back.
        versionServer = new VersionServer(0, versions);
        // CHECK_UPDATE takes the URL it posts to as its first argument.
        checkUpdate = "[\"http://127.0.0.1:" + versionServer.port() + "/\"]";
        host.launch();
        host.page("SAVE_REMINDER", "[\"0\"]");
        // The reminder saved during the first launch applies from the next launch on, so the
        // checks in the tests run under this relaunch.
        host.launch();
    }

    @After
    public void stop() {
        host.destroy();
        versionServer.stop();
    }

    @Test
    public void checkUpdateComparesTheStoreVersion() throws Exception {
        versions.put(PACKAGE, "1.0.1");
        Host.Call newer = host.page("CHECK_UPDATE", checkUpdate);
        assertTrue(newer.ok());
        JSONObject answer = new JSONObject(newer.result().getMessage());
        assertEquals("1.0.1", answer.getString("PLAYSTORE_APP_VERSION"));
        // The app reports itself as 1.0.0, so a store version of 1.0.1 is newer.
        assertEquals("1.0.0", answer.getString("CURENT_APP_VERSION"));
        assertTrue(answer.getBoolean("UPDATE_REQUIRED"));
        assertEquals(PACKAGE, answer.getString("CURENT_APP_PACKAGE"));
        // The request body the app sent names its own package.
        assertEquals(PACKAGE, new JSONObject(versionServer.requests.get(0)).getString("packageName"));
        // The digit at index 2 is the same: no mandatory update.
        assertNull(Host.notification(10));
        // The activity stays open; in higherDigitAtIndexTwoMakesTheUpdateMandatory it finishes
        // instead.
        assertFalse(host.activity.get().isFinishing());

        versions.put(PACKAGE, "1.0.0");
        Host.Call same = host.page("CHECK_UPDATE", checkUpdate);
        assertFalse(same.ok());
        // An equal version gives an error result whose message is still the JSON answer, with
        // UPDATE_REQUIRED false.
        assertFalse(new JSONObject(same.result().getMessage()).getBoolean("UPDATE_REQUIRED"));
        versions.put(PACKAGE, "0.10.1");
        // An older store version is an error result as well.
        assertFalse(host.page("CHECK_UPDATE", checkUpdate).ok());

        Host.Call noUrl = host.page("CHECK_UPDATE", "[]");
        assertFalse(noUrl.ok());
        // Without a URL the error carries the plain string FALSE rather than an answer object.
        assertEquals("FALSE", noUrl.result().getStrMessage());
    }

    @Test
    public void higherDigitAtIndexTwoMakesTheUpdateMandatory() throws Exception {
        versions.put(PACKAGE, "1.1.0");
        // Trace: index 2 of "1.1.0" is '1' and index 2 of "1.0.0" is '0'; the higher digit makes
        // the update mandatory.
        host.page("CHECK_UPDATE", checkUpdate);
        assertEquals("Update Required", Host.notification(10).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The store page opens through an ACTION_VIEW activity start, and MainActivity then
        // finishes itself.
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + PACKAGE, store.getDataString());
        assertTrue(host.activity.get().isFinishing());
    }

    @Test
    public void reminderSkipsTheNextLaunchsCheck() throws Exception {
        // A reminder that is not a number is rejected with FALSE.
        assertEquals("FALSE", host.page("SAVE_REMINDER", "[\"x\"]").result().getStrMessage());

        host.page("SAVE_REMINDER", "[\"7\"]");
        host.launch();
        host.page("CHECK_UPDATE", checkUpdate);
        // The seven-day reminder saved before this launch skipped the check, so the server saw no
        // request.
        assertEquals(0, versionServer.requests.size());
    }

    @Test
    public void internetCheckAndUnknownAction() throws Exception {
        // Points the connectivity probe at loopback; the probe succeeds only while something
        // accepts connections on port 53 there.
        host.webView().getPreferences().set("InternetCheckHost", "127.0.0.1");
        try (ServerSocket dns = new ServerSocket(53, 1, InetAddress.getByName("127.0.0.1"))) {
            Host.Call internet = host.page("IS_INTERNET_AVAILABLE", "[]");
            assertTrue(internet.ok());
            assertEquals("Internet Available", internet.result().getStrMessage());
        }
        // The try block has closed the socket, so the same probe now fails.
        Host.Call offline = host.page("IS_INTERNET_AVAILABLE", "[]");
        assertFalse(offline.ok());
        assertEquals("FALSE", offline.result().getStrMessage());

        Host.Call unknown = host.page("UPDATE", "[]");
        // An unknown action both returns false from execute and sends an error result; the
        // expected message has two spaces, exactly as the test spells it.
        assertFalse(unknown.returned);
        assertFalse(unknown.ok());
        assertEquals("update app  error", unknown.result().getStrMessage());
    }
}
