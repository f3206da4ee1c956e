package br.com.selteno.tv;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the web panel page that the WebView would show (no browser engine runs here).
 * Each URL loaded and each script the app runs in the page go to {@link Host#events}; a load
 * finishes at once (onPageFinished), and a script's callback gets {@link #answer}, what the
 * page's functions return (e.g. flixBack()).
 */
@Implements(WebView.class)
public class StandInPage extends ShadowWebView {
  public static String answer = "false";
  @RealObject private WebView real;

  @org.robolectric.annotation.Resetter
  public static void reset() {
    answer = "false";
    ShadowWebView.reset();
  }

  @Implementation
  @Override
  protected void loadUrl(String url) {
    super.loadUrl(url);
    Host.events.add("load " + url);
    new Handler(Looper.getMainLooper()).post(() -> getWebViewClient().onPageFinished(real, url));
  }

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    super.evaluateJavascript(script, callback);
    Host.events.add("js " + script);
    String value = answer;
    if (callback != null) new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(value));
  }
}
