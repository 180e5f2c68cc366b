/*
 * Bridges the Cordova web page to native code: execute dispatches on the action name, runs the
 * matching step through static methods of MqttService and MainActivity, and reports back through
 * the callback context. CHECK_UPDATE depends on the static state that MainActivity.onCreate set
 * up. Each recognized action returns true, while any other name gets an error callback and false.
 */
package com.velnenor.volty;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public  class JavascriptListner extends CordovaPlugin {

	    @Override
	    public boolean execute(String action,  JSONArray args, CallbackContext callbackContext) throws JSONException  {
	    	
	        // The JS side gets its success callback before the topic is read or the subscription
	        // is attempted, so a failure here shows only in the log, never in the callback.
	        if (action.equals("SUBSCRIBE")) {
	        	
	        	callbackContext.success("subscribe success");
				
	        	try{
	        		String topic = args.getString(0);
	        		Context context = this.cordova.getActivity().getApplicationContext();
	        		Intent intent=new Intent(context, MainActivity.class);
					intent.putExtra("SUBSCRIBE", topic);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        		 // Failures from MqttService.subscribe are printed and swallowed; a missing
	        		 // args element is caught by the outer handler instead.
	        		 try{
	        			 MqttService.subscribe(topic);
	        			 
	        		 }
	        		 catch(Exception e){
	        			e.printStackTrace();	        			 
	        		 }
	        		
				}
	        	catch(Exception e){
	        		Log.i("[execute]", e.toString());
	        	}
	        	
	            return true;
	        }
	        // As with SUBSCRIBE, success is reported before MqttService.unsubscribeAll runs.
	        if (action.equals("UNSUBSCRIBE_ALL")){
	        	callbackContext.success("unsubscribe success");
	        	try{
	        		 try{
	        			 
	        			 MqttService.unsubscribeAll();
	        		 }
	        		 catch(Exception e){
	        			e.printStackTrace();	        			 
	        		 }
	        		
				}
	        	catch(Exception e){
	        		Log.i("[execute]", e.toString());
	        	}
	        	
	            return true;
	        	
	        }
	        if (action.equals("CHECK_UPDATE")){
	        	JSONObject updateInfo =new JSONObject();
	        	try{
	        		String updateUrl=args.getString(0);
	        		
	        		// checkForUpdate runs synchronously on this thread, including its network
	        		// request, and only fills MainActivity's static fields; the getters below then
	        		// read whatever those fields hold, which may come from an earlier check or be
	        		// null.
	        		MainActivity.checkForUpdate(updateUrl);
					boolean updateRequired=MainActivity.isUpdateRequired();
					String newVersion =MainActivity.getPlaystoreAppVersion();
					String oldVersion =MainActivity.getCurrentAppVersion();
					String appPackage =MainActivity.getCurrentPackageName();
					
					updateInfo.put("PLAYSTORE_APP_VERSION", newVersion);
					updateInfo.put("CURENT_APP_VERSION", oldVersion);
					
					
					updateInfo.put("UPDATE_REQUIRED", updateRequired);
					updateInfo.put("CURENT_APP_PACKAGE", appPackage);
					// The outcome rides on the callback kind: success when an update is required,
					// error with the same object otherwise, so the JS side must read the object in
					// both branches.
					if(updateRequired){
						callbackContext.success(updateInfo);
					}
					else{
						callbackContext.error(updateInfo);	
					}
					
					
	
	        	}
	        	catch(Exception e){
	        		Log.i("[execute]", e.toString());
	        		callbackContext.error("FALSE");	
	        	}
				return true;
	        }
	        if (action.equals("SAVE_REMINDER")){
	        	
	        	try{
	        		// Days arrive as a string; a non-numeric value ends in the "FALSE" error.
	        		int days=Integer.parseInt(args.getString(0));
	        		MainActivity.savePreferences(days);
	        		callbackContext.success("save reminder success");
	        	}
	        	catch(Exception e){
	        		Log.i("[execute]", e.toString());
	        		callbackContext.error("FALSE");	
	        	}
	        	return true;
	        }
	        if (action.equals("IS_INTERNET_AVAILABLE")){
	        	try{
	        		if(isOnline())
	        			callbackContext.success("Internet Available");
	        		else
	        			callbackContext.error("FALSE");
	        		
	        	}
	        	catch(Exception e){
	        		Log.i("[execute]", e.toString());
	        		callbackContext.error("FALSE");	
	        	}
	        	return true;
	        	
	        }
	        
	        // Unknown action names land here; returning false tells Cordova the action was not
	        // handled.
	        callbackContext.error("update app  error");    
	        return false;
	    }
	    /**
	     * Treats the network as usable only if a TCP connect to the host in preference
	     * InternetCheckHost (default 8.8.8.8) on DNS port 53 succeeds within 1000 ms; any exception
	     * means false, and the calling thread blocks for up to that time.
	     */
	    public boolean isOnline() {
	    	Socket sock = null;
	        try {
	            sock = new Socket();
	            // preferences here is the Cordova plugin configuration, not MainActivity's
	            // SharedPreferences.
	            SocketAddress sockaddr = new InetSocketAddress(preferences.getString("InternetCheckHost", "8.8.8.8"), 53);

	            sock.connect(sockaddr, 1000); // timeout is 1 sec
	            sock.close();

	            return true;
	        } catch (Exception e) { return false; } finally {
	            // sock is closed again here so the exception path also releases it; closing an
	            // already closed socket has no effect.
	            try{sock.close();}catch(Exception e){}
	        }
	        
	    }

	}
