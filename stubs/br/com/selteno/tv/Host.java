/*
 * Drives MainActivity under Robolectric. launch clears the shared event log, resets the page
 * answer and the served folder, empties the FileProvider path cache, sets the UI mode to TV or
 * normal, then builds the activity. pass moves the main looper forward in 20 ms steps and sleeps
 * the same real time at each step. js parses a call string, finds the AndroidPlayer method with
 * that name and argument count, and invokes it.
 */
package br.com.selteno.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.res.Configuration;
import android.os.Looper;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the device that runs the app: launches MainActivity in Robolectric as a phone or
 * a TV, lets time pass and makes the page's calls on the AndroidPlayer bridge. The start command
 * (Console) and the tests share it.
 */
public final class Host {
  /** What the app did, in order: "load URL", "js SCRIPT", "cast DEVICE <- MEDIA", "store: FLOW". */
  public static final List<String> events = Collections.synchronizedList(new ArrayList<>());

  private Host() {}

  public static ActivityController<MainActivity> launch(boolean tv) throws IOException {
    events.clear();
    StandInPage.answer = "false";
    StubServer.serve(null);
    // a new device: the FileProvider's paths of an earlier run (its cache folder) are gone
    ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    UiModeManager umm = RuntimeEnvironment.getApplication().getSystemService(UiModeManager.class);
    shadowOf(umm).setCurrentModeType(tv ? Configuration.UI_MODE_TYPE_TELEVISION : Configuration.UI_MODE_TYPE_NORMAL);
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
    pass(0);
    return c;
  }

  /** Lets ms of the device's time pass, in steps of real time, so the player's threads keep up. */
  public static void pass(long ms) {
    pass(ms, () -> {});
  }

  /** As pass(ms), running each after every step. */
  public static void pass(long ms, Runnable each) {
    long step = 20;
    for (long t = 0; t <= ms; t += step) {
      shadowOf(Looper.getMainLooper()).idleFor(t == 0 ? 0 : step, TimeUnit.MILLISECONDS);
      try {
        Thread.sleep(t == 0 ? 0 : step); // media3 reads the real clock too (System.nanoTime)
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      each.run();
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  public static WebView web(MainActivity a) {
    return ReflectionHelpers.getField(a, "web");
  }

  /** The page's call on the bridge, as JavaScript writes it: play("u", true), seekTo(12.5). */
  public static Object js(MainActivity a, String call) throws Exception {
    Object bridge = shadowOf(web(a)).getJavascriptInterface("AndroidPlayer");
    String name = call.substring(0, call.indexOf('(')).trim();
    List<String> args = splitArgs(call.substring(call.indexOf('(') + 1, call.lastIndexOf(')')));
    for (Method m : bridge.getClass().getMethods()) {
      if (!m.getName().equals(name) || m.getParameterCount() != args.size()
          || !m.isAnnotationPresent(android.webkit.JavascriptInterface.class)) continue;
      Object[] v = new Object[args.size()];
      Class<?>[] types = m.getParameterTypes();
      for (int i = 0; i < v.length; i++) v[i] = convert(args.get(i), types[i]);
      m.setAccessible(true);
      Object r = m.invoke(bridge, v);
      pass(0);
      return r;
    }
    throw new IllegalArgumentException("no bridge method " + call);
  }

  private static Object convert(String s, Class<?> t) {
    if (t == String.class) return s.equals("null") ? null : s.replaceAll("^[\"']|[\"']$", "");
    if (t == boolean.class) return Boolean.parseBoolean(s);
    if (t == int.class) return (int) Double.parseDouble(s);
    return Double.parseDouble(s);
  }

  private static List<String> splitArgs(String s) {
    List<String> out = new ArrayList<>();
    StringBuilder cur = new StringBuilder();
    char quote = 0;
    for (char ch : s.toCharArray()) {
      if (quote == 0 && ch == ',') {
        out.add(cur.toString().trim());
        cur.setLength(0);
        continue;
      }
      if (ch == '"' || ch == '\'') quote = quote == 0 ? ch : quote == ch ? 0 : quote;
      cur.append(ch);
    }
    if (!cur.toString().trim().isEmpty() || !out.isEmpty()) out.add(cur.toString().trim());
    return out;
  }
}
