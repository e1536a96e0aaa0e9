/*
 * A test helper that drives Cordova's native bridge through the web chrome client's onJsPrompt.
 * The constructor's gap_init prompt returns the bridge secret, and every later exec or poll prompt
 * must carry that secret. Tests must build the activity with setup() first, because the web view
 * and its chrome client exist only after that.
 */
package com.galvedor.tapper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;

/** Plays cordova.js: the start page's side of Cordova's prompt bridge, in its polling mode. */
class Page {
  private final WebView view;
  private final String secret;
  private int callbacks;

  Page(GalveDor activity) {
    view = webView(activity);
    // gap_init:0 sets the bridge mode to 0, so native replies wait in the queue until a gap_poll
    // prompt collects them.
    secret = prompt("", "gap_init:0");
  }

  /** CordovaActivity's web view, under the id that it gives it. */
  static CordovaWebView webView(Activity activity) {
    return activity.findViewById(100);
  }

  /** Calls a plugin as cordova.exec does; returns what Cordova sent back at once. */
  String exec(String service, String action, Object... args) {
    // A callback id is the service name plus this Page's call count, so a Page's second call to
    // GCMPlugin gets the id GCMPlugin2.
    String callbackId = service + ++callbacks;
    return prompt(new JSONArray(java.util.Arrays.asList(args)).toString(),
        "gap:" + new JSONArray().put(secret).put(service).put(action).put(callbackId));
  }

  /** What native code has sent the page since it last asked. */
  String poll() {
    // Results posted to the main looper reach the queue only once it runs, so the looper is idled
    // before the queue is drained.
    shadowOf(Looper.getMainLooper()).idle();
    return prompt("", "gap_poll:" + secret);
  }

  private String prompt(String message, String defaultValue) {
    // The no-op listener ignores confirm and cancel; only the string the bridge stores as the
    // result is read.
    JsPromptResult result = new JsPromptResult(r -> { });
    view.getWebChromeClient().onJsPrompt(view, "file:///android_asset/www/index.html", message, defaultValue, result);
    return result.getStringResult();
  }

  static void assertSent(String sent, String... parts) {
    for (String part : parts) {
      // org.json escapes '/' as '\/', so the text is unescaped before URL fragments are matched;
      // the whole sent text is the failure message.
      assertTrue(sent, sent.replace("\\/", "/").contains(part));
    }
  }
}
