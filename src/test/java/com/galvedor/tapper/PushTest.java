/*
 * Robolectric tests of GCMPlugin as the page sees it. Each test checks what exec returns at once
 * and what poll later drains after gcm() fakes one of GCM's broadcasts. The setup installs a
 * com.google.android.gsf package, because GCMRegistrar.checkDevice throws without it. It also
 * builds GalveDor before Page, whose constructor needs the activity's web view.
 */
package com.galvedor.tapper;

import static com.galvedor.tapper.Page.assertSent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
  /**
   * The action of GCM's registration replies; GCMBaseIntentService picks onRegistered,
   * onUnregistered or onError from the registration_id, unregistered or error extra.
   */
  private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
  private Application app;
  private Page page;

  @Before
  public void start() {
    app = RuntimeEnvironment.getApplication();
    PackageInfo gsf = new PackageInfo();
    gsf.packageName = "com.google.android.gsf";
    shadowOf(app.getPackageManager()).installPackage(gsf);
    page = new Page(Robolectric.buildActivity(GalveDor.class).setup().get());
  }

  /** Plays GCM: its broadcast goes to the manifest's receiver, which starts the service it names. */
  private void gcm(String action, String... extras) throws Exception {
    Intent intent = new Intent(action).addCategory("com.galvedor.tapper");
    // Extras come as name and value pairs; an odd count throws ArrayIndexOutOfBoundsException at
    // extras[i + 1].
    for (int i = 0; i < extras.length; i += 2) {
      intent.putExtra(extras[i], extras[i + 1]);
    }
    // Earlier starts, such as register's request to GCM, are cleared so the next started service
    // read below is the receiver's.
    shadowOf(app).clearStartedServices();
    app.sendOrderedBroadcast(intent, null);
    // The ordered broadcast is delivered on the main looper, so idling it runs the receiver and
    // its startService call.
    shadowOf(Looper.getMainLooper()).idle();
    Intent started = shadowOf(app).getNextStartedService();
    // Robolectric only records the service start, so the named class is built and its
    // onStartCommand is run by hand with startId 1.
    Class<? extends Service> service = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
    Robolectric.buildService(service, started).create().startCommand(0, 1);
  }

  @Test
  public void registerReportsGcmsIdThenTheStoredOne() throws Exception {
    // The first register replies with nothing and only sends GCM a REGISTER request with the
    // sender id.
    assertEquals("", page.exec("GCMPlugin", "register", "4815162342"));
    Intent request = shadowOf(app).getNextStartedService();
    assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
    assertEquals("4815162342", request.getStringExtra("sender"));
    gcm(REGISTRATION, "registration_id", "reg-1");
    assertSent(page.poll(), "\"event\":\"registered\"", "\"regid\":\"reg-1\"");
    // The second register finds reg-1 stored by GCMBaseIntentService and reports it directly in
    // its own reply.
    assertSent(page.exec("GCMPlugin", "register", "4815162342"), "\"event\":\"registered\"", "\"regid\":\"reg-1\"");
  }

  @Test
  public void emulatorIsRegisteredAtOnceAndDeviceWithoutGcmGetsAnError() {
    // With a generic fingerprint the plugin reports the device as registered with an empty regid,
    // and no GCM reply is needed.
    ShadowBuild.setFingerprint("generic/sdk/generic");
    assertSent(page.exec("GCMPlugin", "register", "4815162342"), "\"event\":\"registered\"", "\"regid\":\"\"");
    ShadowBuild.setFingerprint("tapper/device");
    // Without the gsf package, checkDevice throws, and the reply carries that exception's message
    // naming the package.
    shadowOf(app.getPackageManager()).removePackage("com.google.android.gsf");
    assertSent(page.exec("GCMPlugin", "register", "4815162342"), "Got Exception", "com.google.android.gsf");
  }

  @Test
  public void unregisterSucceedsAndGcmsReplyGivesUnregistered() throws Exception {
    page.exec("GCMPlugin", "register", "4815162342");
    gcm(REGISTRATION, "registration_id", "reg-1");
    page.poll();
    // This is the page's second GCMPlugin call, so its callback id GCMPlugin2 shows up in the
    // direct success reply.
    assertSent(page.exec("GCMPlugin", "unregister"), "GCMPlugin2");
    assertEquals("com.google.android.c2dm.intent.UNREGISTER", shadowOf(app).getNextStartedService().getAction());
    // The value of the unregistered extra is not used; the base service reads back the stored
    // reg-1 and then clears it, so the event still carries reg-1.
    gcm(REGISTRATION, "unregistered", "com.galvedor.tapper");
    assertSent(page.poll(), "\"event\":\"unregistered\"", "\"regid\":\"reg-1\"");
  }

  @Test
  public void messageReachesThePageAndNotifiesOnlyWhenAsked() throws Exception {
    NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    page.exec("GCMPlugin", "register", "4815162342");
    // properties lists, separated by ';', the further extras copied into the event; type 7 is also
    // the notification id checked below.
    gcm("com.google.android.c2dm.intent.RECEIVE", "type", "7", "message", "Hi", "properties", "team;seat", "team", "red", "seat", "12");
    assertSent(page.poll(), "\"event\":\"message\"", "\"type\":\"7\"", "\"message\":\"Hi\"", "\"team\":\"red\"", "\"seat\":\"12\"");
    // Without notification=1 the message only reaches the page and no notification is posted.
    assertNull(shadowOf(notifications).getNotification(7));

    gcm("com.google.android.c2dm.intent.RECEIVE", "type", "7", "message", "Hi", "notification", "1");
    assertSent(page.poll(), "\"event\":\"message\"");
    Notification notification = shadowOf(notifications).getNotification(7);
    assertEquals("GalveDor", shadowOf(notification).getContentTitle());
    assertEquals("Hi", shadowOf(notification).getContentText());
    assertEquals(R.drawable.notification_icon, notification.getSmallIcon().getResId());
    // Tapping the notification must open GalveDor.
    Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(GalveDor.class.getName(), tap.getComponent().getClassName());
  }

  @Test
  public void gcmsErrorReachesTheRegisterCallback() throws Exception {
    page.exec("GCMPlugin", "register", "4815162342");
    // With neither registration_id nor unregistered present, GCMBaseIntentService passes this
    // error string to onError.
    gcm(REGISTRATION, "error", "SERVICE_NOT_AVAILABLE");
    assertSent(page.poll(), "SERVICE_NOT_AVAILABLE");
  }

  @Test
  public void unknownActionIsRefused() {
    assertSent(page.exec("GCMPlugin", "subscribe"), "Invalid action");
  }
}
