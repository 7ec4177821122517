/*
 * Sets up the single WebView screen. onCreate enables JavaScript and DOM storage, adds the
 * StrongNotesNative bridge and PageClient, and then loads the page named by the launching intent.
 * onNewIntent loads a later page into the same WebView. Further work goes through UiTask numbers:
 * 2 on the UI thread when the startup sound is on, 1 on a new background thread, and 4 from
 * PageClient whenever a page finishes.
 */
package com.strongnotes.app;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.bridge.NativeBridge;
import app.bridge.UiTask;

import blog.strongnotes.app.beta.R;

/**
 * The app's only screen: a WebView that shows the web page, with the splash over it until the page
 * has loaded. The page reaches the native side through the "StrongNotesNative" bridge.
 */
public final class MainActivity extends Activity {
  public MediaPlayer startupPlayer;
  public View splashLayout;
  public WebView webView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    splashLayout = findViewById(R.id.splashLayout);
    webView = findViewById(R.id.webView);
    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    // Added before loadUrl so the first page can already see the bridge, because an interface
    // takes effect on the next page load.
    webView.addJavascriptInterface(new NativeBridge(this), "StrongNotesNative");
    webView.setWebViewClient(new PageClient(this));
    // A notification hands the page to open in the "url" extra; without one the home page opens.
    String url = getIntent().getStringExtra("url");
    webView.loadUrl("https://strongnotes.example/" + (url == null ? "app.php#home" : url));
    // The startup sound plays unless the page turned it off.
    if (getSharedPreferences("strongnotes_native", MODE_PRIVATE).getBoolean("startup_sound", true)) {
      startupPlayer = MediaPlayer.create(this, R.raw.startup);
      runOnUiThread(new UiTask(this, 2));
    }
    // The content pack update makes network calls, so it runs off the UI thread.
    new Thread(new UiTask(this, 1)).start();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes later getIntent calls return this newest intent instead of the launch one.
    setIntent(intent);
    // A notification tapped while the app is open loads its page in the running WebView.
    String url = intent.getStringExtra("url");
    // An intent without the extra leaves the current page as it is.
    if (url != null) webView.loadUrl("https://strongnotes.example/" + url);
  }

  /**
   * Fades the splash out once the page has loaded.
   */
  public static final class PageClient extends WebViewClient {
    public final MainActivity activity;

    public PageClient(MainActivity activity) {
      this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      // onPageFinished arrives on the UI thread, so the task runs directly. It fires for every
      // finished load, including pages opened later through onNewIntent.
      new UiTask(activity, 4).run();
    }
  }
}
