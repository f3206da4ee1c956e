/*
 * Exercises the native ExoPlayer that the page drives through the AndroidPlayer bridge. Each test
 * launches the phone activity and reaches its private player and views by reflection. It calls
 * bridge methods with Host.js and advances time with Host.pass. It then checks the calls the app
 * makes back into window.flixNative, as recorded in Host.events.
 */
package br.com.selteno.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;

import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.text.Cue;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 2, 3 and 4: the native player that the page drives through the AndroidPlayer bridge. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
  private static final String SERVER = "https://tv.streamapp.example/";
  private MainActivity a;
  private ExoPlayer player;
  private View video;

  @Before
  public void launch() throws Exception {
    a = Host.launch(false).get();
    player = ReflectionHelpers.getField(a, "player");
    video = ReflectionHelpers.getField(a, "videoTexture");
  }

  /**
   * Matches the exact recorded text, including the guard prefix the app puts before each call.
   */
  private boolean saw(String script) {
    return Host.events.contains("js window.flixNative && window.flixNative." + script);
  }

  @Test
  public void pagePlaysPausesSeeksPlacesAndStopsTheVideo() throws Exception {
    Host.js(a, "play('" + SERVER + "clip.mkv', false)");
    Host.pass(1500);
    assertTrue(player.isPlaying());
    assertEquals(View.VISIBLE, video.getVisibility());
    // A tick carries three values. The regex wants a nonzero position first, then 4000 (the clip's
    // length in ms), then true for playing.
    assertTrue(Host.events.stream().anyMatch(e -> e.matches(".*flixNative\\.tick\\([1-9]\\d*,4000,true\\)")));

    Host.js(a, "setBounds(10, 20, 160, 90, 160)"); // the WebView is 320 wide: twice the page's
    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) video.getLayoutParams();
    // Page units scale by 320/160 = 2. Left 10 and top 20 become margins 20 and 40, and 160x90
    // becomes 320x180.
    assertEquals(List.of(320, 180, 20, 40), List.of(lp.width, lp.height, lp.leftMargin, lp.topMargin));
    Host.js(a, "setMuted(true)");
    assertEquals(0f, player.getVolume(), 0);
    Host.js(a, "pause()");
    assertFalse(player.getPlayWhenReady());
    Host.js(a, "resume()");
    Host.js(a, "seekTo(3.5)");
    // seekTo takes seconds, so 3.5 lands at 3500 ms or later, and one more second passes the end
    // of the 4000 ms clip.
    assertTrue(player.getPlayWhenReady() && player.getCurrentPosition() >= 3500);
    Host.pass(1000);
    assertTrue(saw("ended()"));

    Host.js(a, "setVisible(false)");
    assertEquals(View.INVISIBLE, video.getVisibility());
    Host.js(a, "setFullscreen()");
    assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, video.getLayoutParams().width);
    assertEquals(View.VISIBLE, video.getVisibility());
    Host.js(a, "stop()");
    assertEquals(View.INVISIBLE, video.getVisibility());
    assertEquals(0, player.getMediaItemCount());
  }

  @Test
  public void failingUrlIsReloadedAfterAGrowingDelay() throws Exception {
    Host.js(a, "play('" + SERVER + "missing.mkv', true)");
    for (int n = 1; n <= 2; n++) {
      for (int t = 0; t < 8000 && !saw("recovering(" + n + ")"); t += 100) Host.pass(100);
      assertTrue(saw("error('ERROR_CODE_IO_BAD_HTTP_STATUS')") && saw("recovering(" + n + ")"));
      // Retry n waits about n seconds. At n*1000-200 ms after recovering(n) the player is still
      // idle, and 300 ms later it is buffering, so retry 1 reloads near 1 s and retry 2 near 2 s.
      Host.pass(n * 1000 - 200);
      assertEquals(Player.STATE_IDLE, player.getPlaybackState());
      Host.pass(300);
      assertEquals(Player.STATE_BUFFERING, player.getPlaybackState());
    }
  }

  @Test
  public void stalledStreamIsReloadedAfterTwentyTicks() throws Exception {
    Host.js(a, "play('" + SERVER + "stall/live.mkv', true)");
    // The reload must come after 9.8 s and no later than 10.2 s of playing the stalled stream.
    Host.pass(9800);
    assertFalse(saw("recovering(1)"));
    Host.pass(400);
    assertTrue(saw("recovering(1)"));
  }

  @Test
  public void pageListsAndChoosesAudioAndSubtitleTracks() throws Exception {
    Host.js(a, "play('" + SERVER + "tracks.mkv', false)");
    Host.pass(1200);
    // Ids are group:track indices of the current tracks. Portuguese audio starts selected and the
    // text track starts off.
    assertTrue(saw("faixas({\"audio\":[{\"id\":\"0:0\",\"nome\":\"Português\",\"lang\":\"pt\",\"sel\":true},"
        + "{\"id\":\"1:0\",\"nome\":\"English\",\"lang\":\"en\",\"sel\":false}],"
        + "\"legenda\":[{\"id\":\"2:0\",\"nome\":\"Legendas\",\"lang\":\"pt\",\"sel\":false}]})"));

    TrackSelectionParameters before = player.getTrackSelectionParameters();
    // A missing group, a group of the wrong type and a malformed id must all be ignored, leaving
    // the parameters unchanged.
    for (String bad : new String[] {"setFaixaAudio('5:0')", "setLegenda('0:0')", "setLegenda('x')"}) Host.js(a, bad);
    assertEquals(before, player.getTrackSelectionParameters());

    Host.js(a, "setFaixaAudio('1:0')");
    Host.js(a, "setLegenda('2:0')");
    Host.pass(200);
    assertTrue(player.getCurrentTracks().getGroups().get(1).isTrackSelected(0));
    assertTrue(player.getCurrentTracks().getGroups().get(2).isTrackSelected(0));
    View legenda = ReflectionHelpers.getField(a, "legendaView");
    boolean shown = false;
    // Cues appear only when playback reaches one, so this waits up to 3 s for either line of the
    // subtitle file.
    for (int t = 0; t < 3000 && !shown; t += 100) {
      Host.pass(100);
      List<Cue> cues = ReflectionHelpers.getField(legenda, "cues");
      shown = !cues.isEmpty() && List.of("Olá, mundo", "Tchau").contains(cues.get(0).text.toString());
    }
    assertTrue(shown);

    // An empty id disables the text track type and clears the view's cues at once, with no time
    // passing.
    Host.js(a, "setLegenda('')");
    assertTrue(player.getTrackSelectionParameters().disabledTrackTypes.contains(androidx.media3.common.C.TRACK_TYPE_TEXT));
    assertTrue(((List<?>) ReflectionHelpers.getField(legenda, "cues")).isEmpty());
  }
}
