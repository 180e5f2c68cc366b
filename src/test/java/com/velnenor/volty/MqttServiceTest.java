/*
 * Exercises MqttService against a live MQTT broker at MqttService.BROKER_URL: connecting and
 * disconnecting on network changes, reconnecting after a lost link, turning messages into
 * notification 100, and subscribing from intents and page calls. Each test launches the app, waits
 * for the broker link and opens its own publisher client; a test publishes with QoS 1, then polls
 * until the notification's newest line shows the text. Topic storage is checked by reading the
 * service's preferences file from disk, and some static fields of MqttService are read or replaced
 * by reflection, so their names must match the service.
 */
package com.velnenor.volty;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.zip.Deflater;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs against the broker on this machine (mosquitto on port 1890, reached as broker.example). */
@RunWith(RobolectricTestRunner.class)
public class MqttServiceTest {
    private final Host host = new Host();
    /**
     * A separate client, so messages reach the service through the broker just as they would from
     * any other sender.
     */
    private MqttClient publisher;

    @Before
    public void connect() throws Exception {
        host.launch();
        // Setup fails here if the link, with its subscriptions, is not up within the wait.
        assertTrue(host.network(true));
        // MemoryPersistence keeps the in-flight QoS state in memory, so the publisher writes no
        // files.
        publisher = new MqttClient(MqttService.BROKER_URL, MqttClient.generateClientId(), new MemoryPersistence());
        publisher.connect();
    }

    @After
    public void disconnect() throws Exception {
        host.destroy();
        publisher.disconnect();
        publisher.close();
    }

    private void publish(String topic, byte[] payload) throws Exception {
        // QoS 1 and not retained: a message published before the service subscribed is not kept
        // for it, so tests always subscribe first.
        publisher.publish(topic, payload, 1, false);
    }

    private void publish(String topic, String text) throws Exception {
        publish(topic, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Waits until notification 100 shows the alert as its latest line. */
    private static boolean arrived(String alert) throws InterruptedException {
        // Lines are newest first, so [0] is the latest message; the null check covers the time
        // before the first post.
        return Host.waitFor(() -> alert() != null
                && alert.equals(alert().extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[0].toString()));
    }

    private static Notification alert() {
        return Host.notification(100);
    }

    private static Field field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        // Reflection reaches private fields only after setAccessible(true).
        field.setAccessible(true);
        return field;
    }

    /** The service's preferences file as a new process reads it. */
    private static String storedTopics() throws Exception {
        // preferences is a static field, hence get(null); mFile is the private field, in the class
        // of that object, that holds its backing file.
        Object preferences = field(MqttService.class, "preferences").get(null);
        File file = (File) field(preferences.getClass(), "mFile").get(preferences);
        // Reading the bytes on disk rather than the object shows only what was written out, as a
        // new process would see it.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void networkUpConnectsAndSubscribesStoredTopicsNetworkDownDisconnects() throws Exception {
        // The service's client uses the same broker URL as the publisher.
        assertEquals(MqttService.BROKER_URL, MqttService.mqttClient.getServerURI());
        host.page("SUBSCRIBE", "[\"fleet/4\"]");
        // Network down must drop the link, and network waits until it has.
        assertTrue(host.network(false));

        assertTrue(host.network(true));
        publish("fleet/4", "after reconnect");
        // After the network comes back, the stored fleet/4 is subscribed again without a new
        // SUBSCRIBE, which this arrival proves.
        assertTrue(arrived("after reconnect"));

        // A new process holds no topics in memory and loads the stored ones.
        host.destroy();
        // Empties the static in-memory topic set, so a later arrival on fleet/4 can only come from
        // the stored topics.
        field(MqttService.class, "subscriptions").set(null, new HashSet<String>());
        host.launch();
        assertTrue(host.network(true));
        host.page("SUBSCRIBE", "[\"fleet/4b\"]");
        // A new topic is still written out after the stored ones were loaded.
        assertTrue(storedTopics().contains("fleet/4b"));
        publish("fleet/4", "after restart");
        assertTrue(arrived("after restart"));
    }

    @Test
    public void timerReconnectsAfterConnectionLostTaskRemovalDisconnects() throws Exception {
        // Kept so the test can check afterwards that the reconnect closed this client rather than
        // reusing it.
        MqttClient lost = MqttService.mqttClient;
        MqttClient takeover = new MqttClient(MqttService.BROKER_URL, MqttService.mqttClient.getClientId(),
                new MemoryPersistence());
        takeover.connect(); // the broker drops the service's link, which has the same client id
        // waitFor idles the main looper while the loss is noticed.
        assertTrue(Host.waitFor(() -> !Host.connected()));
        takeover.disconnect();
        takeover.close();
        // The timer reconnects off the main thread: this wait leaves the main looper idle.
        assertTrue(Host.waitFor(false, Host::connected));
        // The reconnect built a new client, so connecting the old one fails with
        // REASON_CODE_CLIENT_CLOSED.
        assertEquals(MqttException.REASON_CODE_CLIENT_CLOSED, assertThrows(MqttException.class, lost::connect).getReasonCode());

        // onTaskRemoved disconnects at once, so the check needs no wait; a null intent is
        // accepted.
        host.service.get().onTaskRemoved(null);
        assertFalse(Host.connected());
    }

    @Test
    public void messagesBecomeAlertNotification() throws Exception {
        host.page("SUBSCRIBE", "[\"fleet/5\"]");
        String door = "{\"MSG\":\"Door_opened\",\"REGNO\":\"AB_12\",\"TYPE\":\"DOOR_ALERT\"}";
        byte[] zipped = new byte[256];
        Deflater deflater = new Deflater();
        deflater.setInput(door.getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        // 256 bytes leave room for this short JSON once deflated, and deflate returns how many
        // bytes it wrote; the payload uses Deflater's default zlib format, and the expected line
        // shows that the service inflates it.
        int length = deflater.deflate(zipped);
        publish("fleet/5", Arrays.copyOf(zipped, length));
        // Trace: TYPE DOOR_ALERT and MSG Door_opened give the line "DOOR ALERT Door opened", and
        // REGNO AB_12 gives the title "AB 12".
        assertTrue(arrived("DOOR ALERT Door opened"));
        assertAlert("AB 12", new String[] {"DOOR ALERT Door opened"}, "1 message(s) arrived", R.mipmap.dooralert1);
        // The tap intent carries the inflated JSON text, not the compressed bytes.
        assertEquals(door, shadowOf(alert().contentIntent).getSavedIntent().getStringExtra("key"));

        publish("fleet/5", "{\"MSG\":\"Engine_idle\",\"TYPE\":\"IDLING_ALERT\"}");
        assertTrue(arrived("Engine idle"));
        // Without REGNO the title falls back to TYPE, the line is the MSG alone, and the older
        // line moves down.
        assertAlert("IDLING ALERT", new String[] {"Engine idle", "DOOR ALERT Door opened"}, "2 message(s) arrived",
                R.mipmap.idleicon1);

        publish("fleet/5", "plain text");
        assertTrue(arrived("plain text"));
        // Text that is not JSON gets the generic title and the unknown-alert icon; only the two
        // newest lines are shown, and the summary counts the rest: 3 messages minus 2 lines gives
        // "+1 more arrived".
        assertAlert("Mqtt Notification", new String[] {"plain text", "Engine idle"}, "+1 more arrived",
                R.mipmap.unkownalert1);
        Intent tap = shadowOf(alert().contentIntent).getSavedIntent();
        assertEquals("plain text", tap.getStringExtra("key"));
        // The tap opens MainActivity with the latest message as the key extra.
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }

    /**
     * The large icon is compared pixel by pixel, using sameAs, against the resource decoded from
     * the same application resources.
     */
    private static void assertAlert(String title, String[] lines, String summary, int icon) {
        Notification alert = alert();
        assertEquals(title, alert.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        CharSequence[] shown = alert.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertArrayEquals(lines, Arrays.stream(shown).map(CharSequence::toString).toArray());
        assertEquals(summary, alert.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        Bitmap expected = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), icon);
        Bitmap large = ((BitmapDrawable) alert.getLargeIcon().loadDrawable(RuntimeEnvironment.getApplication())).getBitmap();
        assertTrue(expected.sameAs(large));
    }

    @Test
    public void startIntentWithSubscribeSubscribesTheTopic() throws Exception {
        // The activity passes the SUBSCRIBE extra on to a service start, which Robolectric only
        // records until startServices runs it.
        host.activity.newIntent(new Intent().putExtra("SUBSCRIBE", "fleet/3"));
        host.startServices();
        publish("fleet/3", "by intent");
        assertTrue(arrived("by intent"));

        // At a cold launch the topic arrives before the broker link is up.
        host.destroy();
        // The network is brought up only after the launch, so the subscribe must be carried out
        // once the link exists.
        host.launch("SUBSCRIBE", "fleet/3b");
        assertTrue(host.network(true));
        publish("fleet/3b", "at launch");
        assertTrue(arrived("at launch"));
    }

    @Test
    public void pageSubscribesAndUnsubscribesAll() throws Exception {
        // The page call answers with a plain string and writes the topic to the preferences file.
        assertEquals("subscribe success", host.page("SUBSCRIBE", "[\"fleet/6\"]").result().getStrMessage());
        assertTrue(storedTopics().contains("fleet/6"));
        publish("fleet/6", "subscribed");
        assertTrue(arrived("subscribed"));

        assertEquals("unsubscribe success", host.page("UNSUBSCRIBE_ALL", "[]").result().getStrMessage());
        // UNSUBSCRIBE_ALL removes the stored TOPICS entry, not only the live subscriptions.
        assertFalse(storedTopics().contains("TOPICS"));
        host.page("SUBSCRIBE", "[\"fleet/7\"]");
        publish("fleet/6", "unsubscribed");
        // The marker is published after the fleet/6 message, so by the time it arrives, the other
        // message has had its chance to arrive before extrasList is checked.
        publish("fleet/7", "marker");
        assertTrue(arrived("marker"));
        assertFalse(MqttService.extrasList.contains("unsubscribed"));
    }

    @Test
    public void unsubscribeStopsOneTopic() throws Exception {
        host.page("SUBSCRIBE", "[\"fleet/13a\"]");
        host.page("SUBSCRIBE", "[\"fleet/13b\"]");
        // The static unsubscribe drops the topic both from storage and from the broker link, while
        // the other topic keeps arriving.
        MqttService.unsubscribe("fleet/13a");
        assertFalse(storedTopics().contains("fleet/13a"));
        publish("fleet/13a", "stopped");
        publish("fleet/13b", "still arrives");
        assertTrue(arrived("still arrives"));
        assertFalse(MqttService.extrasList.contains("stopped"));
    }
}
