package br.com.selteno.tv;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stand-in for the device's audio output: an AudioTrack plays the frames written to it at its
 * sample rate by the device's clock, so the player's audio clock keeps time with the looper.
 */
@Implements(AudioTrack.class)
public class AudioOut extends ShadowAudioTrack {
  @RealObject private AudioTrack track;
  private double played;
  private long last = -1;

  @Implementation
  @Override
  protected int getPlaybackHeadPosition() {
    long now = SystemClock.uptimeMillis();
    // The head advances only when read, by uptime since the last read while playing, capped at
    // ShadowAudioTrack's count.
    if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING && last >= 0)
      played += (now - last) * track.getSampleRate() / 1000.0;
    last = now;
    played = Math.min(played, super.getPlaybackHeadPosition());
    return (int) played;
  }

  /** Like a device without audio timestamps: the player reads the playback head instead. */
  @Implementation
  protected boolean getTimestamp(android.media.AudioTimestamp t) {
    return false;
  }

  @Implementation
  @Override
  protected void flush() {
    super.flush();
    played = 0;
  }
}
