/*
 * A Cordova plugin that answers only getPendingInsecureTapIn. It casts the hosting activity to
 * NfcPluginPendingTapIn, so any other activity type fails with ClassCastException. The held tag
 * goes back as the success result.
 */
package com.galvedor.cordova.plugins.nfc;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;

public class NfcPlugin extends CordovaPlugin
{
    public static final String ACTION_GET_PENDING_INSECURE_TAP_IN = "getPendingInsecureTapIn";
    
    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext)
    {
        if (!ACTION_GET_PENDING_INSECURE_TAP_IN.equals(action)) {
            // False tells Cordova the action is unknown.
            return false;
        }
        // The activity sends later taps straight to the page once asked.
        JSONObject tapIn = ((NfcPluginPendingTapIn) cordova.getActivity()).getPendingInsecureTapIn();
        if (tapIn != null) {
            callbackContext.success(tapIn);
        } else {
            // An empty success still settles the page's call, so the page learns that no tag was
            // waiting.
            callbackContext.success();
        }
        return true;
    }
}
