/*
 * Checks what launch sets up: the first load with a numeric r parameter, the injected window.close
 * bridge, WebView settings, the user agent suffixes and the window mode. A phone draws edge to
 * edge, applies system insets as root padding and hides the bars only in landscape. A TV gets
 * FLAG_FULLSCREEN and an extra agent token.
 */
package br.com.selteno.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 1: the app opens the panel, on a phone and on a TV. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
  /**
   * Mask of the two bar types that the landscape and portrait checks compare.
   */
  private static final int BARS = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();

  @Test
  public void phoneOpensThePanelEdgeToEdgeAndHidesTheBarsInLandscape() throws Exception {
    ActivityController<MainActivity> app = Host.launch(false);
    MainActivity a = app.get();
    WebView web = Host.web(a);
    assertTrue(Host.events.get(0).matches("load https://tv\\.streamapp\\.example/\\?r=\\d+"));
    assertEquals("js window.close=function(){try{AndroidPlayer.sair()}catch(e){}};", Host.events.get(1));
    WebSettings s = web.getSettings();
    assertTrue(s.getJavaScriptEnabled() && s.getDomStorageEnabled());
    assertTrue(s.getUserAgentString().endsWith(" FlixTVApp"));
    assertNotNull(shadowOf(web).getJavascriptInterface("AndroidPlayer"));

    Window w = a.getWindow();
    assertEquals(0, w.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    assertFalse(w.decorFitsSystemWindows());
    View root = (View) web.getParent();
    assertEquals(0xFF0A0C0F, ((ColorDrawable) root.getBackground()).getColor());
    // System bar insets of 24 at the top and 48 at the bottom must come back as the same root
    // padding. This keeps the page off the bars while drawing edge to edge.
    ViewCompat.dispatchApplyWindowInsets(root, new WindowInsetsCompat.Builder()
        .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48)).build());
    assertEquals(24, root.getPaddingTop());
    assertEquals(48, root.getPaddingBottom());

    RuntimeEnvironment.setQualifiers("+land");
    app.configurationChange();
    // The same instance after the change means the activity handles rotation itself instead of
    // being recreated.
    assertSame(a, app.get());
    // Landscape requests both bars hidden, leaving no BARS bits; portrait asks for both again.
    assertEquals(0, w.getInsetsController().getRequestedVisibleTypes() & BARS);
    RuntimeEnvironment.setQualifiers("+port");
    app.configurationChange();
    assertEquals(BARS, w.getInsetsController().getRequestedVisibleTypes() & BARS);
  }

  @Test
  public void tvOpensThePanelFullScreen() throws Exception {
    MainActivity a = Host.launch(true).get();
    assertTrue(Host.web(a).getSettings().getUserAgentString().endsWith(" FlixTVApp FlixTV-TV"));
    // A nonzero flag means the TV window is full screen, where the phone's was zero.
    assertNotEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
  }
}
