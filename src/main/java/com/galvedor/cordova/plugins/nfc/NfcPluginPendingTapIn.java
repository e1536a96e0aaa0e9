/*
 * The contract NfcPlugin casts Cordova's activity to; a null return means no tag is held.
 */
package com.galvedor.cordova.plugins.nfc;

import org.json.JSONObject;

/**
 * Implemented by the activity that holds the tag read before the page could take events.
 */
public interface NfcPluginPendingTapIn
{
    JSONObject getPendingInsecureTapIn();
}
