/*
 * A sticky foreground Android service that keeps one Paho MQTT client connected to a fixed broker,
 * keeps a set of subscribed topics saved in shared preferences, and turns each arriving message
 * into a stacked notification. Reconnection is driven from two places. A Timer checks connectivity
 * every ten seconds and, when online, uses the serial AsyncTask executor to reconnect and
 * resubscribe as the static wasConnected and subscribedAll flags require. A connectivity broadcast
 * receiver connects or disconnects when the network changes. The static subscribe and unsubscribe
 * methods act only while the shared client is connected, and onStartCommand runs init before
 * handling topic extras so that preferences and the client id exist. Payloads are inflated when
 * they are zlib data, read as JSON with TYPE, MSG and optional REGNO fields, and otherwise shown
 * as raw text.
 */
package com.velnenor.volty;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

/**
 * The service is also the MqttCallback of every client it creates, so connectionLost and
 * messageArrived are called on the client's callback thread rather than the main thread.
 */
public class MqttService extends Service implements MqttCallback {

    /**
     * Static and volatile because the static subscription methods, the timer's executor task and
     * the broadcast receiver all read this one client, and connect and disconnect replace it. It
     * is null before the first connect and after each disconnect.
     */
    public static volatile MqttClient mqttClient;
    public static final String BROKER_URL = "tcp://broker.example:1890";
    private static final String MQTT_USER = "YOUR_MQTT_USER", MQTT_PSWD = "YOUR_MQTT_PASSWORD",
                                MqttId = "TRACKER";

    /**
     * Every subscribe in this class uses QoS 2.
     */
    private static final int QOS = 2;
    /**
     * Generated once per service instance in init and reused on every reconnect, so the broker
     * sees the same client id for the whole life of this instance.
     */
    private String clientId;

    /**
     * Set at the end of onCreate; showToast does nothing while it is null.
     */
    private static Context context;
    private static final String TAG = "MQTTService";

    /**
     * Holds every alert text shown since the process started. notify appends to it, lists only its
     * last two entries and uses its size as the notification count; nothing here ever shrinks it.
     */
    public static List<String> extrasList = new ArrayList<>();

    /**
     * When wasConnected is false, the timer task calls connect; when subscribedAll is false, it
     * calls subscribeAll. hasWifi and hasMobile keep the last network state the receiver saw, so
     * it can set hasChanged when that state differs.
     */
    private static boolean hasWifi = false, hasMobile = false, wasConnected = true, subscribedAll = true, hasChanged = false;

    private ConnectivityManager connectivityManager;
    private TimerTask doAsynchronousTask;
    private Timer timer;

    private static String CHANNEL_ID = "velnenor_service";
    private static String channelName = "Tracker Service";
    private NotificationChannel mChannel;

    private static final String SHARED_PREFERENCE_NAME = "VELNENOR";
    private static final String TOPICS_PREFERENCE = "TOPICS";
    /**
     * Loaded lazily in init; the static methods skip saving while it is still null.
     */
    private static SharedPreferences preferences;

    BroadcastReceiver mqttBroadcast;

    private TextToSpeech speaker;
    /**
     * Topics to subscribe again after every connect. It is the only source for subscribeAll and is
     * saved under TOPICS_PREFERENCE; init reloads it from preferences only when it is empty.
     */
    private static Set<String> subscriptions = new HashSet<>();

    /**
     * Always false here, so showToast never posts anything and the TOASTS calls serve only as
     * trace points.
     */
    private static final boolean displayToasts = false;
    private NotificationCompat.Builder mBuilder;

    /**
     * Created once per process in onStartCommand as a reference-counted partial wake lock.
     */
    private static volatile PowerManager.WakeLock lockStatic = null;

    /**
     * One MiB cap on inflated output, so a small compressed payload cannot expand without limit
     * inside decompress.
     */
    private static final int MAX_INFLATED_SIZE = 1024 * 1024;




    /**
     * Subscribes on the live client, adds the topic to the set, then saves the whole set with a
     * blocking commit so it survives a restart. While disconnected, nothing is subscribed or
     * saved, and any exception is only logged.
     */
    public static void subscribe(String topic){



        Log.i(TAG, "Subscribe");
        try {
            if (mqttClient.isConnected()) {

                // A working connection tells the timer task it need not reconnect.
                wasConnected = true;
                mqttClient.subscribe(topic, QOS);
                if (!subscriptions.contains(topic))
                    subscriptions.add(topic);

                showToast(TOASTS.SUBSCRIPTIONS_SIZE, subscriptions.size());

                if(preferences!=null) {
                    SharedPreferences.Editor editor = preferences.edit();
                    // The live set object is stored; commit writes synchronously before returning.
                    editor.putStringSet(TOPICS_PREFERENCE, subscriptions);
                    editor.commit();
                }


            } else {
                Log.i(TAG, "MqttClient not connected");
            }
        }catch(Exception e){
            Log.i(TAG,e.getMessage());
        }

    }

    /**
     * Subscribes every stored topic again on the current client, which is needed because connect
     * uses a clean session and the broker forgets earlier subscriptions. subscribedAll becomes
     * true only when the set is non-empty, so with no topics the timer calls this again on every
     * online tick.
     */
    public static void subscribeAll(){

        Log.i(TAG, "SubscribeAll");
        showToast(TOASTS.SUBSCRIBEALL, -1);

        try {
            if (mqttClient.isConnected()) {
                wasConnected = true;

                // If one subscribe throws, the loop stops and subscribedAll stays false, so the
                // next timer tick retries every topic.
                for(String item: subscriptions){
                    mqttClient.subscribe(item, QOS);
                }

            if(subscriptions.size()!=0)
                subscribedAll = true;

            showToast(TOASTS.SUBSCRIPTIONS_SIZE, subscriptions.size());


            } else {
                Log.i(TAG, "MqttClient not connected");
            }
        }catch(Exception e){
            Log.i(TAG,e.getMessage());
        }

    }



    /**
     * Mirror of subscribe: removes the topic at the broker and from the set, then saves the
     * smaller set. While disconnected it only logs.
     */
    public static void unsubscribe(String topic){


        Log.i(TAG, "Unsubscribe");
        showToast(TOASTS.UNSUBSCRIBE, -1);
        try {

            if (mqttClient.isConnected()) {
                wasConnected=true;
                mqttClient.unsubscribe(topic);
                if(subscriptions.contains(topic))
                    subscriptions.remove(topic);
                if(preferences!=null)
                    preferences.edit().putStringSet(TOPICS_PREFERENCE, subscriptions).commit();

                showToast(TOASTS.UNSUBSCRIPTIONS_SIZE, subscriptions.size());

            } else {
                Log.i(TAG, "MqttClient not connected");
            }
        }catch(Exception e){
            Log.i(TAG,e.getMessage());
        }
    }

    /**
     * Unsubscribes each stored topic, then empties both the preferences and the in-memory set, so
     * later connects have nothing to subscribe again.
     */
    public static void unsubscribeAll(){
        Log.i(TAG, "UnsubscribeAll");
        showToast(TOASTS.UNSUBSCRIBEALL, -1);

        try {

            if (mqttClient.isConnected()) {
                wasConnected=true;
                for(String item: subscriptions){
                    mqttClient.unsubscribe(item);
                }

                // The count shown is taken before the set is cleared.
                showToast(TOASTS.UNSUBSCRIPTIONS_SIZE, subscriptions.size());
                // editor.clear removes every key in this preferences file, not only the topic set.
                clearPreferences();
                subscriptions.clear();
            } else {
                Log.i(TAG, "MqttClient not connected");
            }
        }catch(Exception e){
            Log.i(TAG,e.getMessage());
        }
    }

    private static void clearPreferences(){
        Log.i(TAG, "Clear preferences");
        if(preferences!=null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.clear();
            editor.commit();
        }
    }

    /**
     * Registers the connectivity receiver once, starts the reconnect timer and prepares text to
     * speech; context is assigned last, so toasts can only appear after this point.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        Log.i(TAG, "On Create");

        if(mqttBroadcast==null) {
            mqttBroadcast = new MQTTBroadcastReceiver();

            registerReceiver(mqttBroadcast,
                    new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

            connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        }

        // The broadcast receiver's AsyncTask runs on this executor too, so connects never overlap
        // and none blocks the main thread.
        final Executor executor = AsyncTask.SERIAL_EXECUTOR;
        // Runs on the Timer thread. Only the connectivity check happens here; the network work is
        // handed to the executor.
        doAsynchronousTask = new TimerTask() {

            @Override
            public void run() {
                boolean online = isOnline();

                if (online) {

                    executor.execute(new Runnable() {
                        public void run() {

                            // Example: after connectionLost both flags are false, so the next
                            // online tick calls connect, which calls subscribeAll itself; the
                            // second check then finds subscribedAll true as long as topics exist.
                            if (!wasConnected)
                                connect();

                            if(!subscribedAll)
                                subscribeAll();

                        }
                    });

                }else{
                    // Marking both flags while offline makes the first online tick reconnect and
                    // subscribe again.
                    wasConnected = false;
                    subscribedAll = false;
                }
            }
        };
        timer = new Timer();
        // First run after 1000 ms, then every 10000 ms.
        timer.schedule(doAsynchronousTask, 1000, 10000);


        try {
            // Once the engine is ready, US English is tried first; if that throws, the device
            // default language is tried, and a second failure is ignored.
            speaker = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {

                @Override
                public void onInit(int status) {
                    if (status != TextToSpeech.ERROR) {

                        try {
                            speaker.setLanguage(Locale.US);
                        }catch(Exception e){
                            try{
                                speaker.setLanguage(Locale.getDefault());
                            }catch(Exception ee){

                            }
                        }

                    }

                }

            });
        }catch(Exception e){
            Log.i(TAG,e.getMessage());
        }

        // Static reference that showToast uses.
        context = this;

        showToast(TOASTS.ONCREATE, -1);
    }

    /**
     * On Android O and later, puts the service in the foreground, then runs init and handles an
     * optional SUBSCRIBE extra. START_STICKY asks the system to restart the service if it is
     * killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.i(TAG, "On Start");
        showToast(TOASTS.ONSTART, -1);



        // Tapping the foreground notification opens MainActivity.
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Uses the same channel id that notify creates again for each message.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channelName,
                    NotificationManager.IMPORTANCE_DEFAULT);

            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);

            Notification notification = new Notification.Builder(this, CHANNEL_ID)
                    .setContentTitle(getText(R.string.activity_name))
                    .setContentText("Accuracy Matters")
                    .setColor(Color.parseColor("#fb9804"))
                    .setSmallIcon(R.mipmap.ic_stat_transparent)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .build();

            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // The foreground notification uses id 1 and messages use id 100, so alerts never
            // replace the foreground notification.
            startForeground(1, notification);
        }


        // Must run before the extras are handled, since subscribe saves through preferences and
        // connect uses clientId.
        init();

        if(lockStatic==null){
            lockStatic = ((PowerManager) getSystemService(POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MQTTSimplytrack:Lock");
            lockStatic.setReferenceCounted(true);
        }


        try {
            // When the system restarts a sticky service, intent can be null; the resulting
            // exception is swallowed by the empty catch.
            Bundle extras = intent.getExtras();

           if (extras!=null && extras.containsKey("SUBSCRIBE")) {
                // Kept in the set when not connected, so that the next connect subscribes it.
                subscriptions.add(extras.getString("SUBSCRIBE"));
                subscribe(extras.getString("SUBSCRIBE"));
            }
        } catch (Exception e) {}

        return START_STICKY;
    }

    /**
     * Lazy setup that is safe to repeat: later start commands reuse the same preferences, topic
     * set and client id.
     */
    private void init(){

        Log.i(TAG, "init");
        showToast(TOASTS.INIT, -1);

        if(preferences==null) {
            preferences = getSharedPreferences(SHARED_PREFERENCE_NAME, MODE_PRIVATE);
        }

        // Loads only when the set is empty, so topics already added in memory are kept. A copy is
        // made because the set returned by getStringSet must not be modified.
        if(subscriptions.size()==0)
            subscriptions = new HashSet<>(preferences.getStringSet(TOPICS_PREFERENCE, new HashSet<String>()));

        if(clientId==null)
            clientId = generateRandomChars(15);

    }


    /**
     * Builds a string of length characters, each picked uniformly from 36 lowercase letters and
     * digits; for 15 that gives 36^15 possible ids, and length 0 gives an empty string.
     */
    public String generateRandomChars( int length) {
            StringBuilder sb = new StringBuilder();
            String candidateChars ="abcdefghijklmnopqrstuvwxyz1234567890";
            Random random = new Random();
            for (int i = 0; i < length; i++) {
                sb.append(candidateChars.charAt(random.nextInt(candidateChars.length())));
            }

            return sb.toString();
    }

    /**
     * Checks only the active network, and a network still connecting counts as online, so a tick
     * during the handshake may already try to connect.
     */
    public boolean isOnline() {
        Log.i(TAG, "Is Online checking");

        if(connectivityManager==null)
            connectivityManager = (ConnectivityManager)  getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            Log.i(TAG, "Is Online true");
            return true;
        }
        Log.i(TAG, "Is Online false");
        return false;
    }


    /**
     * Always starts from a new client: any old one is first disconnected and closed, which also
     * resets both flags. wasConnected becomes true again only inside subscribeAll. Failures are
     * only logged, so the flags stay false and the timer retries on its next online tick.
     */
    private void connect(){

        Log.i(TAG, "connect");
        showToast(TOASTS.CONNECT, -1);

        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(MQTT_USER);
        options.setPassword(MQTT_PSWD.toCharArray());
        options.setCleanSession(true);
        // Keep-alive interval of 30 seconds.
        options.setKeepAliveInterval(30);

        try {
            if(mqttClient!=null)
                disconnect();
             // MemoryPersistence keeps in-flight message state in memory only, so it is lost if
             // the process dies.
             mqttClient = new MqttClient(BROKER_URL, clientId,  new MemoryPersistence());

             mqttClient.connect(options);
            // The callback is registered only after connect returns; from then on, messages and
            // connection loss reach this service.
            mqttClient.setCallback(this);



            Log.i(TAG, "MqttClient connected");
            subscribeAll();
        }
        catch(MqttSecurityException e)
        {
            Log.i(TAG, "d-"+e.getMessage());
            e.printStackTrace();

        }
        catch(MqttException e)
        {
            // The reason codes only choose the log prefix; every branch ends the same way, with no
            // retry of its own.
            switch(e.getReasonCode())
            {
                case MqttException.REASON_CODE_BROKER_UNAVAILABLE:
                case MqttException.REASON_CODE_CLIENT_TIMEOUT:
                case MqttException.REASON_CODE_CONNECTION_LOST:
                case MqttException.REASON_CODE_SERVER_CONNECT_ERROR:
                    Log.i(TAG, "c-"+e.getMessage());
                    e.printStackTrace();
                    break;
                case MqttException.REASON_CODE_FAILED_AUTHENTICATION:
                    Log.i(TAG, "b-"+e.getMessage());
                    break;
                default:
                    Log.i(TAG, "a-"+e.getMessage());
            }
        }

    }


    /**
     * Only resets the flags; reconnecting is left to the timer, which acts within ten seconds once
     * the device is online.
     */
    @Override
    public void connectionLost(Throwable e) {
        Log.i(TAG, "connectionLost"+e);
        showToast(TOASTS.CONNECTION_LOST, -1);
        wasConnected = false;
        subscribedAll =  false;

    }


    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }


    /**
     * Tries to inflate the payload first and falls back to the raw bytes when it is not valid
     * compressed data or is over the size cap. Both paths decode the bytes with the platform
     * default charset.
     */
    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {


            Log.i(TAG, "Message arrived from topic" + topic + " " + new String(message.getPayload()));

            String text = null;

            try {
                byte[] unziped = decompress(message.getPayload());
                text = new String(unziped);
            }catch(Exception e){
                text = new String(message.getPayload());
            }

            notify("Mqtt Notification",text);




    }






    /**
     * Inflates in 1 KiB chunks until the stream ends. If a call produces nothing while the
     * inflater needs more input or a dictionary, it throws instead of looping forever. Example:
     * output of 2 MiB fails on the 1025th full chunk, when total first exceeds 1048576.
     */
    public byte[] decompress(byte[] data) throws IOException, DataFormatException {
        Inflater inflater = new Inflater();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(data.length);
        try {
            inflater.setInput(data);
            byte[] buffer = new byte[1024];
            int total = 0;
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new DataFormatException("Incomplete compressed data");
                }
                total += count;
                if (total > MAX_INFLATED_SIZE) {
                    throw new DataFormatException("Decompressed data too large");
                }
                outputStream.write(buffer, 0, count);
            }
        } finally {
            // end releases the inflater's native memory even when an exception is thrown.
            inflater.end();
            outputStream.close();
        }
        return outputStream.toByteArray();
    }


    /**
     * TYPE and MSG are required, with underscores turned into spaces. With REGNO, the title is
     * REGNO and the line is "TYPE MSG"; without it, the title is TYPE. Example:
     * {"TYPE":"SOS_ALERT","MSG":"Help","REGNO":"AB_12"} gives title "AB 12", the line "SOS ALERT
     * Help" and the SOS icon. If MSG is missing, type keeps its parsed value, so the icon still
     * follows it.
     */
    public void notify(String title,String payload){



        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            String description = getString(R.string.activity_name);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channelName, importance);
            channel.setDescription(description);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }


        // An empty type selects the generic alert icon.
        String type = "";
        String alertMsg = "";


        try{

            JSONObject jsonObject = new JSONObject(payload);
            type = jsonObject.getString("TYPE").replaceAll("_"," ");
            alertMsg = jsonObject.getString("MSG").replaceAll("_"," ");


            try{
                title = jsonObject.getString("REGNO").replaceAll("_"," ");
                alertMsg = type+" "+alertMsg;
            }catch(Exception e){
                title = type;
            }

        }catch(Exception e){
            Log.i(TAG,e.getMessage());
            alertMsg = payload;
        }


        Intent resultIntent = new Intent(this, MainActivity.class);
        // The full raw payload goes to MainActivity, and FLAG_UPDATE_CURRENT replaces the extras
        // of the existing pending intent, so the activity always receives the latest message.
        resultIntent.putExtra("key", payload);
        resultIntent.putExtra("MSG", "MSG");
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        // Example: after five messages the summary reads "+3 more arrived" and the inbox lists
        // messages five and four, newest first.
        extrasList.add(alertMsg);
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        if (extrasList.size() > 2) {
            inboxStyle.setSummaryText("+" + (extrasList.size() - 2) + " more arrived");
        } else {
            inboxStyle.setSummaryText(extrasList.size() + " message(s) arrived");
        }
        inboxStyle.setBigContentTitle(title);
        for (int i = extrasList.size() - 1, count = 0; i >= 0; i--) {
            count++;
            inboxStyle.addLine(extrasList.get(i));
            if (count == 2) break;   // only the 2 latest messages.
        }

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


        int icon_id = getIconBasedOnType(type);

        // This local builder hides the mBuilder field.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID).setContentTitle(title);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            mBuilder.setColor(Color.parseColor("#fb9804")).setSmallIcon(R.mipmap.ic_stat_transparent);
        else
            mBuilder.setSmallIcon(R.mipmap.icon);

        Bitmap icon = BitmapFactory.decodeResource(getResources(), icon_id);
        mBuilder.setContentText("Notifications received")
                .setSound(alarmSound)
                .setPriority(Notification.PRIORITY_MAX)
                .setNumber(extrasList.size())
                .setContentIntent(resultPendingIntent)
                .setAutoCancel(true)
                .setStyle(inboxStyle)
                .setLargeIcon(icon);


        // The fixed id 100 makes each message update the same notification instead of adding a new
        // one.
        notificationManager.notify(100, mBuilder.build());

    }

    /**
     * Maps the space-separated TYPE to an icon; unknown or empty types get the generic alert icon,
     * and some pairs of types share one icon.
     */
    private int getIconBasedOnType(String type) {
        int icon = R.mipmap.unkownalert1;
        switch (type) {
            case "DOOR ALERT":
                icon = R.mipmap.dooralert1;
                break;
            case "IDLING ALERT":
                icon = R.mipmap.idleicon1;
                break;
            case "SOS ALERT":
                icon = R.mipmap.msgsosicon1;
                break;
            case "SOS BUTTON DISCONNECTED ALERT":
                icon = R.mipmap.msgsosicondissconnect1;
                break;
            case "AC ON ALERT":
            case "OVERSPEED ALERT":
                icon = R.mipmap.acicon1;
                break;
            case "GEOFENCE ALERT":
                icon =  R.mipmap.geofence1;
                break;
            case "DRIVING BEHAVIOR ALERT":
            case "BATTERY DISCONNECTED ALERT":
                icon =  R.mipmap.rashdrive1;
                break;
            case "ROUTE ALERT":
                icon = R.mipmap.dircetionicon1;
                break;
            case "VEHICLE MOVEMENT ALERT":
                icon = R.mipmap.moving1;
                break;
            case "ENTERED BORDER":
                icon = R.mipmap.geofenceenter1;
                break;
            case "EXITED BORDER":
                icon = R.mipmap.geofneceouter1;
                break;
            case "OVER-DISTANCE ALERT":
                icon = R.mipmap.distancealert1;
                break;

        }
        return icon;
    }

    /**
     * Closes and drops the client and clears both flags, so while the timer still runs it
     * reconnects on the next online tick. Errors from disconnect are ignored so that close still
     * runs.
     */
    private void disconnect() {

        Log.i(TAG, "Disconnect");
        showToast(TOASTS.DISCONNECT, -1);
        try {

            if(mqttClient!=null) {

                try{mqttClient.disconnect();}catch(Exception e){}
                mqttClient.close();
                mqttClient = null;
            }
            wasConnected = false;
            subscribedAll=false;

        }catch(Exception e){
            Log.i(TAG,e.getMessage());
        }
    }





    /**
     * The service cannot be bound; it is only started.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }


    /**
     * Disconnects when the user removes the task, but the service and its timer keep running, so
     * the client is rebuilt on the next online tick.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.i(TAG, "On TaskRemoved");
        showToast(TOASTS.ONTASKREMOVED, -1);
        super.onTaskRemoved(rootIntent);
        try {
            disconnect();
        }catch(Exception e){
            Log.i(TAG,e.getMessage());
        }
    }


    /**
     * Unregisters the receiver, closes the client, then cancels the timer and shuts down speech;
     * each of the last steps has its own catch, so one failure does not skip the rest.
     */
    @Override
    public void onDestroy() {
        Log.i(TAG, "On Destroy");

        showToast(TOASTS.ONDESTROY, -1);
        super.onDestroy();
        unregisterReceiver(mqttBroadcast);
        disconnect();
        try{this.doAsynchronousTask.cancel();}catch(Exception e){}
        try{timer.cancel();}catch(Exception e){}
        try{speaker.shutdown();}catch(Exception e){}
    }




    /**
     * Handles connectivity broadcasts. goAsync keeps the broadcast pending while the work runs on
     * the serial AsyncTask executor, which it shares with the timer's task.
     */
    class MQTTBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            final PendingResult pendingResult = goAsync();

            AsyncTask<String, Integer, String> asyncTask = new AsyncTask<String, Integer, String>() {

                @Override
                protected String doInBackground(String... params) {
                    Log.i(TAG, "MqttBroadcastRecceiver");
                    showToast(TOASTS.MQTTBROADCAST, -1);

                    try {
                        NetworkInfo[] netInfo = connectivityManager.getAllNetworkInfo();
                        for (int i = 0; i < netInfo.length; i++) {
                            // Compares each network's connected state with the stored one and sets
                            // hasChanged on any difference. On this path hasChanged is only ever
                            // set to true, so after one change, later broadcasts also connect
                            // whenever the client is down.
                            if (netInfo[i].getTypeName().equalsIgnoreCase("MOBILE")) {
                                if (netInfo[i].isConnected() != hasMobile) {
                                    hasChanged = true;
                                    hasMobile = netInfo[i].isConnected();
                                }
                                Log.i(TAG, netInfo[i].getTypeName() + " is " + netInfo[i].isConnected());
                            } else if (netInfo[i].getTypeName().equalsIgnoreCase("WIFI")) {
                                if (netInfo[i].isConnected() != hasWifi) {
                                    hasChanged = true;
                                    hasWifi = netInfo[i].isConnected();
                                }
                                Log.i(TAG, netInfo[i].getTypeName() + " is " + netInfo[i].isConnected());
                            }
                        }
                    }catch(Exception e){
                        // Fallback when getAllNetworkInfo fails: it looks only at the active
                        // network and marks a change whenever one exists.
                        try {

                            ConnectivityManager cm =
                                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                            if (activeNetwork != null) {
                                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                                    hasChanged = true;
                                    hasWifi = activeNetwork.isConnected();
                                } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                                    hasChanged = true;
                                    hasMobile = activeNetwork.isConnected();
                                }
                            }else{
                                hasChanged = false;
                                hasWifi = false;
                                hasMobile = false;
                            }

                        }catch(Exception ee){}
                    }

                    boolean hasConn = false;
                    if ((hasMobile || hasWifi)) {
                        hasConn = true;
                    }

                    Log.i(TAG, "hasConn: " + hasConn + " hasChange: " + hasChanged+" - "+(mqttClient == null || !mqttClient.isConnected()));
                    // Connects only when some network is up, a change was seen and the client is
                    // missing or down. Losing every network while the client is connected
                    // disconnects it instead.
                    if (hasConn &&  hasChanged && (mqttClient == null || !mqttClient.isConnected())) {
                        try {
                            connect();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (!hasConn && mqttClient != null && mqttClient.isConnected()) {
                        wasConnected = false;
                        subscribedAll = false;
                        disconnect();
                    }

                    // Runs after any connect or disconnect, so the broadcast stays pending until
                    // that work is done.
                    pendingResult.finish();
                    return "Network Change detected";
                }

            };

             asyncTask.execute();
        }
    }


    /**
     * Posts to the main looper because callers run on the timer, executor and Paho threads. A
     * negative size leaves out the count; SUBSCRIPTIONS_SIZE with 3 would show
     * "SUBSCRIPTIONS_SIZE: 3".
     */
    public static void showToast(final TOASTS toastMsg, final int size){
        if(displayToasts && context != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    Toast.makeText(context, toastMsg + (size >= 0 ? ": " + size : ""), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Labels for trace toasts; the constant's name is shown exactly as written.
     */
    public enum TOASTS{
        ONCREATE,
        ONSTART,
        INIT,
        SUBSCRIBE,
        SUBSCRIBEALL,
        UNSUBSCRIBE,
        UNSUBSCRIBEALL,
        MQTTBROADCAST,
        ONDESTROY,
        ONTASKREMOVED,
        CONNECT,
        DISCONNECT,
        SUBSCRIPTIONS_SIZE,
        UNSUBSCRIPTIONS_SIZE,
        CONNECTION_LOST,
        NOTIFY
    }




}
