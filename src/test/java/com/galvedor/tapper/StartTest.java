/*
 * A launch test that resolves the package's launcher intent to its activity class and builds that
 * activity with the launch intent. It checks that the web view loaded the start page, that the
 * packaged page references cordova.js and that the file exists. It also checks that the splash
 * dialog shows the splash drawable and closes after exactly 1500 ms of main-looper time.
 */
package com.galvedor.tapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  /** Opens the app as Android's launcher does; the README's start command runs this. */
  @Test
  public void launcherOpensGalveDorBehindItsSplash() throws Exception {
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("com.galvedor.tapper");
    Activity activity = Robolectric.buildActivity(
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
    WebView view = Page.webView(activity);
    String page = shadowOf(view).getLastLoadedUrl();
    // Prints the launched activity and its page, so a run shows what actually started.
    System.out.println(activity.getClass().getSimpleName() + " loaded " + page);
    assertEquals("file:///android_asset/www/index.html", page);
    assertTrue(new String(activity.getAssets().open("www/index.html").readAllBytes()).contains("\"cordova.js\""));
    // open throws if the asset is missing, so opening and closing it is the whole check.
    activity.getAssets().open("www/cordova.js").close();
    // WebSQLPlugin answers only once created, so this shows that the start created it.
    assertNotNull(shadowOf(view).getWebViewClient().shouldInterceptRequest(view, "websql:x"));

    Dialog splash = ShadowDialog.getLatestDialog();
    ViewGroup content = splash.findViewById(android.R.id.content);
    // The splash's view is the first child of the dialog's content frame, and its background must
    // come from R.drawable.splash.
    assertEquals(R.drawable.splash, shadowOf(content.getChildAt(0).getBackground()).getCreatedFromResId());
    // Idling 1499 ms and then 1 ms brackets the delay: the splash is still shown at 1499 ms and
    // gone at 1500 ms.
    ShadowLooper.idleMainLooper(1499, java.util.concurrent.TimeUnit.MILLISECONDS);
    assertTrue(splash.isShowing());
    ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.MILLISECONDS);
    assertFalse(splash.isShowing());
  }
}
