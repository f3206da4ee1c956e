/*
 * Drives Cast end to end through the page's script functions: a picker that outlives its activity,
 * device discovery, loading and swapping media, and stopping from the "already casting" dialog.
 * Assertions read Host.events, where CastStandIn records each load and the app's calls into the
 * page appear as js lines.
 */
package br.com.selteno.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 5: the page sends its media to a Cast device. */
@RunWith(RobolectricTestRunner.class)
public class CastTest {
  @Test
  public void pageCastsToAPickedDeviceSwapsMediaAndStops() throws Exception {
    // A picker opened before the activity is recreated leaves no listener of the old activity behind.
    ActivityController<MainActivity> app = Host.launch(false);
    Host.js(app.get(), "castAbrir('https://cdn.streamapp.example/velho.m3u8', 'Velho', '', true)");
    MainActivity a = app.recreate().get();
    assertEquals(true, Host.js(a, "castSuportado()"));
    Host.js(a, "castAbrir('https://cdn.streamapp.example/live.m3u8', 'Canal 1', 'https://cdn.streamapp.example/c1.jpg', true)");
    AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Transmitir para", shadowOf(list).getTitle().toString());
    // With no device yet, the list holds a single searching row. CastStandIn.device then adds a
    // route, and Host.pass(0) lets the picker refresh.
    assertTrue(list.getListView().getAdapter().getItem(0).toString().startsWith("Procurando aparelhos"));
    CastStandIn.device("Sala", true);
    Host.pass(0);
    assertEquals("Sala", list.getListView().getAdapter().getItem(0));
    shadowOf(list).clickOnItem(0);
    Host.pass(0);
    assertTrue(Host.events.contains("cast Sala <- https://cdn.streamapp.example/live.m3u8 type=application/x-mpegURL"
        + " stream=live title=Canal 1 image=https://cdn.streamapp.example/c1.jpg autoplay=true"));
    assertTrue(Host.events.contains("js window.flixCast && window.flixCast.conectado()"));
    // velho.m3u8 was offered only in the picker of the recreated activity; if that picker's
    // listener survived, the new session would load it too.
    assertFalse(Host.events.stream().anyMatch(e -> e.contains("velho.m3u8")));

    // castTrocar sends new media to the open session without a picker. A false fourth argument
    // shows as stream=vod, yet autoplay stays true.
    Host.js(a, "castTrocar('https://cdn.streamapp.example/filme.m3u8', 'Filme', '', false)");
    assertTrue(Host.events.contains("cast Sala <- https://cdn.streamapp.example/filme.m3u8 type=application/x-mpegURL"
        + " stream=vod title=Filme image=none autoplay=true"));

    // While connected, castAbrir asks to stop instead of listing devices, and nothing disconnects
    // until the positive button is pressed.
    Host.js(a, "castAbrir('https://cdn.streamapp.example/live.m3u8', 'Canal 1', '', true)");
    AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Transmitindo em Sala", shadowOf(ask).getTitle().toString());
    assertFalse(Host.events.contains("js window.flixCast && window.flixCast.desconectado()"));
    ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Host.pass(0);
    assertTrue(Host.events.contains("js window.flixCast && window.flixCast.desconectado()"));
  }
}
