/*
 * Covers two update paths: the Play Store's in-app flow, reported as a FLOW event, and the
 * server's app-version.json, served from a temporary folder. The app is version 25 here. A higher
 * versionCode with mandatory true, or a minVersionCode above 25, puts a gate over everything.
 * Mandatory false downloads in the background, and an equal version changes nothing.
 */
package br.com.selteno.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 6 and 7: Play Store updates and the server's version gate. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
  private static final String FLOW = "store: update flow started, immediate";
  @Rule public TemporaryFolder server = new TemporaryFolder();

  /**
   * Serves the whole folder, so a file added later, such as app.apk, is served too.
   */
  private void serve(String versionJson) throws Exception {
    Files.writeString(server.newFile("app-version.json").toPath(), versionJson);
    StubServer.serve(server.getRoot());
  }

  private static Intent started(long ms) {
    return started(ms, () -> {});
  }

  /** The next activity that the app starts within ms, running each as time passes. */
  private static Intent started(long ms, Runnable each) {
    Intent i = null;
    for (long t = 0; t < ms && i == null; t += 20) {
      Host.pass(20, each);
      i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
    return i;
  }

  private static void assertInstallerOpened(Intent i) {
    assertEquals(Intent.ACTION_VIEW, i.getAction());
    assertEquals("application/vnd.android.package-archive", i.getType());
    // The APK must reach the installer as a content URI under the app's FileProvider authority
    // with read permission granted. The installer is another app and cannot read a path in this
    // app's cache.
    assertEquals("content://br.com.selteno.tv.fileprovider/updates/flixtv-update.apk", i.getData().toString());
    assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
  }

  @Test
  public void storeUpdateStartsTheImmediateFlowAtStart() throws Exception {
    PlayStoreStandIn.store().setUpdateAvailable(26);
    Host.launch(false);
    assertTrue(Host.events.contains(FLOW));
  }

  @Test
  public void storeUpdateInProgressIsResumedAndNoUpdateDoesNothing() throws Exception {
    ActivityController<MainActivity> app = Host.launch(false);
    assertFalse(Host.events.contains(FLOW));
    PlayStoreStandIn.running(26);
    // Pause then resume checks the store again, so an update already running is picked up on
    // resume, not only at launch.
    app.pause().resume();
    Host.pass(0);
    assertTrue(Host.events.contains(FLOW));
  }

  @Test
  public void mandatoryUpdateGatesTheAppDownloadsAndOpensTheInstaller() throws Exception {
    Files.write(server.newFile("app.apk").toPath(), new byte[300_000]);
    serve("{\"versionCode\":26,\"url\":\"https://tv.streamapp.example/app.apk\",\"mandatory\":true,\"note\":\"Nota\"}");
    MainActivity a = Host.launch(false).get();
    List<String> texts = new ArrayList<>();
    // Samples gateMsg after every 20 ms step, collecting the progress texts while the 300,000-byte
    // download runs.
    assertInstallerOpened(started(5000, () -> {
      TextView msg = ReflectionHelpers.getField(a, "gateMsg");
      if (msg != null) texts.add(msg.getText().toString());
    }));
    assertTrue(texts.stream().anyMatch(s -> s.matches("Baixando a atualização… \\d+%")));
    assertEquals(300_000, new File(a.getExternalCacheDir(), "flixtv-update.apk").length());
    View gate = ReflectionHelpers.getField(a, "updateGate");
    View root = (View) gate.getParent();
    // The gate must be the root's last child, drawn over the WebView and the hidden video. Back is
    // swallowed while it shows.
    assertEquals(gate, ((android.view.ViewGroup) root).getChildAt(((android.view.ViewGroup) root).getChildCount() - 1));
    assertEquals("Instalar agora", ((Button) ReflectionHelpers.getField(a, "gateBtn")).getText().toString());
    assertEquals(View.INVISIBLE, ((View) ReflectionHelpers.getField(a, "videoTexture")).getVisibility());
    a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    assertFalse(a.isFinishing());
  }

  @Test
  public void failedDownloadOffersToTryAgain() throws Exception {
    serve("{\"versionCode\":26,\"url\":\"https://tv.streamapp.example/app.apk\",\"mandatory\":true}");
    MainActivity a = Host.launch(false).get();
    // app.apk is not served yet, so the download fails and no installer starts within 1 s.
    assertNull(started(1000));
    Button retry = ReflectionHelpers.getField(a, "gateBtn");
    assertEquals("Tentar de novo", retry.getText().toString());
    assertEquals(View.VISIBLE, retry.getVisibility());
    // The file exists only now, so the retry button downloads again and succeeds.
    Files.write(server.newFile("app.apk").toPath(), new byte[1000]);
    retry.performClick();
    assertInstallerOpened(started(2000));
  }

  @Test
  public void gateOfAPlayInstallOpensTheStoreFlowOrTheStorePage() throws Exception {
    // Marks the app as installed by the Play Store, which turns the gate's button toward the store
    // instead of a download.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setInstallSourceInfo("br.com.selteno.tv", "com.android.vending", "com.android.vending");
    serve("{\"versionCode\":27,\"url\":\"https://tv.streamapp.example/app.apk\",\"minVersionCode\":26}");
    MainActivity a = Host.launch(true).get();
    Host.pass(500);
    Button store = ReflectionHelpers.getField(a, "gateBtn");
    assertEquals("Atualizar na Play Store", store.getText().toString());
    assertTrue(((TextView) ReflectionHelpers.getField(a, "gateMsg")).getText().toString().startsWith("Uma versão nova"));
    // On a TV the gate's button takes focus, so the remote can press it straight away.
    assertTrue(store.hasFocus());
    // An offline store and a store with no update both fall back to the market details page. Once
    // the store reports 27, the button starts the immediate flow instead.
    PlayStoreStandIn.offline(true);
    store.performClick();
    assertEquals("market://details?id=br.com.selteno.tv", started(200).getData().toString());
    PlayStoreStandIn.offline(false);
    store.performClick();
    assertEquals("market://details?id=br.com.selteno.tv", started(200).getData().toString());
    PlayStoreStandIn.store().setUpdateAvailable(27);
    store.performClick();
    Host.pass(0);
    assertTrue(Host.events.contains(FLOW));
  }

  @Test
  public void optionalUpdateDownloadsInTheBackgroundAndOpensTheInstaller() throws Exception {
    Files.write(server.newFile("app.apk").toPath(), new byte[1000]);
    serve("{\"versionCode\":26,\"url\":\"https://tv.streamapp.example/app.apk\",\"mandatory\":false}");
    MainActivity a = Host.launch(false).get();
    assertInstallerOpened(started(2000));
    assertNull(ReflectionHelpers.getField(a, "updateGate"));
  }

  @Test
  public void sameVersionChangesNothing() throws Exception {
    serve("{\"versionCode\":25,\"url\":\"https://tv.streamapp.example/app.apk\",\"mandatory\":true}");
    MainActivity a = Host.launch(false).get();
    assertNull(started(1000));
    assertNull(ReflectionHelpers.getField(a, "updateGate"));
  }
}
