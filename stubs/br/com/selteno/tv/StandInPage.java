/*
 * Shadows WebView so that loads, scripts and layout run without a browser engine.
 */
package br.com.selteno.tv;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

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

  /** The page takes the room it is given, as a browser's view does. */
  @Implementation
  protected void onMeasure(int width, int height) {
    reflector(ViewSize.class, real).setMeasuredDimension(MeasureSpec.getSize(width), MeasureSpec.getSize(height));
  }

  @Implementation
  protected boolean setFrame(int left, int top, int right, int bottom) {
    return reflector(ViewSize.class, real).setFrame(left, top, right, bottom);
  }

  @ForType(View.class)
  interface ViewSize {
    @Direct
    void setMeasuredDimension(int width, int height);

    @Direct
    boolean setFrame(int left, int top, int right, int bottom);
  }

  @Implementation
  @Override
  protected void loadUrl(String url) {
    super.loadUrl(url);
    pushEntryToHistory(url);
    Host.events.add("load " + url);
    new Handler(Looper.getMainLooper()).post(() -> getWebViewClient().onPageFinished(real, url));
  }

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    super.evaluateJavascript(script, callback);
    Host.events.add("js " + script);
    String value = answer;
    // Every script gets the same answer, whatever it says, unlike a real WebView, which passes
    // back the script's own result.
    if (callback != null) new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(value));
  }
}
