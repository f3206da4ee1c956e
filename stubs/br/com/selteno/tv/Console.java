/*
 * Each command runs, then Host.pass(0) lets posted work finish. Report then prints the new
 * Host.events, any started activities, and each state line whose text differs from the last one
 * printed.
 */
package br.com.selteno.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Tracks;
import androidx.media3.common.text.Cue;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.mockito.Mockito;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the device's screen and its user: the start command. Runs MainActivity in
 * Robolectric with the stand-ins, reads commands one a line (README.md) from standard input or
 * the file named by -Dinput, and prints what the app does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Console {
  private ActivityController<MainActivity> app;
  private final Map<String, String> shown = new HashMap<>();
  private int printed;

  public static void main(String[] args) {
    // Running the class through JUnitCore lets RobolectricTestRunner build the Android environment
    // before any command is read. The exit status is 1 if the run failed.
    Result r = new JUnitCore().run(Console.class);
    r.getFailures().forEach(f -> System.err.println(f.getTrace()));
    System.exit(r.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    String file = System.getProperty("input");
    BufferedReader in = new BufferedReader(file == null ? new InputStreamReader(System.in) : new FileReader(file));
    for (String line; (line = in.readLine()) != null; ) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) continue;
      System.out.println("> " + line);
      try {
        // The first word picks the command and the rest, after its spaces, is the argument. A
        // failing command prints its exception and the loop goes on.
        command(line.split("\\s+")[0], line.replaceFirst("^\\S+\\s*", ""));
      } catch (Exception e) {
        System.out.println("! " + e);
      }
      report(false);
    }
  }

  private void command(String verb, String arg) throws Exception {
    MainActivity a = app == null ? null : app.get();
    WebView web = a == null ? null : Host.web(a);
    switch (verb) {
      case "serve":
        System.out.println("server " + StubServer.serve(new File(arg)));
        break;
      case "store":
        PlayStoreStandIn.offline(arg.equals("offline"));
        if (arg.equals("none")) PlayStoreStandIn.store().setUpdateNotAvailable();
        else if (arg.startsWith("running")) PlayStoreStandIn.running(Integer.parseInt(arg.replaceAll("\\D", "")));
        else if (!arg.equals("offline")) PlayStoreStandIn.store().setUpdateAvailable(Integer.parseInt(arg.replaceAll("\\D", "")));
        break;
      case "installer":
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .setInstallSourceInfo("br.com.selteno.tv", arg, arg.equals("none") ? null : arg);
        break;
      case "launch":
        app = Host.launch(arg.equals("tv"));
        break;
      case "js":
        Object r = Host.js(a, arg);
        if (r != null) System.out.println("page <- " + r);
        break;
      case "answer":
        StandInPage.answer = arg;
        break;
      case "link":
        WebResourceRequest req = Mockito.mock(WebResourceRequest.class);
        Mockito.when(req.getUrl()).thenReturn(Uri.parse(arg));
        // As with a real WebView, the URL loads only when the app's WebViewClient does not take it
        // over.
        if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, req)) web.loadUrl(arg);
        break;
      case "close": // window.close() does what the app's script, injected after the last load, made of it
        List<String> e = Host.events.subList(Host.events.lastIndexOf("load " + web.getUrl()), Host.events.size());
        if (e.stream().anyMatch(x -> x.startsWith("js window.close=function(){try{AndroidPlayer.sair()"))) Host.js(a, "sair()");
        break;
      case "fullscreen":
        if (arg.equals("show")) web.getWebChromeClient().onShowCustomView(new View(a), () -> System.out.println("page: full screen ended"));
        else web.getWebChromeClient().onHideCustomView();
        break;
      case "key":
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + arg);
        // A press is a down and an up sent back to back, with no time between them.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        break;
      case "rotate":
        RuntimeEnvironment.setQualifiers(arg.startsWith("land") ? "+land" : "+port");
        app.configurationChange();
        break;
      case "pause":
        app.pause();
        break;
      case "resume":
        app.resume();
        break;
      case "recreate":
        app.recreate();
        break;
      case "destroy":
        app.pause().stop().destroy();
        break;
      case "wait":
        Host.pass(Long.parseLong(arg), () -> report(true));
        break;
      case "device":
        CastStandIn.device(arg.replaceFirst("^\\S+\\s*", ""), arg.startsWith("add"));
        break;
      case "pick":
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Integer.parseInt(arg));
        break;
      case "press":
        for (Button b : buttons(a))
          if (b.getVisibility() == View.VISIBLE && b.getText().toString().equals(arg)) b.performClick();
        break;
      case "png":
        View d = a.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xFF000000); // a screen is black where nothing draws
        d.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream(arg)) {
          bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + arg);
        break;
      default:
        throw new IllegalArgumentException("unknown command " + verb);
    }
    Host.pass(0);
  }

  /** The open dialog's buttons, then the gate's. */
  private static List<Button> buttons(MainActivity a) {
    List<Button> out = new ArrayList<>();
    Dialog d = ShadowDialog.getLatestDialog();
    if (d instanceof AlertDialog && d.isShowing())
      for (int w : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL})
        if (((AlertDialog) d).getButton(w) != null) out.add(((AlertDialog) d).getButton(w));
    Button gate = ReflectionHelpers.getField(a, "gateBtn");
    if (gate != null) out.add(gate);
    return out;
  }

  /** Prints what the app did since the last report; during a wait, the player only through its ticks. */
  private void report(boolean waiting) {
    synchronized (Host.events) {
      while (printed < Host.events.size()) System.out.println(Host.events.get(printed++));
    }
    for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
      System.out.println("activity " + i.getAction() + " " + i.getData() + " type=" + i.getType()
          + " flags=0x" + Integer.toHexString(i.getFlags()));
    if (app == null) return;
    MainActivity a = app.get();
    Window w = a.getWindow();
    View root = ReflectionHelpers.getField(a, "rootLayout");
    int bars = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
    state("window", (w.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0 ? "full screen"
        : "edge to edge " + !w.decorFitsSystemWindows() + ", bars "
            + ((w.getInsetsController().getRequestedVisibleTypes() & bars) == bars ? "shown" : "hidden")
            + ", root padding " + root.getPaddingLeft() + "," + root.getPaddingTop() + "," + root.getPaddingRight()
            + "," + root.getPaddingBottom());
    ExoPlayer p = ReflectionHelpers.getField(a, "player");
    // The array names Player's state constants, 1 for idle through 4 for ended.
    if (!waiting) state("player", p == null ? "released" : "url=" + ReflectionHelpers.getField(a, "currentUrl")
        + " state=" + new String[] {"", "idle", "buffering", "ready", "ended"}[p.getPlaybackState()] + " playing=" + p.isPlaying() + " pos=" + p.getCurrentPosition()
        + " dur=" + (p.getDuration() == C.TIME_UNSET ? "unknown" : p.getDuration()) + " volume=" + p.getVolume() + " audio=" + selected(p, C.TRACK_TYPE_AUDIO)
        + " text=" + selected(p, C.TRACK_TYPE_TEXT));
    View v = ReflectionHelpers.getField(a, "videoTexture");
    ViewGroup.LayoutParams lp = v.getLayoutParams();
    state("video", (v.getVisibility() == View.VISIBLE ? "shown " : "hidden ") + (lp.width < 0 ? "full"
        : lp.width + "x" + lp.height + " at " + ((ViewGroup.MarginLayoutParams) lp).leftMargin + ","
            + ((ViewGroup.MarginLayoutParams) lp).topMargin)
        + (((ViewGroup) v.getParent()).indexOfChild(v) == ((ViewGroup) v.getParent()).getChildCount() - 1 ? ", in front" : ""));
    View legenda = ReflectionHelpers.getField(a, "legendaView");
    List<Cue> cues = ReflectionHelpers.getField(legenda, "cues");
    StringBuilder sub = new StringBuilder(legenda.getVisibility() == View.VISIBLE ? "" : "(hidden) ");
    for (Cue c : cues) sub.append('"').append(c.text).append("\" ");
    state("subtitles", sub.toString().trim());
    state("page view", Host.web(a).getVisibility() == View.VISIBLE ? "WebView" : "HTML5 full screen");
    Dialog d = ShadowDialog.getLatestDialog();
    StringBuilder dlg = new StringBuilder();
    if (d instanceof AlertDialog && d.isShowing()) {
      dlg.append('"').append(shadowOf((AlertDialog) d).getTitle()).append('"');
      if (shadowOf((AlertDialog) d).getMessage() != null && shadowOf((AlertDialog) d).getMessage().length() > 0) dlg.append(" ").append(shadowOf((AlertDialog) d).getMessage());
      ListAdapter rows = ((AlertDialog) d).getListView() == null ? null : ((AlertDialog) d).getListView().getAdapter();
      for (int i = 0; rows != null && i < rows.getCount(); i++) dlg.append(" [").append(i).append(": ").append(rows.getItem(i)).append(']');
    }
    for (Button b : buttons(a))
      if (b.getVisibility() == View.VISIBLE && b != ReflectionHelpers.getField(a, "gateBtn")) dlg.append(" (").append(b.getText()).append(')');
    state("dialog", dlg.length() == 0 ? "none" : dlg.toString().trim());
    TextView msg = ReflectionHelpers.getField(a, "gateMsg");
    Button gate = ReflectionHelpers.getField(a, "gateBtn");
    state("gate", ReflectionHelpers.getField(a, "updateGate") == null ? "none" : "Atualização obrigatória | " + msg.getText()
        + (gate.getVisibility() == View.VISIBLE ? " | (" + gate.getText() + (gate.isEnabled() ? ")" : ", disabled)") : ""));
    state("app", a.isFinishing() || a.isDestroyed() ? "closed" : "open");
  }

  private static String selected(ExoPlayer p, int type) {
    List<Tracks.Group> groups = p.getCurrentTracks().getGroups();
    for (int g = 0; g < groups.size(); g++)
      for (int t = 0; t < groups.get(g).length; t++)
        if (groups.get(g).getType() == type && groups.get(g).isTrackSelected(t)) return g + ":" + t;
    return "none";
  }

  private void state(String what, String now) {
    // Map.put returns the previous text, so a line prints only the first time or when it changes.
    if (!now.equals(shown.put(what, now))) System.out.println(what + ": " + now);
  }
}
