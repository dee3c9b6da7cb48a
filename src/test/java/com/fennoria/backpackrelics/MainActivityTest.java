package com.fennoria.backpackrelics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Map;
import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * The first page a fresh start loads while the "origin_migrated_v45" preference is unset.
   */
  private static final String MIGRATION_PAGE = "https://legacy.vendor.example/origin-migrate.html?v=45";
  /**
   * A bare JSON member with no braces; release() wraps the joined fields into one object.
   */
  private static final String APK = "\"apkUrl\":\"https://play.vendor.example/app.apk\"";
  /** A release.json answer with a newer web build, and the page that it loads. */
  private static final String NEWER_BUILD = "\"webVersion\":50,\"minimumApkVersion\":48," + APK;
  /**
   * The page the activity is expected to load when release.json reports webVersion 50.
   */
  private static final String NEWER_BUILD_URL = "https://play.vendor.example/?android_web=50";
  /**
   * Stays null in tests that never call serve(), which is why stopServer checks it.
   */
  private MockWebServer server;

  /**
   * Shutting down frees port 443, so the next test's serve() can bind it again.
   */
  @After public void stopServer() throws Exception {
    if (server != null) server.shutdown();
  }

  /** Starts MainActivity from the launcher intent that the manifest declares. */
  private static ActivityController<MainActivity> start() {
    Context context = RuntimeEnvironment.getApplication();
    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    // setup() takes the activity through create, start and resume, so the WebView exists and its
    // first load is recorded before any assert.
    return Robolectric.buildActivity(MainActivity.class, launch).setup();
  }

  /**
   * commit() writes synchronously, so the flag is stored before the activity reads it and skips
   * the migration page.
   */
  private static MainActivity startMigrated() {
    prefs().edit().putBoolean("origin_migrated_v45", true).commit();
    return start().get();
  }

  private static SharedPreferences prefs() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("backpack_relics", Context.MODE_PRIVATE);
  }

  private static WebView webView(MainActivity activity) {
    // Relies on the WebView being child 0 of android.R.id.content; any view added in front of it
    // would break every helper below.
    return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  private static ShadowWebView web(MainActivity activity) { return shadowOf(webView(activity)); }

  private static WebViewClient client(MainActivity activity) { return web(activity).getWebViewClient(); }

  private static void awaitReleaseCheck() throws InterruptedException {
    // Joins every live thread with that name for at most 10 seconds each; if none has started, the
    // loop does nothing and only the looper idle below runs.
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (thread.getName().equals("relic-release-check")) thread.join(10000);
    }
    // The check posts its result back to the main thread, so idling here runs those loads and
    // dialogs before the test looks.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The game's server: answers release.json on 127.0.0.1:443 as play.vendor.example. */
  private void serve(MockResponse... responses) throws Exception {
    // The subject alternative name lets hostname verification pass for play.vendor.example, and
    // the same self-signed certificate is the only trust anchor in the client factory.
    HeldCertificate certificate =
        new HeldCertificate.Builder().addSubjectAlternativeName("play.vendor.example").build();
    // This replaces the process-wide default factory, so it stays in place for later tests in the
    // same JVM.
    HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
        .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
    server = new MockWebServer();
    server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build()
        .sslSocketFactory(), false);
    // Answers are served in enqueue order, one per request; a test queues two when it expects a
    // second start to fetch again.
    for (MockResponse response : responses) server.enqueue(response);
    // Port 443 matches a default https URL, which carries no port number.
    server.start(InetAddress.getByName("127.0.0.1"), 443);
  }

  private static MockResponse release(String fields) {
    // The response code stays at the default 200 unless a test changes it.
    return new MockResponse().setBody("{" + fields + "}");
  }

  private static WebResourceRequest request(String url, boolean mainFrame) {
    // Only the URL and the main-frame flag vary; every request is a GET with a gesture, no
    // redirect and no headers.
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  private static void fail(MainActivity activity, String url, boolean mainFrame) {
    // Sends a DNS-failure error straight to the activity's client, as the WebView would on a
    // failed load.
    client(activity).onReceivedError(webView(activity), request(url, mainFrame), new WebResourceError() {
      @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
      @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
    });
  }

  private static boolean bundledGameLoaded(MainActivity activity) {
    ShadowWebView.LoadDataWithBaseURL page = web(activity).getLastLoadDataWithBaseURL();
    // The bundled game shows up as a loadDataWithBaseURL call on the game origin whose HTML
    // contains the title.
    return page != null && page.baseUrl.equals("https://play.vendor.example/")
        && page.data.contains("Backpack Relics");
  }

  @Test public void startBuildsTheShellAndOpensTheMigrationPage() {
    MainActivity activity = start().get();
    assertTrue(activity.getIntent().hasCategory(Intent.CATEGORY_LAUNCHER));
    assertEquals(Color.rgb(23, 33, 43), activity.getWindow().getStatusBarColor());
    WebView view = webView(activity);
    // The suffix carries app version 48, which the update tests compare against minimumApkVersion.
    assertTrue(view.getSettings().getUserAgentString().endsWith(" BackpackRelicsAndroid/48"));
    assertTrue(view.getSettings().getJavaScriptEnabled());
    assertFalse(view.getSettings().getAllowFileAccess());
    assertEquals(MIGRATION_PAGE, web(activity).getLastLoadedUrl());
  }

  @Test public void finishedMigrationRunsTheReleaseCheckOnceAndIsSkippedNextTime() throws Exception {
    // Two answers are queued, but the first activity may use only one; the second is for the next
    // start.
    serve(release(NEWER_BUILD), release(NEWER_BUILD));
    MainActivity first = start().get();
    // A finished page carrying origin_migrated=1 marks the migration as done and starts the check.
    client(first).onPageFinished(webView(first), "https://play.vendor.example/?origin_migrated=1");
    awaitReleaseCheck();
    assertEquals(NEWER_BUILD_URL, web(first).getLastLoadedUrl());
    // Passing the 5000 ms mark and waiting again must not trigger a second fetch, so the request
    // count stays at 1.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
    awaitReleaseCheck();
    assertEquals(1, server.getRequestCount());

    // A plain start, with no flag set by the test, still skips migration and loads the new build
    // from the second answer.
    MainActivity next = start().get();
    awaitReleaseCheck();
    assertEquals(NEWER_BUILD_URL, web(next).getLastLoadedUrl());
  }

  @Test public void otherPagesLeaveTheFallbackArmed() throws Exception {
    MainActivity activity = start().get();
    // Neither the migration page finishing nor a failed subresource starts the check, so the
    // bundle stays unloaded at 4900 ms and appears only once 5000 ms have passed. No server runs
    // here, so the check cannot succeed.
    client(activity).onPageFinished(webView(activity), MIGRATION_PAGE);
    fail(activity, "https://play.vendor.example/a.js", false);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
    awaitReleaseCheck();
    assertNull(web(activity).getLastLoadDataWithBaseURL());

    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    awaitReleaseCheck();
    assertTrue(bundledGameLoaded(activity));
  }

  @Test public void failedMainFrameRunsTheReleaseCheckAtOnce() throws Exception {
    MainActivity activity = start().get();
    // A main-frame failure does not wait for the 5000 ms timer; the check runs at once and, with
    // no server, falls back to the bundle.
    fail(activity, MIGRATION_PAGE, true);
    awaitReleaseCheck();
    assertTrue(bundledGameLoaded(activity));
  }

  @Test public void newerWebBuildLoadsRemotelyAndStopsServingAssets() throws Exception {
    serve(release(NEWER_BUILD));
    MainActivity activity = startMigrated();
    awaitReleaseCheck();
    assertEquals(NEWER_BUILD_URL, web(activity).getLastLoadedUrl());
    // Once the remote build is loaded, game-host requests are no longer answered from assets and
    // go to the network.
    assertNull(client(activity).shouldInterceptRequest(
        webView(activity), request("https://play.vendor.example/", true)));
  }

  @Test public void requiredUpdateShowsTheDialogAndDownloadOpensTheApk() throws Exception {
    // minimumApkVersion 49 is above the app's 48, so the update is required. The bundled game
    // loads instead of build 50, and the dialog names latestApkVersion 51.
    serve(release("\"webVersion\":50,\"minimumApkVersion\":49,\"latestApkVersion\":51," + APK));
    MainActivity activity = startMigrated();
    awaitReleaseCheck();
    assertTrue(bundledGameLoaded(activity));
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("New app version available", shadowOf(dialog).getTitle().toString());
    assertTrue(shadowOf(dialog).getMessage().toString().contains("Backpack Relics 51."));

    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Intent download = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, download.getAction());
    assertEquals("https://play.vendor.example/app.apk", download.getDataString());
  }

  /**
   * The "de" qualifier selects German resources. With no latestApkVersion in the answer, the
   * message names the minimum, 49.
   */
  @Config(qualifiers = "de")
  @Test public void requiredUpdateSpeaksGermanAndNamesTheMinimumVersionWithoutALatest() throws Exception {
    serve(release("\"webVersion\":48,\"minimumApkVersion\":49," + APK));
    startMigrated();
    awaitReleaseCheck();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Neue App-Version verfügbar", shadowOf(dialog).getTitle().toString());
    assertTrue(shadowOf(dialog).getMessage().toString().contains("Backpack Relics 49 benötigt"));
  }

  @Test public void unusableReleaseAnswersLoadTheBundledGame() throws Exception {
    // One answer's apkUrl is on a foreign host and the other returns status 203. Both are
    // rejected, and the loop starts one activity per queued answer.
    serve(release("\"webVersion\":50,\"minimumApkVersion\":48,\"apkUrl\":\"https://example.org/app.apk\""),
        release(NEWER_BUILD).setResponseCode(203));
    for (int answer = 0; answer < 2; answer++) {
      MainActivity activity = startMigrated();
      awaitReleaseCheck();
      assertNull(web(activity).getLastLoadedUrl());
      assertTrue(bundledGameLoaded(activity));
    }
  }

  @Test public void gameHostsAreServedFromBundledAssets() throws Exception {
    MainActivity activity = start().get();
    WebViewClient client = client(activity);
    // Requests to both play. and legacy. hosts are answered from assets with a MIME type that
    // matches the file extension.
    WebResourceResponse index = client.shouldInterceptRequest(webView(activity), request("https://play.vendor.example/", true));
    assertEquals("text/html", index.getMimeType());
    assertTrue(new String(index.getData().readAllBytes(), "UTF-8").contains("Backpack Relics"));
    assertEquals("application/manifest+json", client.shouldInterceptRequest(webView(activity),
        request("https://legacy.vendor.example/manifest.webmanifest", false)).getMimeType());

    // Path traversal, a foreign host and a missing asset each get null, leaving the WebView to
    // load them itself.
    for (String url : new String[] {"https://play.vendor.example/../index.html",
        "https://example.org/index.html", "https://play.vendor.example/missing.js"}) {
      assertNull(url, client.shouldInterceptRequest(webView(activity), request(url, false)));
    }
  }

  @Test public void onlyForeignMainFrameLinksLeaveTheWebView() {
    MainActivity activity = start().get();
    WebViewClient client = client(activity);
    // Only a foreign main-frame link is handed to a browser intent. The parent domain
    // vendor.example and foreign subframes stay inside the WebView.
    assertTrue(client.shouldOverrideUrlLoading(webView(activity), request("https://example.org/news", true)));
    Intent browser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals("https://example.org/news", browser.getDataString());

    assertFalse(client.shouldOverrideUrlLoading(webView(activity), request("https://vendor.example/account", true)));
    assertFalse(client.shouldOverrideUrlLoading(webView(activity), request("https://example.org/embed", false)));
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test public void sessionCookiesAreSavedAndRestored() {
    ActivityController<MainActivity> first = start();
    // The cookie is saved at pause, cleared, then checked in the preferences after destroy, which
    // shows that the stored copy, not CookieManager, carries it.
    CookieManager.getInstance().setCookie("https://vendor.example", "sid=abc");
    first.pause();
    CookieManager.getInstance().removeAllCookies(null);
    first.stop().destroy();
    assertEquals("sid=abc", prefs().getString("fixxo_session_cookie", null));

    // A new start writes the saved value back into CookieManager.
    start();
    assertEquals("sid=abc", CookieManager.getInstance().getCookie("https://vendor.example"));
  }

  @Test public void backGoesThroughHistoryThenCloses() {
    MainActivity activity = start().get();
    web(activity).pushEntryToHistory("https://play.vendor.example/");
    web(activity).pushEntryToHistory("https://play.vendor.example/?page=2");
    // With history to go back through, back calls goBack once and keeps the activity open. A
    // second press with no earlier entry finishes the activity.
    activity.onBackPressed();
    assertEquals(1, web(activity).getGoBackInvocations());
    assertFalse(activity.isFinishing());

    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }
}
