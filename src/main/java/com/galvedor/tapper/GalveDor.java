/*
 * Cordova activity that loads the web app and reads NFC tags whose NDEF URI matches a fixed host
 * and path, turning the tag serial number and URL into a JSON object. While resumed it holds NFC
 * foreground dispatch, so matching tags reach onNewIntent, and it rechecks the launch intent on
 * every resume. Until getPendingInsecureTapIn has been called once, a parsed tag is stored for
 * that call to return; after that, each tag is sent into the page as a parsed-ndef DOM event. Each
 * handled intent is marked processed, so a later resume does not report it twice.
 */
package com.galvedor.tapper;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.tech.NfcF;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.PatternMatcher;
import android.util.Log;

import com.galvedor.cordova.plugins.nfc.NfcPluginPendingTapIn;

import java.math.BigInteger;
import java.text.MessageFormat;
import java.util.Arrays;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class GalveDor extends CordovaActivity implements NfcPluginPendingTapIn {
  public static final String INTENT_PROCESSED = "processed";
  private PendingIntent mPendingIntent;
  private IntentFilter[] mFilters;
  private String[][] mTechLists;
  /**
   * Becomes true on the first getPendingInsecureTapIn call and never resets; it decides whether
   * processIntent stores a tap or dispatches it.
   */
  private boolean mInitialized = false;
  /**
   * Holds the latest tap parsed before that first call; returning it does not clear it.
   */
  JSONObject mPendingInsecureTapIn = null;

  @Override
  public JSONObject getPendingInsecureTapIn() {
    mInitialized = true;
    return mPendingInsecureTapIn;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // SINGLE_TOP brings dispatched tag intents back to this running instance through onNewIntent.
    mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
    IntentFilter ndef_http = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
    ndef_http.addCategory(Intent.CATEGORY_DEFAULT);
    ndef_http.addDataScheme("http");
    // Both filters accept NDEF URIs on this host under a path prefix, one for http and one for
    // https.
    ndef_http.addDataAuthority("nfc-tags.example", null);
    ndef_http.addDataPath("/~/", PatternMatcher.PATTERN_PREFIX);
    IntentFilter ndef_https = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
    ndef_https.addCategory(Intent.CATEGORY_DEFAULT);
    ndef_https.addDataScheme("https");
    ndef_https.addDataAuthority("nfc-tags.example", null);
    ndef_https.addDataPath("/~/", PatternMatcher.PATTERN_PREFIX);
    mFilters = new IntentFilter[] {ndef_http, ndef_https};
    // Tech list with the NfcF class, passed to foreground dispatch together with the filters.
    mTechLists = new String[][] { new String[] { NfcF.class.getName() } };

    super.setIntegerProperty("splashscreen", R.drawable.splash);
    if (super.appView == null) {
      super.init();
    }
    // Clears the WebView cache, disk files included, before the start page loads.
    super.appView.clearCache(true);
    super.loadUrl(Config.getStartUrl(), 1500);
  }

  @Override
  public void onResume() {
    super.onResume();
    final NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
    if (nfcAdapter != null) {
      // Foreground dispatch may only be enabled while the activity is resumed, so it is paired
      // with the disable call in onPause.
      nfcAdapter.enableForegroundDispatch(this, mPendingIntent, mFilters, mTechLists);
    }

    // Code is needed here because otherwise this will not get called
    // when the application is started with a tap.
    processIntent(getIntent());
  }

  @Override
  public void onPause() {
    super.onPause();
    NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
    if (nfcAdapter != null) {
      nfcAdapter.disableForegroundDispatch(this);
    }
  }

  private void processIntent(Intent intent) {
    // The flag is set at the end of this method, so later resumes skip an intent that has already
    // been handled.
    boolean processed = intent.getBooleanExtra(INTENT_PROCESSED, false);
    if (!processed && NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
      Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
      if (rawMsgs != null) {
        byte[] serialNumber = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
        if (serialNumber != null) {
          JSONObject json = new JSONObject();
          try {
            // Hex string with two digits per byte. BigInteger with signum 1 reads the bytes as
            // unsigned, and the width keeps leading zeros; for example {0x00, 0x1A} gives "%04x"
            // and "001a".
            String serialString = String.format("%0" + serialNumber.length * 2 + "x", new BigInteger(1, serialNumber));
            json.put("sn", serialString);

            boolean found = false;
            // Stops after the first message whose records yield a URL.
            for (int i = 0; i < rawMsgs.length && !found; i++) {
              NdefRecord[] records = ((NdefMessage)rawMsgs[i]).getRecords();
              for (int j = 0; j < records.length; j++) {
                NdefRecord record = records[j];
                // Only well-known URI records are read.
                if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_URI)) {
                  byte[] payload = record.getPayload();
                  if (payload.length > 0) {
                    String url;
                    switch (payload[0]) {
                      case 1:
                        url = "http://www.";
                        break;
                      case 2:
                        url = "https://www.";
                        break;    
                      case 3:
                        url = "http://";
                        break;
                      case 4:
                        url = "https://";
                        break;   
                      default:
                        continue;
                    }
                    // Each remaining byte becomes one char as it is, with no charset decoding.
                    for (int k = 1; k < payload.length; k++) {
                      url += (char)payload[k];
                    }
                    found = true;
                    json.put("url", url);
                    // Leaves the record loop, and found ends the message loop.
                    break;
                  }
                }
              }
            }
            if (found) {
              if (mInitialized) {
                // MessageFormat treats single quotes as escapes, so '' yields one quote; {0}
                // receives the event name and {1} the JSON text, which lands in the script as an
                // object literal.
                final String JAVASCRIPT_TEMPLATE =
                  "var e = document.createEvent(''Events'');\n" +
                  "e.initEvent(''{0}'');\n" +
                  "e.tag = {1};\n" +
                  "document.dispatchEvent(e);";
                String tag = json.toString();
                Object[] params = {"parsed-ndef", tag};
                String command = MessageFormat.format(JAVASCRIPT_TEMPLATE, params);
                sendJavascript(command);
              } else {
                // Replaces any earlier stored tap.
                mPendingInsecureTapIn = json;
              }
            }
          } catch (JSONException e) {
            Log.d("GalveDor", "JSON failure " + e.toString());             
          }
          // The intent is marked after a JSON failure or when no URL was found, but not when the
          // serial number is missing.
          intent.putExtra(INTENT_PROCESSED, true);
        }
      }
    }
    
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Tags dispatched while the activity is running arrive here.
    processIntent(intent);
  }
}
