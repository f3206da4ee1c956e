package br.com.selteno.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void phoneOpensThePanel() throws Exception {
    MainActivity a = Host.launch(false).get();
    WebView web = Host.web(a);
    System.out.println(Host.events);
    assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://tv.streamapp.example/?r="));
    assertTrue(web.getSettings().getUserAgentString().endsWith(" FlixTVApp"));
  }
}
