/*
 * Robolectric tests of GalveDor's NFC tap-in handling. tag() builds the NDEF_DISCOVERED intent
 * Android delivers, and each test hands it to the activity at start or through newIntent. Through
 * Page, the tests check whether a tag is held for getPendingInsecureTapIn or pushed straight to
 * the page as a parsed-ndef event. They also check the foreground-dispatch filters and how the web
 * view client treats websql URLs.
 */
package com.galvedor.tapper;

import static com.galvedor.tapper.Page.assertSent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TapInTest {
  /** What Android hands the app for a tag holding one URI record. */
  private static Intent tag(String uri, byte... id) {
    // The URI goes both into a createUri record and into the intent's data; the id bytes become
    // EXTRA_ID, which the page sees as sn.
    NdefMessage message = new NdefMessage(NdefRecord.createUri(uri));
    return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse(uri))
        .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {message})
        .putExtra(NfcAdapter.EXTRA_ID, id);
  }

  @Test
  public void tagHeldUntilThePageAsksThenTapsGoStraightToIt() {
    ActivityController<GalveDor> app = Robolectric.buildActivity(GalveDor.class).setup();
    Page page = new Page(app.get());
    // Before the page asks, a tag is only stored: poll gets "" and the tag arrives as the exec
    // reply, with bytes 0x04 0x1a giving sn "041a".
    app.newIntent(tag("https://nfc-tags.example/~/one", (byte) 0x04, (byte) 0x1a));
    assertEquals("", page.poll());
    assertSent(page.exec("NfcPlugin", "getPendingInsecureTapIn"), "\"sn\":\"041a\"", "\"url\":\"https://nfc-tags.example/~/one\"");

    app.newIntent(tag("http://www.nfc-tags.example/~/two", (byte) 0x95));
    // Once the page has asked, the next tag is sent as a script that fires a parsed-ndef event,
    // with byte 0x95 giving sn "95".
    assertSent(page.poll(), "initEvent('parsed-ndef')", "e.tag = {\"sn\":\"95\",\"url\":\"http://www.nfc-tags.example/~/two\"}");
    // The plugin knows only getPendingInsecureTapIn, so any other action is refused.
    assertSent(page.exec("NfcPlugin", "scan"), "Invalid action");
  }

  @Test
  public void appOpenedByATagHandlesItOnce() {
    ActivityController<GalveDor> app = Robolectric.buildActivity(GalveDor.class, tag("https://nfc-tags.example/~/one", (byte) 0x07)).setup();
    Page page = new Page(app.get());
    assertSent(page.exec("NfcPlugin", "getPendingInsecureTapIn"), "\"sn\":\"07\"");
    // Pausing and resuming must not resend the tag from the start intent, so nothing is queued.
    app.pause().resume();
    assertEquals("", page.poll());
  }

  @Test
  public void tagWithoutAWebUriSendsNothing() {
    ActivityController<GalveDor> app = Robolectric.buildActivity(GalveDor.class).setup();
    Page page = new Page(app.get());
    page.exec("NfcPlugin", "getPendingInsecureTapIn");
    // A URI without a scheme and a mailto URI both send nothing, even though the page has already
    // asked.
    app.newIntent(tag("nfc-tags.example/~/one", (byte) 0x07));
    app.newIntent(tag("mailto:desk@nfc-tags.example", (byte) 0x07));
    assertEquals("", page.poll());
  }

  @Test
  public void foregroundDispatchTakesHttpAndHttpsTagsOfTheTagHost() {
    // getDefaultAdapter returns an adapter only when the NFC feature is present; the filters read
    // are those that foreground dispatch registered during setup.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    GalveDor activity = Robolectric.buildActivity(GalveDor.class).setup().get();
    IntentFilter[] filters = shadowOf(NfcAdapter.getDefaultAdapter(activity)).getFilters();
    assertTrue(dispatched(filters, "http://nfc-tags.example/~/one"));
    assertTrue(dispatched(filters, "https://nfc-tags.example/~/one"));
    // Both a path outside /~/ and a different host fail to match, so only http and https tags of
    // the tag host are taken.
    assertFalse(dispatched(filters, "https://nfc-tags.example/one"));
    assertFalse(dispatched(filters, "https://other.example/~/one"));
  }

  @Test
  public void websqlRequestsGetAnEmptyPage() throws Exception {
    WebView view = Page.webView(Robolectric.buildActivity(GalveDor.class).setup().get());
    WebViewClient client = shadowOf(view).getWebViewClient();
    WebResourceResponse response = client.shouldInterceptRequest(view, "websql://localhost/tapper");
    assertEquals("text/html", response.getMimeType());
    assertEquals("<html></html>", new String(response.getData().readAllBytes(), "UTF-8"));
    // Other URLs return null, which leaves the web view to load them itself.
    assertNull(client.shouldInterceptRequest(view, "http://nfc-tags.example/~/a"));
  }

  private static boolean dispatched(IntentFilter[] filters, String uri) {
    Uri data = Uri.parse(uri);
    for (IntentFilter filter : filters) {
      // match returns a negative code on a mismatch; no type and no categories are given, and
      // "test" is only the log tag.
      if (filter.match(NfcAdapter.ACTION_NDEF_DISCOVERED, null, data.getScheme(), data, null, "test") >= 0) {
        return true;
      }
    }
    return false;
  }
}
