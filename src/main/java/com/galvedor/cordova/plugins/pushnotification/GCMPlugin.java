/*
 * Connects Cordova JavaScript to GCM registration. execute handles register and unregister, and
 * the static onEvent and onError let GCMIntentService push results back later, since GCM calls
 * that service outside the plugin. Register saves its callback in a static field, and every later
 * event reuses that field with keep-callback set, so one JavaScript callback receives registered,
 * unregistered and message events. Register must therefore run before events can reach JavaScript;
 * anything that arrives earlier is dropped.
 */
package com.galvedor.cordova.plugins.pushnotification;

import android.os.Build;

import com.google.android.gcm.GCMRegistrar;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GCMPlugin extends CordovaPlugin
{
    public static final String   ACTION_REGISTER   = "register";
    public static final String   ACTION_UNREGISTER = "unregister";
    
    public static final String   EVENT_MESSAGE      = "message";
    public static final String   EVENT_REGISTERED   = "registered";
    public static final String   EVENT_UNREGISTERED = "unregistered";
    
    /**
     * Shared by plugin instances and the intent service; each register call replaces it, so only
     * the latest caller receives events.
     */
    private static CallbackContext sCallbackContext;
    
    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext)
    {
        boolean result = true;
        if (ACTION_REGISTER.equals(action)) {
            try {
                sCallbackContext = callbackContext;
                
                if (Build.FINGERPRINT.startsWith("generic")) {
                    // For emulator, fake registration.
                    JSONObject json = new JSONObject().put("event", EVENT_REGISTERED);
                    json.put("device_type", 1);
                    json.put("regid", "");
                    onEvent(json);
                } else {
                    // A missing first argument throws JSONException, which the catch below reports
                    // as an error.
                    String senderID = data.getString(0);
                    
                    // Both checks throw when the device or the manifest cannot use GCM, and the
                    // generic catch turns that into an error callback.
                    GCMRegistrar.checkDevice(cordova.getActivity());
                    GCMRegistrar.checkManifest(cordova.getActivity());
                    
                    final String regId = GCMRegistrar.getRegistrationId(cordova.getActivity());
                    // An empty id means no registration is stored yet.
                    if (regId.equals("")) {
                        // Automatically calls registered in GCMIntentService upon success.
                        GCMRegistrar.register(cordova.getActivity(), senderID);
                        
                        // NO_RESULT with keep-callback leaves the JavaScript callback open, so the
                        // registered event that GCMIntentService sends later can still arrive on
                        // it.
                        PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
                        pluginResult.setKeepCallback(true);
                        callbackContext.sendPluginResult(pluginResult);
                    } else {
                        // Already registered: the stored id is reported at once instead of
                        // registering again.
                        JSONObject json = new JSONObject().put("event", EVENT_REGISTERED);
                        json.put("device_type", 1);
                        json.put("regid", regId);
                        onEvent(json);
                    }
                }
            } catch (JSONException e) {
                callbackContext.error("Got JSONException " + e.getMessage());
            } catch (Exception e) {
                callbackContext.error("Got Exception " + e.getMessage());
            }
        } else if (ACTION_UNREGISTER.equals(action)) {
            // Success is sent right away; the unregistered event follows asynchronously through
            // the stored register callback, not this one.
            GCMRegistrar.unregister(cordova.getActivity());
            callbackContext.success();
        } else {
            // False tells Cordova the action is unknown.
            result = false;
        }
        return result;
    }
    
    /**
     * error() sends without keep-callback, so the stored callback is finished after this and later
     * onEvent results on it are ignored until register stores a new one.
     */
    public static void onError(String errorId)
    {
        if (sCallbackContext != null) {
            sCallbackContext.error(errorId);
        }
    }
    
    public static void onEvent(JSONObject json)
    {
        if (sCallbackContext != null) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, json);
            pluginResult.setKeepCallback(true);
            sCallbackContext.sendPluginResult(pluginResult);
        }
    }
}
