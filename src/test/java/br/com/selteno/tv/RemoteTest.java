/*
 * Checks the remote and the lifecycle. Channel and media keys become calls to window.flix
 * functions. Back first closes an HTML5 full-screen view and then asks the page through flixBack
 * whether to stay. Links outside the app's domain open in another activity. Destroy and recreate
 * release the player and restore the WebView history without loading the page again.
 */
package br.com.selteno.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mockito;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 8, 9 and 10: the remote's keys, links and exit, HTML5 full screen, the lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class RemoteTest {
  /**
   * Sends only a key-down; Host.pass(0) then runs what the app posted, such as page evaluations.
   */
  private static void press(MainActivity a, int key) {
    a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
    Host.pass(0);
  }

  @Test
  public void remoteKeysReachThePageAndBackClosesUnlessThePageKeepsIt() throws Exception {
    MainActivity a = Host.launch(true).get();
    press(a, KeyEvent.KEYCODE_CHANNEL_UP);
    press(a, KeyEvent.KEYCODE_CHANNEL_DOWN);
    for (int k : new int[] {KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE}) press(a, k);
    // Events 0 and 1 are the launch's load and its window.close script, so the five key calls are
    // entries 2 to 6, in press order.
    assertEquals(Host.events.subList(2, 7), java.util.List.of("js window.flixChannel && window.flixChannel(1)",
        "js window.flixChannel && window.flixChannel(-1)", "js window.flixPlayPause && window.flixPlayPause()",
        "js window.flixPlayPause && window.flixPlayPause()", "js window.flixPlayPause && window.flixPlayPause()"));

    WebView web = Host.web(a);
    View video = new View(a);
    boolean[] hidden = {false};
    // Showing a custom view hides the WebView and attaches the given view. The next Back must call
    // the callback and detach that view before the page is asked anything.
    web.getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
    assertEquals(View.GONE, web.getVisibility());
    assertTrue(video.isAttachedToWindow());
    press(a, KeyEvent.KEYCODE_BACK);
    assertTrue(hidden[0] && !video.isAttachedToWindow());
    assertEquals(View.VISIBLE, web.getVisibility());

    // StandInPage.answer is what the page's evaluation returns. True keeps the app open; false
    // lets Back finish it.
    StandInPage.answer = "true";
    press(a, KeyEvent.KEYCODE_BACK);
    assertEquals("(window.flixBack ? window.flixBack() : false)", shadowOf(web).getLastEvaluatedJavascript());
    assertFalse(a.isFinishing());
    StandInPage.answer = "false";
    press(a, KeyEvent.KEYCODE_BACK);
    assertTrue(a.isFinishing());
  }

  @Test
  public void appLinksStayOthersOpenOutsideAndSairCloses() throws Exception {
    MainActivity a = Host.launch(false).get();
    WebView web = Host.web(a);
    for (String url : new String[] {"https://x.streamapp.example/a", "https://streamapp.example/b", "https://other.example/c"}) {
      WebResourceRequest req = Mockito.mock(WebResourceRequest.class);
      Mockito.when(req.getUrl()).thenReturn(Uri.parse(url));
      // The apex domain and its subdomains stay in the WebView (false). Other hosts are handed off
      // (true), starting exactly one ACTION_VIEW intent.
      assertEquals(url.contains("other"), shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, req));
    }
    Intent out = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, out.getAction());
    assertEquals("https://other.example/c", out.getDataString());
    assertNull(shadowOf(a).getNextStartedActivity());
    Host.js(a, "sair()");
    assertTrue(a.isFinishing());
  }

  @Test
  public void pauseResumeRecreateAndDestroy() throws Exception {
    ActivityController<MainActivity> app = Host.launch(false);
    MainActivity a = app.get();
    Host.js(a, "play('https://tv.streamapp.example/clip.mkv', false)");
    Host.pass(1000);
    app.pause();
    assertFalse(((androidx.media3.exoplayer.ExoPlayer) ReflectionHelpers.getField(a, "player")).getPlayWhenReady());
    assertTrue(shadowOf(Host.web(a)).wasOnPauseCalled());
    app.resume();
    assertTrue(shadowOf(Host.web(a)).wasOnResumeCalled());

    // Counts page loads before destroying, to prove the recreated activity restores from the
    // Bundle instead of loading again.
    int loads = (int) Host.events.stream().filter(e -> e.startsWith("load ")).count();
    Bundle state = new Bundle();
    app.saveInstanceState(state).pause().stop().destroy();
    // After destroy the player field is null, so nothing keeps the released player.
    assertNull(ReflectionHelpers.getField(a, "player"));
    assertTrue(shadowOf(Host.web(a)).wasDestroyCalled());
    MainActivity again = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup(state).get();
    Host.pass(0);
    assertEquals(loads, Host.events.stream().filter(e -> e.startsWith("load ")).count());
    // The restored history's current entry must be the URL the old WebView showed.
    assertEquals(Host.web(a).getUrl(), Host.web(again).copyBackForwardList().getCurrentItem().getUrl());
  }
}
