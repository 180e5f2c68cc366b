/*
 * Hosts the Cordova web view and keeps app-wide state in static fields that the plugin reads: the
 * package name and installed version captured in onCreate, the update-check gate from
 * SharedPreferences, and the store version fetched by checkForUpdate. onCreate and onNewIntent
 * both turn intent extras either into a toast for an incoming alert or into a start of MqttService
 * for a topic. onCreate also starts MqttService when some network is connected and the service
 * isn't running. checkForUpdate posts a JSON request, compares versions, and may call
 * mandatoryUpdate on the stored instance, which opens the store and finishes the activity.
 */
package com.velnenor.volty;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;

import org.apache.cordova.CordovaActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends CordovaActivity {
    
	/**
	 * Created lazily by loadPreferences; savePreferences does nothing until then, so a reminder is
	 * only saved once this activity has been created.
	 */
	private static SharedPreferences preferences;
	private static final String SHARED_PREFERENCE_NAME = "VELNENOR";
	private static final String CHECK_UPDATE_INTERVAL = "CHECK_UPDATE_INTERVAL";
	/**
	 * Assigned as the last step of onCreate; checkForUpdate calls mandatoryUpdate through it, so
	 * that path needs onCreate to have finished.
	 */
	private static MainActivity instance;
	/**
	 * Decided once per onCreate by loadPreferences; when false, checkForUpdate does nothing and
	 * the version fields keep their earlier values.
	 */
	private static boolean checkUpdateAllowed;
	private static String packageName;
	private static String currentAppVersion;
	private static String playstoreAppVersion;
	/**
	 * Written only by checkForUpdate after a successful comparison; stays false until then.
	 */
	private static boolean updateRequired;
	public static String getCurrentAppVersion() {
		return currentAppVersion;
	}
	public static String getPlaystoreAppVersion() {
		return playstoreAppVersion;
	}
	
	public static boolean isUpdateRequired() {
		return updateRequired;
	}
	public static String getCurrentPackageName() {
		return packageName;
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
      		  // If looking up the package info fails, currentAppVersion stays null and
      		  // checkForUpdate later skips the version comparison.
      		  packageName = getPackageName();
      		  currentAppVersion = getPackageManager().getPackageInfo(packageName, 0).versionName;
      	} catch (Exception e1) {
      	}
    	loadPreferences();
        
        try{
        	loadUrl("file:///android_asset/www/index.html");
        }
        catch(Exception e){
        	loadUrl("file:///android_asset/www/index.html");
        }
        
        // Pending entries in MqttService.extrasList are dropped whenever the activity is created.
        if((MqttService.extrasList.size())>0){
        	MqttService.extrasList.clear();
        }
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if(extras.containsKey("key")){
				String message = extras.getString("key");
				try {
					JSONObject requestJson=new JSONObject(message);
					// MSG is required; underscores become spaces, and REGNO and TYPE are put in
					// front when both are present. Example:
					// {"MSG":"low_battery","REGNO":"AB_12","TYPE":"car"} shows "AB 12 car low
					// battery"; without TYPE it shows "low battery"; text that is not JSON or
					// lacks MSG is toasted as received.
					String alertMsg=(requestJson.getString("MSG")).replaceAll("_", " ");
					
						try{
							String regNo=(requestJson.getString("REGNO")).replaceAll("_", " ");
							String type=(requestJson.getString("TYPE")).replaceAll("_", " ");
							message= regNo+" "+type+" "+alertMsg;
						}
						catch(Exception e){
							message=alertMsg;
						}
				
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				
			if(!isFinishing())
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			}
			else if(extras.containsKey("SUBSCRIBE")){
				String message = extras.getString("SUBSCRIBE");
				Intent serviceIntent=new Intent(getApplicationContext(), MqttService.class);
				serviceIntent.putExtra("SUBSCRIBE", message);
				// From Android O on, a service start from here goes through
				// startForegroundService, which requires the service to call startForeground soon
				// after.
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
		        	  startForegroundService(serviceIntent);
		        }
		        else
		        	startService(serviceIntent);
			}
		}
		// Any network in the CONNECTED state counts here; no traffic is sent, unlike the plugin's
		// socket check.
		if(isConnectedToInternet(MainActivity.this) && !isMyServiceRunning(MqttService.class))
        {
          System.out.println("service is not running..../n trying to start");
          if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
        	  startForegroundService(new Intent(getBaseContext(), MqttService.class));
          }
          else
        	  startService(new Intent(getBaseContext(), MqttService.class));
          System.out.println("service is started...");
        }
            instance = this;
        
        
    }
    
    
    @Override
    public void onNewIntent(Intent intent)
    {
      // Same handling as in onCreate, for an intent delivered to the running activity, except that
      // the SUBSCRIBE path always uses startService.
      if((MqttService.extrasList.size())>0){
    	  MqttService.extrasList.clear();
      }
		Bundle extras = intent.getExtras();
		if (extras != null) {
			if(extras.containsKey("key")){
				String message = extras.getString("key");
				try {
					JSONObject requestJson=new JSONObject(message);
					String alertMsg=(requestJson.getString("MSG")).replaceAll("_", " ");
					
						try{
							String regNo=(requestJson.getString("REGNO")).replaceAll("_", " ");
							String type=(requestJson.getString("TYPE")).replaceAll("_", " ");
							message= regNo+" "+type+" "+alertMsg;
						}
						catch(Exception e){
							message=alertMsg;
						}
				
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			if(!isFinishing())
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			}
			else if(extras.containsKey("SUBSCRIBE")){
				String message = extras.getString("SUBSCRIBE");
				Intent serviceIntent=new Intent(getApplicationContext(), MqttService.class);
				serviceIntent.putExtra("SUBSCRIBE", message);
				startService(serviceIntent);
			}
		}
    }
    
    /**
     * Scans every running service the ActivityManager reports and matches by fully qualified class
     * name.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
              System.out.println("service is running..");
                return true;
            }
        }
        return false;
    }
    public boolean isConnectedToInternet(Context context) {

		Boolean isConnectedToInternet = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connectivityManager != null) {
			NetworkInfo[] netInfoArray = connectivityManager
					.getAllNetworkInfo();
			if (netInfoArray != null) {
				for (int i = 0; i < netInfoArray.length; i++) {

					if (netInfoArray[i].getState() == NetworkInfo.State.CONNECTED) {
						isConnectedToInternet = true;
						break;
					}
				}
			}
		}
		return isConnectedToInternet;

	}
    
    /**
     * The stored value is the earliest time of the next allowed check; with nothing stored the
     * default is now, so a first run is always allowed.
     */
    private void loadPreferences() {
    	if(preferences==null) {
    		preferences = getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        }
    	long today =  System.currentTimeMillis();
    	long checkUpdateTime = preferences.getLong(CHECK_UPDATE_INTERVAL, today);
    	if(today >=checkUpdateTime) {
    		checkUpdateAllowed = true;
    	}
    	else {
    		checkUpdateAllowed = false;
    	}
    }
    /**
     * Stores now plus the given number of calendar days as the next check time, e.g. 7 gives a
     * time one week ahead. It changes checkUpdateAllowed only on the next loadPreferences, and a
     * zero or negative count allows the next check at once.
     */
    public static void savePreferences(int days) {
    	if(preferences!=null) {
    		Calendar cal = Calendar.getInstance();
    		cal.add(Calendar.DATE, days);
    		long date = cal.getTimeInMillis();
    		SharedPreferences.Editor editor = preferences.edit();
			editor.putLong(CHECK_UPDATE_INTERVAL, date);
			// commit writes to storage synchronously on the calling thread.
			editor.commit();
    	}
    }
    
    /**
     * Runs only when checkUpdateAllowed is true; every exception, from the request, parsing or
     * comparison, is swallowed, leaving the static fields as they were at the point of failure.
     */
    public static void checkForUpdate(String updateUrl) {
    	try {
    		if(checkUpdateAllowed) {
    		  String storeUrl = "https://play.google.com/store/apps/details?id="+packageName+"&hl=en";
    		  JSONObject requestJson=new JSONObject();
    		  requestJson.put("type", "androidAppVersions");
    		  requestJson.put("packageName", packageName);
    		  String requestString = requestJson.toString();
    		  System.out.println(requestString);
    		  // A null reply, or one without a version field, leaves playstoreAppVersion at its
    		  // previous value.
    		  String responseStr = postUpdateRequest(updateUrl, requestString.getBytes());
    		  if(responseStr!=null) {
    		    try {
    	          JSONObject responseJson = new JSONObject(responseStr);
    	          playstoreAppVersion = responseJson.getString("version");
    	          System.out.println("Json response "+responseJson.toString());
    	        } catch(Exception e) {
    		      System.out.println("Failed to get json resonse : "+responseStr);
    	        }
    		  }
    		  else {
    			System.out.println("No response for update request");
    		  }

    		  if(currentAppVersion!=null && !currentAppVersion.isEmpty()) {
    			// Versions compare number by number, so "1.2.10" is newer than "1.2.9" and "1.2"
    			// equals "1.2.0"; a null store version throws here, the outer catch absorbs it, and
    			// updateRequired keeps its previous value.
    			String[] current = currentAppVersion.split("\\."), playstore = playstoreAppVersion.split("\\.");
    			int compare = 0;
    			for(int i = 0; compare == 0 && i < Math.max(current.length, playstore.length); i++)
    				compare = Integer.compare(i < current.length ? Integer.parseInt(current[i]) : 0,
    						i < playstore.length ? Integer.parseInt(playstore[i]) : 0);
    			// Only a newer store version sets updateRequired; a mandatory update also needs
    			// the second component to be higher. Installed 1.2.9 against store 1.3.0 compares
    			// 2 with 3 and calls mandatoryUpdate, while 1.2.9 against 1.2.10 only sets the
    			// flag. Versions with fewer than two components throw here, and the catch absorbs
    			// it after updateRequired is already true.
    			if(compare<0) {
    				updateRequired = true;
    				int playstoreMinor = Integer.parseInt(playstore[1]);
    				int currentMinor = Integer.parseInt(current[1]);
    				if(playstoreMinor > currentMinor)
    					instance.mandatoryUpdate(storeUrl);
    			}
    			else {
    				updateRequired = false;
    			}
    		  }
    	    }
    	} catch (Exception e) {
    	}
    }
    /**
     * POSTs the body with 5-second connect and read timeouts and returns the reply text, or null
     * if sending or reading fails.
     */
    private static  String postUpdateRequest(String urlStr, byte[] body) {
    	System.out.println("called postUpdateRequest : ");
    	  DataOutputStream request;
    	  String response = null;
    	    InputStream is = null;
    	    try {
    	       URL url = new URL(urlStr);
    	       URLConnection conn = url.openConnection();
    	       conn.setConnectTimeout(5000);
    	       conn.setReadTimeout(5000);
    	       HttpURLConnection httpCon = (HttpURLConnection) conn;
    	       
    	       httpCon.setDoInput(true);
    	       httpCon.setDoOutput(true);
    	       httpCon.setRequestMethod("POST");
    	       
    	       
    	       httpCon.setRequestProperty("User-Agent", "Tranz-Version-t1.914");
    	       httpCon.setRequestProperty("Accept_Language", "en-US");
    	       httpCon.setRequestProperty("Content-Type", "application/json");

    	       // Send post request
    	       request = new DataOutputStream(httpCon.getOutputStream());
    	       request.write(body);
    	       is = httpCon.getInputStream();
    	       StringBuffer responseStr = new StringBuffer();
    	       try {
        	       int ch;
    	    	   // Each byte is appended as one char, which keeps single-byte text such as ASCII
    	    	   // JSON intact.
    	    	   while ((ch = is.read()) != -1) {
    	    			  responseStr.append((char) ch);
    	    		}
    	    		response = responseStr.toString();
    	       } catch(Exception e) {
    	    	System.out.println("Error reading post response : "+e.toString());
    	       } finally {
    	          is.close();
    	       }
    	       
    	    }
    	    catch(Exception e){
    	    	System.out.println("Error sending post request : "+e.toString());
    	    }
    	    finally{
    	    	try{
    	    		is.close();
    	    	}
    	    	catch(Exception e){}
    	    	
    	    	
    	    }
    	    
    	    return response; 
    	}
    /**
     * Posts a high-priority notification under the fixed id 10, so a repeat replaces the earlier
     * one, then opens the store.
     */
    private void mandatoryUpdate(String storeUrl){
    	NotificationManager notificationManager;
	    NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
		
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE); 
		style.setSummaryText("New version available in playstore. Old version not supported.");
		style.setBigContentTitle("Update Required");
		Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		
		notificationManager.notify(10, new NotificationCompat.Builder(this)
		.setContentTitle("Update Required").setContentText("Notifications received")
		.setSmallIcon(R.mipmap.icon)
		.setSound(sound)
		.setPriority(NotificationCompat.PRIORITY_MAX)
		.setAutoCancel(true)
		.setStyle(style)
		.build());
		
		// The market: URI needs an app that handles it; without one, ActivityNotFoundException
		// falls back to the web store page built in checkForUpdate.
		try {
			  startActivity(new Intent(Intent.ACTION_VIEW,
			    Uri.parse("market://details?id=" + packageName)));
			} catch (ActivityNotFoundException anfe) {
			  startActivity(new Intent(Intent.ACTION_VIEW,
			    Uri.parse(storeUrl)));
			}
		
		// Closes this activity once the store has been launched.
		finish();
		
    }
}
