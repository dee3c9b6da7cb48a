/*
 * Runs an HTML game in a full-screen WebView and decides whether it comes from files packed in the
 * app's assets or from the live game host. On first start it opens a migration page on the legacy
 * host, then continues when one of three things happens first: a finished load carrying
 * origin_migrated=1, a main-frame error, or a five-second timeout. Later starts skip this step.
 * The release check fetches release.json on a background thread, then on the UI thread loads the
 * bundled game, the remote game, or the bundled game plus an update dialog. Session cookies for
 * one origin are saved to SharedPreferences on pause and destroy, and restored before the WebView
 * is built.
 */
package com.fennoria.backpackrelics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

public class MainActivity extends Activity {
  private static final String GAME_ORIGIN = "https://play.vendor.example/";
  private static final String LEGACY_GAME_ORIGIN = "https://legacy.vendor.example/";
  private static final String FIXXO_ORIGIN = "https://vendor.example";
  /**
   * Preference key that, once set to true, makes later launches skip the migration page.
   */
  private static final String ORIGIN_MIGRATION_PREF = "origin_migrated_v45";
  private static final String COOKIE_PREF = "fixxo_session_cookie";
  /**
   * Compared with the webVersion in release.json: a remote value of 49 switches to the live site,
   * while 48 or lower keeps the bundled copy.
   */
  private static final int BUNDLED_WEB_VERSION = 48;

  private WebView webView;
  private Handler mainHandler;
  /**
   * Set while the migration page is loading. The first of the timeout, the finished load or the
   * main-frame error clears it, so checkReleaseAndLoad runs only once per migration attempt.
   */
  private boolean originMigrationPending = false;
  /**
   * Volatile because shouldInterceptRequest reads it on a WebView worker thread while the UI
   * thread writes it.
   */
  private volatile boolean useRemoteAssets = false;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    getWindow().setStatusBarColor(Color.rgb(23, 33, 43));
    getWindow().setNavigationBarColor(Color.rgb(23, 33, 43));

    CookieManager cookies = CookieManager.getInstance();
    cookies.setAcceptCookie(true);
    // Cookies are restored before the WebView exists, so the first page request already carries
    // them.
    restoreFixxoCookies(cookies);

    webView = new WebView(this);
    webView.setBackgroundColor(Color.rgb(18, 25, 32));
    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setDatabaseEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setMediaPlaybackRequiresUserGesture(false);
    settings.setUserAgentString(settings.getUserAgentString() + " BackpackRelicsAndroid/48");
    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    webView.setWebChromeClient(new WebChromeClient());
    webView.setWebViewClient(new BundledGameClient());
    setContentView(webView);

    mainHandler = new Handler(Looper.getMainLooper());
    startOriginMigrationOrLoad();
  }

  @Override protected void onPause() {
    // Cookies are saved before the WebView is paused.
    super.onPause(); persistFixxoCookies(); webView.onPause();
  }

  @Override protected void onResume() {
    super.onResume();
    webView.onResume();
  }

  @Override protected void onDestroy() {
    persistFixxoCookies();
    webView.destroy();
    super.onDestroy();
  }

  @Override public void onBackPressed() {
    if (webView.canGoBack()) {
      webView.goBack();
      return;
    }
    super.onBackPressed();
  }

  /**
   * The stored text has the "a=1; b=2" shape returned by getCookie. Splitting on a semicolon plus
   * spaces gives "a=1" and "b=2", and each is set again with a one-year Max-Age. An empty
   * preference yields one empty piece, which is skipped.
   */
  private void restoreFixxoCookies(CookieManager cookies) {
    String stored = getSharedPreferences("backpack_relics", MODE_PRIVATE)
      .getString(COOKIE_PREF, "");
    for (String nameValue : stored.split(";\\s*")) {
      if (!nameValue.isEmpty() && nameValue.contains("=")) {
        cookies.setCookie(FIXXO_ORIGIN, nameValue + "; Path=/; Secure; SameSite=None; Max-Age=31536000");
      }
    }
    cookies.flush();
  }

  /**
   * Writes only when a cookie exists, so an empty cookie jar keeps the previously saved value.
   */
  private void persistFixxoCookies() {
    String cookie = CookieManager.getInstance().getCookie(FIXXO_ORIGIN);
    if (cookie != null && !cookie.isEmpty()) {
      getSharedPreferences("backpack_relics", MODE_PRIVATE)
        .edit()
        .putString(COOKIE_PREF, cookie)
        .apply();
    }
    CookieManager.getInstance().flush();
  }

  /**
   * Reads the whole text asset as UTF-8 and ends every line, including the last one, with '\n'.
   */
  private String readAsset(String path) throws IOException {
    try (InputStream input = getAssets().open(path);
         BufferedReader reader = new BufferedReader(
             new InputStreamReader(input, StandardCharsets.UTF_8))) {
      StringBuilder out = new StringBuilder();
      String line;
      while ((line = reader.readLine()) != null) out.append(line).append('\n');
      return out.toString();
    }
  }

  /**
   * Exact host match only: subdomains and a null host return false.
   */
  private boolean trustedGameHost(String host) {
    return "play.vendor.example".equals(host) ||
           "legacy.vendor.example".equals(host);
  }

  private void startOriginMigrationOrLoad() {
    SharedPreferences preferences = getSharedPreferences("backpack_relics", MODE_PRIVATE);
    if (preferences.getBoolean(ORIGIN_MIGRATION_PREF, false)) {
      checkReleaseAndLoad();
      return;
    }
    originMigrationPending = true;
    webView.loadUrl(LEGACY_GAME_ORIGIN + "origin-migrate.html?v=45");
    // Five-second fallback that starts the release check if neither page callback has ended the
    // migration.
    mainHandler.postDelayed(() -> {
      if (originMigrationPending && !isFinishing() && !isDestroyed()) {
        originMigrationPending = false;
        checkReleaseAndLoad();
      }
    }, 5000L);
  }

  private void checkReleaseAndLoad() {
    // The network fetch runs off the main thread. Any failure leaves info null, which falls
    // through to the bundled game.
    new Thread(() -> {
      ReleaseInfo info = null;
      try { info = fetchReleaseInfo(); } catch (Exception ignored) {}
      ReleaseInfo finalInfo = info;
      runOnUiThread(() -> {
        if (isFinishing() || isDestroyed()) return;
        // With VERSION_CODE 48, a minimumApkVersion of 49 shows the bundled game plus the dialog.
        // A minimum of 48 with a webVersion of 50 loads the remote game with ?android_web=50.
        if (finalInfo != null && finalInfo.minimumApkVersion > BuildConfig.VERSION_CODE) {
          loadBundledGame();
          showRequiredApkUpdate(finalInfo);
        } else if (finalInfo != null && finalInfo.webVersion > BUNDLED_WEB_VERSION) {
          useRemoteAssets = true;
          webView.loadUrl(GAME_ORIGIN + "?android_web=" + finalInfo.webVersion);
        } else {
          loadBundledGame();
        }
      });
    }, "relic-release-check").start();
  }

  private ReleaseInfo fetchReleaseInfo() throws Exception {
    // The timestamp makes every URL unique, and together with the no-cache header it prevents a
    // cached response.
    URL url = new URL(GAME_ORIGIN + "release.json?t=" + System.currentTimeMillis());
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setConnectTimeout(3500); connection.setReadTimeout(3500);
    connection.setUseCaches(false);
    connection.setRequestProperty("Cache-Control", "no-cache");
    try {
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Release metadata unavailable");
      StringBuilder body = new StringBuilder();
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
        // Lines are joined without separators, which leaves JSON parsing unaffected.
        String line; while ((line = reader.readLine()) != null) body.append(line);
      }
      JSONObject root = new JSONObject(body.toString());
      String apkUrl = root.getString("apkUrl");
      Uri apk = Uri.parse(apkUrl);
      // An apkUrl that is not https on one of the two game hosts discards the whole result, so the
      // caller falls back to the bundled game.
      if (!"https".equals(apk.getScheme()) || !trustedGameHost(apk.getHost())) throw new IOException("Untrusted APK URL");
      // latestApkVersion defaults to minimumApkVersion when the field is missing.
      return new ReleaseInfo(root.getInt("webVersion"), root.getInt("minimumApkVersion"), root.optInt("latestApkVersion", root.getInt("minimumApkVersion")), apkUrl);
    } finally { connection.disconnect(); }
  }

  private void loadBundledGame() {
    useRemoteAssets = false;
    try {
      // Using the game origin as the base URL makes relative requests resolve to the game host,
      // where shouldInterceptRequest serves them from assets.
      webView.loadDataWithBaseURL(GAME_ORIGIN, readAsset("www/index.html"), "text/html", "UTF-8", GAME_ORIGIN);
    } catch (IOException error) {
      // Fallback page shown when www/index.html cannot be read.
      webView.loadData("<h1>Backpack Relics</h1><p>Resources could not be loaded.</p>", "text/html", "UTF-8");
    }
  }

  private void showRequiredApkUpdate(ReleaseInfo info) {
    // The German text is used only when the language code is exactly "de"; every other locale gets
    // English.
    boolean german = Locale.getDefault().getLanguage().equals("de");
    new AlertDialog.Builder(this)
      .setTitle(german ? "Neue App-Version verfügbar" : "New app version available")
      .setMessage(
        german
          ? "Für dieses größere Update wird Backpack Relics " + info.latestApkVersion +
            " benötigt. Du kannst mit der installierten Version weiterspielen oder den Download jetzt öffnen."
          : "This larger update requires Backpack Relics " + info.latestApkVersion +
            ". You can keep playing the installed version or open the download now."
      )
      .setPositiveButton(german ? "JETZT LADEN" : "DOWNLOAD", (dialog, button) -> {
        // If no app can handle the link, the download URL is opened inside the WebView instead.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.apkUrl))); }
        catch (Exception ignored) { webView.loadUrl(info.apkUrl); }
      })
      .setNegativeButton(german ? "SPÄTER" : "LATER", null)
      .setCancelable(true)
      .show();
  }

  private static final class ReleaseInfo {
    final int webVersion;
    final int minimumApkVersion;
    final int latestApkVersion;
    final String apkUrl;

    ReleaseInfo(int webVersion, int minimumApkVersion, int latestApkVersion, String apkUrl) {
      this.webVersion = webVersion;
      this.minimumApkVersion = minimumApkVersion;
      this.latestApkVersion = latestApkVersion;
      this.apkUrl = apkUrl;
    }
  }

  private final class BundledGameClient extends WebViewClient {
    @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
      Uri url = request.getUrl();
      // In remote mode every request goes to the network unchanged.
      if (useRemoteAssets) return null;
      if (!trustedGameHost(url.getHost())) return null;
      String path = url.getPath();
      // "/" maps to index.html, and "/img/a.png" becomes the asset "www/img/a.png".
      if (path == null || path.equals("/")) path = "/index.html";
      // Any path containing ".." is sent to the network rather than looked up in assets.
      if (path.contains("..")) return null;
      try {
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // Extensions unknown to MimeTypeMap fall back to the manifest type for .webmanifest files
        // and to a generic binary type otherwise.
        if (mime == null) mime = path.endsWith(".webmanifest") ? "application/manifest+json" : "application/octet-stream";
        // A missing asset throws IOException and returns null, so the request then goes to the
        // network.
        return new WebResourceResponse(mime, "UTF-8", getAssets().open("www" + path));
      } catch (IOException error) { return null; }
    }

    @Override public void onPageFinished(WebView view, String loadedUrl) {
      super.onPageFinished(view, loadedUrl);
      Uri loaded = Uri.parse(loadedUrl);
      // Migration counts as done only for a page on the game host whose query has
      // origin_migrated=1.
      if (originMigrationPending && "play.vendor.example".equals(loaded.getHost()) &&
          "1".equals(loaded.getQueryParameter("origin_migrated"))) {
        originMigrationPending = false;
        // The null token removes every pending callback on this handler, including the five-second
        // timeout.
        mainHandler.removeCallbacksAndMessages(null);
        getSharedPreferences("backpack_relics", MODE_PRIVATE)
          .edit().putBoolean(ORIGIN_MIGRATION_PREF, true).apply();
        checkReleaseAndLoad();
      }
    }

    @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      super.onReceivedError(view, request, error);
      // Only main-frame failures end the migration; failed subresources are ignored.
      if (originMigrationPending && request.isForMainFrame()) {
        originMigrationPending = false;
        mainHandler.removeCallbacksAndMessages(null);
        checkReleaseAndLoad();
      }
    }

    @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      Uri url = request.getUrl();
      // The game hosts and the bare vendor host stay inside the WebView.
      if (trustedGameHost(url.getHost()) || "vendor.example".equals(url.getHost())) {
        return false;
      }
      // External main-frame links open in the system browser.
      if (request.isForMainFrame()) {
        startActivity(new Intent(Intent.ACTION_VIEW, url));
      }
      // Returning true cancels the WebView load of an external main-frame link. External subframe
      // loads return false and still load in their frame.
      return request.isForMainFrame();
    }
  }
}
