/*
 * Shows a web panel full screen in a WebView and plays its streams natively with ExoPlayer on a
 * TextureView behind the transparent page, driven through the AndroidPlayer JavaScript bridge.
 * Bridge calls arrive off the main thread and are posted to the ui Handler. There, playback, the
 * 500 ms ticker and delayed reloads share currentUrl, retryCount, stalledTicks and recovering.
 * Events go back to the page through jsNative and jsCast, which call optional window.flixNative
 * and window.flixCast functions. At start-up, LojaUpdates checks for updates, and a version JSON
 * fetched from the site either triggers a background APK install or raises a blocking gate. Remote
 * keys are forwarded to page functions, and Back asks the page before closing.
 */
package br.com.selteno.tv;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.OptIn;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.SubtitleView;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * App Android / Android TV.
 *
 *  • WebView carrega o painel do site em tela cheia;
 *  • PLAYER NATIVO (Media3): o JS do painel chama a ponte AndroidPlayer.play(url, isLive)
 *    e o ExoPlayer (TextureView) toca a URL direto, com retry automático;
 *  • LEGENDAS NATIVAS: o CueGroup do ExoPlayer alimenta um SubtitleView próprio, desenhado
 *    por cima do vídeo. AndroidPlayer.setBounds(x, y, w, h, vw) reposiciona o TextureView
 *    na área do player da página;
 *  • Google Cast: o JS chama AndroidPlayer.castSuportado/castAbrir/castTrocar.
 *
 * Os controles do player ficam no painel do site. O botão SAIR do site fecha este app.
 */
public class MainActivity extends Activity {

    // URL fixa do site
    private static final String APP_URL = "https://tv.streamapp.example";
    // domínio cujos links continuam dentro do WebView
    private static final String APP_DOMAIN = "streamapp.example";

    /**
     * Root of the view stack; children sit in z-order video texture, subtitle layer, WebView, and
     * later the update gate on top.
     */
    private FrameLayout rootLayout;
    /**
     * The WebView is transparent, so the texture shows through wherever the page draws nothing
     * opaque.
     */
    private TextureView videoTexture; private WebView web; private SubtitleView legendaView;
    /**
     * player is null before buildPlayer and after onDestroy, and the ticker and most bridge calls
     * check it. isTV is fixed once in onCreate and drives full screen, subtitle size and the user
     * agent marker.
     */
    private ExoPlayer player; private boolean isTV;
    // View/Callback de vídeo HTML5 em tela cheia (fullscreen do próprio site)
    private View fullscreenView; private WebChromeClient.CustomViewCallback fullscreenCallback;
    /**
     * Main-looper Handler: bridge calls, the ticker and recovery reloads are all posted here, so
     * the shared playback fields change only on the main thread, where the ExoPlayer is also
     * built.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Created lazily by cast() on the first Cast call and released in onDestroy.
     */
    private CastPonte castPonte;

    /**
     * Order matters: views and content view first, then WebView settings, bridge and clients, then
     * the player, and only then the page load, so a page script calling AndroidPlayer finds
     * everything in place.
     */
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // detecta TV (UI_MODE_TYPE_TELEVISION) vs celular
        UiModeManager umm = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // A missing UiModeManager counts as not TV, so such devices take the phone path.
        isTV = (umm != null && umm.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION);
        if (isTV) {
            // Android TV: fullscreen pleno
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            // CELULAR/TABLET: edge-to-edge. Insets da barra/notch são tratados em
            // configurarTelaCelular(); a exibição das barras fica em aplicarModoCelular().
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Content draws under the system bars; the padding set in configurarTelaCelular keeps
            // the layout out of them.
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        }

        rootLayout = new FrameLayout(this);
        // VÍDEO via TextureView atrás do WebView; começa invisível até algo tocar.
        videoTexture = new TextureView(this);
        videoTexture.setVisibility(View.INVISIBLE);
        rootLayout.addView(videoTexture, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        web = new WebView(this);
        web.setBackgroundColor(Color.TRANSPARENT);  // transparente → deixa o vídeo aparecer por baixo
        // legenda própria desenhada por cima do vídeo (TextureView)
        criarCamadaDeLegenda(rootLayout);
        // Added after the subtitle layer, so the page sits above both video and subtitles until
        // setBounds or setFullscreen reorders them.
        rootLayout.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(rootLayout);
        // Only phones and tablets get inset padding and bar handling; on TV the window flag
        // already covers the screen.
        if (!isTV) configurarTelaCelular(rootLayout);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Lets media in the page start from script without a user gesture.
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // Appends one marker on every device and a second one only when isTV, so the site can tell
        // app and TV clients apart from the user agent.
        s.setUserAgentString(s.getUserAgentString() + " FlixTVApp" + (isTV ? " FlixTV-TV" : ""));
        web.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // Exposes PlayerBridge to page scripts as window.AndroidPlayer; only methods marked
        // @JavascriptInterface are callable, and they run on a WebView thread, not the main
        // thread.
        web.addJavascriptInterface(new PlayerBridge(), "AndroidPlayer");
        // Links do próprio domínio seguem no WebView; o resto abre fora (navegador/outro app).
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri u = request.getUrl();
                // A URI without a host becomes an empty string, which never matches APP_DOMAIN, so
                // it is sent outside.
                String host = u.getHost() == null ? "" : u.getHost();
                // Only http or https with a host equal to APP_DOMAIN, or ending in a dot plus
                // APP_DOMAIN, stays inside: www plus a dot plus APP_DOMAIN matches, but a host
                // that merely ends with the same letters without the dot does not.
                if (("http".equals(u.getScheme()) || "https".equals(u.getScheme()))
                        && (host.equals(APP_DOMAIN) || host.endsWith("." + APP_DOMAIN))) return false;
                // Everything else goes to another app via ACTION_VIEW; if no app can take it, the
                // exception is swallowed and nothing opens.
                try { Intent it = new Intent(Intent.ACTION_VIEW, u); it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(it); } catch (Exception ignored) {}
                // True in both outside cases, so the WebView never navigates away itself.
                return true;
            }
            // Each navigation gets a fresh JavaScript context, so the window.close override is
            // reinstalled after every load; it forwards to AndroidPlayer.sair, which finishes the
            // activity.
            @Override public void onPageFinished(WebView view, String url) {
                // window.close() do site fecha o app pela ponte
                view.evaluateJavascript("window.close=function(){try{AndroidPlayer.sair()}catch(e){}};", null);
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            // Vídeo em fullscreen (HTML5) → coloca a view por cima, esconde o WebView.
            @Override public void onShowCustomView(View view, CustomViewCallback cb) {
                // A second request while a view is showing only closes the current one; the new
                // view is not shown.
                if (fullscreenView != null) { onHideCustomView(); return; }
                fullscreenView = view; fullscreenCallback = cb;
                // The custom view goes on the decor view, above rootLayout, so it covers video,
                // subtitles and page alike.
                web.setVisibility(View.GONE);
                ((FrameLayout) getWindow().getDecorView()).addView(fullscreenView,
                        new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            }
            @Override public void onHideCustomView() {
                // With no custom view showing this does nothing, so repeated calls have no effect.
                if (fullscreenView != null) {
                    ((FrameLayout) getWindow().getDecorView()).removeView(fullscreenView);
                    fullscreenView = null; web.setVisibility(View.VISIBLE);
                    if (fullscreenCallback != null) { fullscreenCallback.onCustomViewHidden(); fullscreenCallback = null; }
                }
            }
        });

        // cria o player nativo
        buildPlayer();

        // A saved Bundle restores the WebView's history instead of loading. On a cold start, the
        // ?r= timestamp makes the entry URL different each time.
        if (b != null) { web.restoreState(b); }          // volta exatamente onde estava
        else { web.loadUrl(APP_URL + "/?r=" + System.currentTimeMillis()); }

        // checa atualização na Play Store...
        checkPlayUpdate();
        // ...e também o gate por versão do servidor (app-version.json)
        checkForUpdate();
    }

    // ---------------- atualização (Play Store + gate sideload) ----------------
    // Gate por versão: lê /app-version.json do servidor; se houver versão nova obrigatória
    // (flag ou versão atual abaixo da mínima), bloqueia o app até atualizar; senão baixa o
    // APK em fundo e abre o instalador.

    private static final String VERSION_URL = APP_URL + "/app-version.json";
    private static final int REQ_PLAY_UPDATE = 7311;
    /**
     * Created in checkPlayUpdate, reused by startMandatoryUpdate, and told of returns to the
     * foreground in onResume.
     */
    private LojaUpdates loja;

    // checa atualização pela Play Store
    private void checkPlayUpdate() {
        loja = new LojaUpdates(this, REQ_PLAY_UPDATE);
        loja.checar();
    }

    /**
     * Non-null means the mandatory gate is on screen; onKeyDown and onResume test it, and nothing
     * in this class sets it back to null.
     */
    private View updateGate;
    /**
     * Created by showUpdateGate and used by the update flow for progress and retry; they exist
     * only once the gate has been built.
     */
    private TextView gateMsg; private Button gateBtn;

    private void configurarTelaCelular(View root) {
        root.setBackgroundColor(0xFF0A0C0F);
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            // Bars and cutout are merged, so a notch on the left in landscape pads that side just
            // as the status bar pads the top.
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            // CONSUMED keeps children such as the WebView from receiving the same insets and
            // padding themselves again.
            return WindowInsetsCompat.CONSUMED;
        });
        aplicarModoCelular();
    }

    // CELULAR: esconde a barra de sistema em PAISAGEM e mostra no RETRATO.
    @SuppressWarnings("deprecation")
    private void aplicarModoCelular() {
        // Skipped on TV and before rootLayout exists.
        if (isTV || rootLayout == null) return;
        WindowInsetsControllerCompat c = WindowCompat.getInsetsController(getWindow(), rootLayout);
        boolean paisagem = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Landscape hides the bars, and a swipe brings them back briefly; portrait shows them, and
        // the inset listener then pads the content again.
        if (paisagem) {
            c.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            c.hide(WindowInsetsCompat.Type.systemBars());
        } else {
            c.show(WindowInsetsCompat.Type.systemBars());
        }
        // ícones da status bar SEMPRE claros (fundo escuro)
        c.setAppearanceLightStatusBars(false);
        // False for both gives light icons, matching the dark root background.
        c.setAppearanceLightNavigationBars(false);
        // re-aplica os insets (no retrato a barra reaparece e empurra a área útil de novo)
        ViewCompat.requestApplyInsets(rootLayout);
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        aplicarModoCelular();   // virou a rotação → mostra/esconde a barra na hora
    }

    // ---------------- player nativo ----------------
    @OptIn(markerClass = UnstableApi.class)
    private void buildPlayer() {
        // Media3's four values: minimum buffer 6 s, maximum 40 s, 1 s buffered before playback
        // starts, and 2 s before it resumes after a rebuffer.
        DefaultLoadControl lc = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(6000, 40000, 1000, 2000).build();
        player = new ExoPlayer.Builder(this).setLoadControl(lc).build();
        // The player renders into videoTexture, so moving or hiding that view moves or hides the
        // picture while the audio continues.
        player.setVideoTextureView(videoTexture);
        player.addListener(new Player.Listener() {
            @Override public void onPlayerError(PlaybackException e) {
                // The code name is wrapped in single quotes so it reaches the page as a JavaScript
                // string. scheduleRecovery ignores the call when no URL is set or a reload is
                // already queued.
                jsNative("error", "'" + e.getErrorCodeName() + "'");     // avisa o painel
                scheduleRecovery();                                       // e tenta se curar
            }
            @Override public void onPlaybackStateChanged(int state) {
                // Other state changes are not sent; the page follows progress through the tick
                // values.
                if (state == Player.STATE_ENDED) jsNative("ended", "");
            }
            // repassa as legendas do vídeo pro SubtitleView próprio
            @Override public void onCues(CueGroup cueGroup) { mostrarLegenda(cueGroup.cues); }
            // manda pro painel as faixas de áudio/legenda disponíveis
            @Override public void onTracksChanged(Tracks tracks) { enviarFaixas(tracks); }
        });
    }

    /**
     * Pastes args in as raw JavaScript, so callers quote strings themselves; the && guard makes it
     * a no-op when the page lacks flixNative. Example: tick with 1500,60000,true evaluates
     * window.flixNative && window.flixNative.tick(1500,60000,true).
     */
    private void jsNative(String fn, String args) {
        if (web == null) return;
        web.evaluateJavascript("window.flixNative && window.flixNative." + fn + "(" + args + ")", null);
    }

    // Cria a camada de legenda própria por cima do vídeo, cobrindo a tela.
    @OptIn(markerClass = UnstableApi.class)
    private void criarCamadaDeLegenda(FrameLayout root) {
        legendaView = new SubtitleView(this);
        // Texto branco + fundo preto translúcido, sombra. Na TV o texto fica 1,15x maior.
        legendaView.setStyle(new CaptionStyleCompat(
                Color.WHITE, 0x99000000, Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW, Color.BLACK, null));
        // The text size is a fraction of the view's height: the library default times 1.15 on TV,
        // and unchanged elsewhere.
        legendaView.setFractionalTextSize(SubtitleView.DEFAULT_TEXT_SIZE_FRACTION * (isTV ? 1.15f : 1.0f));
        legendaView.setBottomPaddingFraction(SubtitleView.DEFAULT_BOTTOM_PADDING_FRACTION);
        // Covers the whole root, matching the full-screen video; setBounds hides it while the
        // video is boxed.
        root.addView(legendaView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Single path for cues: onCues, track disabling, play and stop all come here, and an empty
     * list clears the screen.
     */
    @OptIn(markerClass = UnstableApi.class)
    private void mostrarLegenda(List<Cue> cues) {
        if (legendaView != null) legendaView.setCues(cues);
    }

    // ---- faixas de áudio/legenda pro overlay da página ----
    // Manda pro JS um JSON: { "audio":[{id,nome,lang,sel}], "legenda":[{id,nome,lang,sel}] }
    @OptIn(markerClass = UnstableApi.class)
    private void enviarFaixas(Tracks tracks) {
        // Any JSON error is swallowed, and then no faixas call is made for this change.
        try {
            JSONArray aud = new JSONArray(), leg = new JSONArray();
            List<Tracks.Group> groups = tracks.getGroups();
            // Ids are group and track index as g:i, for example 2:1 for the second track of the
            // third group. escolherFaixa checks them again against the player's current tracks.
            for (int g = 0; g < groups.size(); g++) {
                Tracks.Group grp = groups.get(g);
                int t = grp.getType();
                // Skipped groups still advance g, so ids stay aligned with getGroups.
                if (t != C.TRACK_TYPE_AUDIO && t != C.TRACK_TYPE_TEXT) continue;
                for (int i = 0; i < grp.length; i++) {
                    if (!grp.isTrackSupported(i)) continue;
                    Format f = grp.getTrackFormat(i);
                    // legenda sem rótulo nem idioma → não entra
                    if (t == C.TRACK_TYPE_TEXT && f.label == null && f.language == null) continue;
                    JSONObject o = new JSONObject();
                    o.put("id", g + ":" + i);
                    o.put("nome", f.label != null ? f.label : "");
                    o.put("lang", f.language != null ? f.language : "");
                    // true for the tracks the player currently has selected.
                    o.put("sel", grp.isTrackSelected(i));
                    (t == C.TRACK_TYPE_AUDIO ? aud : leg).put(o);
                }
            }
            JSONObject payload = new JSONObject();
            payload.put("audio", aud);
            payload.put("legenda", leg);
            // The payload is JSON and thus also a JavaScript object literal, so it goes in
            // unquoted.
            jsNative("faixas", payload.toString());
        } catch (Exception ignored) {}
    }

    // Aplica a escolha de faixa vinda do overlay. spec = "gIdx:tIdx" ou "" (desliga o tipo).
    @OptIn(markerClass = UnstableApi.class)
    private void escolherFaixa(final int type, final String spec) {
        if (player == null) return;
        try {
            TrackSelectionParameters.Builder b = player.getTrackSelectionParameters().buildUpon();
            // A null or empty spec disables the whole type; for text, the on-screen cues are also
            // cleared at once.
            if (spec == null || spec.isEmpty()) {
                b.setTrackTypeDisabled(type, true);
                if (type == C.TRACK_TYPE_TEXT) mostrarLegenda(Collections.emptyList());
            } else {
                // Example: 2:1 gives group 2, track 1. A spec without a colon, or with
                // non-numbers, throws, is caught below and leaves the selection unchanged.
                String[] p = spec.split(":");
                int g = Integer.parseInt(p[0]), t = Integer.parseInt(p[1]);
                List<Tracks.Group> groups = player.getCurrentTracks().getGroups();
                // An out-of-range group returns untouched, which covers ids sent before the tracks
                // changed.
                if (g < 0 || g >= groups.size()) return;
                Tracks.Group grp = groups.get(g);
                // The group must match the requested type, so an audio id can't pick a subtitle or
                // the reverse.
                if (grp.getType() != type || t < 0 || t >= grp.length) return;
                // Re-enables the type in case an empty spec disabled it, and replaces any override
                // for this type with the chosen track.
                b.setTrackTypeDisabled(type, false)
                 .setOverrideForType(new TrackSelectionOverride(grp.getMediaTrackGroup(), t));
            }
            player.setTrackSelectionParameters(b.build());
        } catch (Exception ignored) {}
    }

    // reprodução + RECUPERAÇÃO ATIVA: um tick (~500ms) avisa o painel e fiscaliza o player.
    // Se ele estiver preso (BUFFERING ou posição parada), religa a URL atual do zero depois
    // de 20 ticks sem progresso — sem limite de tentativas.
    private Runnable ticker;
    private String currentUrl = null;     // URL atual tocando (pra recarregar igual sem rebuild)
    private boolean currentIsLive = true;
    private int retryCount = 0;           // só pra backoff (espera cresce até 8s), sem teto
    /**
     * Position from the previous tick; -1 means no reading yet, so the first tick after a start or
     * reload can't count as stuck.
     */
    private long lastPos = -1;
    private int stalledTicks = 0;         // ticks seguidos sem progresso real
    /**
     * True while a reloadCurrent is queued, so errors and stall detection don't stack extra
     * reloads.
     */
    private boolean recovering = false;
    /**
     * Set by setVisible; reloadCurrent and setBounds respect it, so they don't show a video the
     * page hid.
     */
    private boolean previewEscondido = false; // JS pediu pra esconder o vídeo

    /**
     * Stops any earlier ticker first, so only one loop reposts itself. Each run reports
     * cur,dur,playing to the page and reposts itself after 500 ms until stopTicker removes it.
     */
    private void startTicker() {
        stopTicker();
        ticker = new Runnable() {
            @Override public void run() {
                if (player == null) return;
                // Values are in milliseconds; while unknown, the duration is C.TIME_UNSET and is
                // sent as is.
                long cur = player.getCurrentPosition(), dur = player.getDuration();
                boolean playing = player.isPlaying();
                int state = player.getPlaybackState();

                // Stalls are judged only while a URL is set, playback is wanted and the media
                // hasn't ended; a pause clears playWhenReady, so it never counts as stuck.
                if (currentUrl != null && player.getPlayWhenReady() && state != Player.STATE_ENDED) {
                    // Sick means buffering, or READY with the same position as the last tick.
                    // Example: 5000 then 5000 while READY is one sick tick.
                    boolean doente = (state == Player.STATE_BUFFERING)
                            || (state == Player.STATE_READY && lastPos >= 0 && cur == lastPos);
                    stalledTicks = doente ? stalledTicks + 1 : 0;
                    // The backoff resets only on a healthy tick while playing, so a reload that
                    // stalls again keeps lengthening the wait.
                    if (!doente && playing) retryCount = 0;        // voltou → zera o backoff
                    // 20 ticks of 500 ms is about 10 s.
                    if (stalledTicks >= 20) {                      // ~10s sem progresso → cura
                        // Reset before scheduling, so the next 20-tick window starts fresh even if
                        // scheduleRecovery ignores the call.
                        stalledTicks = 0;
                        scheduleRecovery();
                    }
                } else {
                    stalledTicks = 0;
                }
                // Updated in every branch, so the next comparison uses this reading.
                lastPos = cur;
                jsNative("tick", cur + "," + dur + "," + playing);
                ui.postDelayed(this, 500);
            }
        };
        // The first run comes 500 ms after start, not immediately.
        ui.postDelayed(ticker, 500);
    }

    private void stopTicker() { if (ticker != null) { ui.removeCallbacks(ticker); ticker = null; } }

    // espera CRESCENTE (1s, 2s, 3s… até 8s) e tenta de novo — SEM limite
    private void scheduleRecovery() {
        if (currentUrl == null || recovering) return;
        recovering = true;
        retryCount++;
        // The wait is 1 s per attempt, capped at 8 s: attempt 1 waits 1000 ms, attempt 3 waits
        // 3000 ms, and attempt 12 waits 8000 ms.
        long delay = Math.min(1000L * retryCount, 8000);
        jsNative("recovering", String.valueOf(retryCount));
        // stop clears currentUrl, so a reload still queued here finds nothing to load.
        ui.postDelayed(this::reloadCurrent, delay);
    }

    private void reloadCurrent() {
        // Cleared first, so even an early return allows a later recovery.
        recovering = false;
        if (player == null || currentUrl == null) return;
        try {
            // Stopping and clearing before setting the same URL again discards the stuck state
            // rather than retrying the current load.
            player.stop();
            player.clearMediaItems();
            player.setMediaItem(MediaItem.fromUri(currentUrl));
            player.prepare();
            player.setPlayWhenReady(true);
            if (!previewEscondido) videoTexture.setVisibility(View.VISIBLE);
            // lastPos -1 keeps the first tick after the reload from comparing against the old
            // position.
            stalledTicks = 0; lastPos = -1; startTicker();
        } catch (Exception ignored) {}
    }

    // ---------------- Google Cast ----------------
    private CastPonte cast() {
        // Two callbacks forward session connect and disconnect to the page through jsCast.
        if (castPonte == null)
            castPonte = new CastPonte(this,
                    () -> jsCast("conectado"),     // sessão conectou
                    () -> jsCast("desconectado")); // sessão desconectou
        return castPonte;
    }
    /**
     * Like jsNative, but calls window.flixCast.fn() with no arguments, guarded so a page without
     * flixCast ignores it.
     */
    private void jsCast(String fn) {
        if (web == null) return;
        web.evaluateJavascript("window.flixCast && window.flixCast." + fn + "()", null);
    }

    // ---------------- gate por versão (sideload) ----------------

    // Dispara num thread de fundo: busca /app-version.json; se houver versão nova e ela for
    // obrigatória, mostra o portão; senão baixa o APK e abre o instalador. Silencioso se o
    // servidor não responder.
    private void checkForUpdate() {
        // Network work runs on a plain thread; view changes go back through runOnUiThread.
        new Thread(() -> {
            try {
                java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(VERSION_URL).openConnection();
                // 8 s connect and read timeouts; any failure lands in the catch and the app
                // carries on.
                c.setConnectTimeout(8000); c.setReadTimeout(8000);
                if (c.getResponseCode() != 200) return;
                StringBuilder sb = new StringBuilder();
                try (java.io.Reader r = new java.io.InputStreamReader(c.getInputStream())) {
                    char[] buf = new char[1024]; int n;
                    while ((n = r.read(buf)) != -1) sb.append(buf, 0, n);
                }
                JSONObject info = new JSONObject(sb.toString());
                // versionCode and url are required: getInt or getString throws if either is
                // missing, and the check ends in the catch.
                int latest = info.getInt("versionCode");
                String url = info.getString("url");
                int current = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                // Example: latest 12 against an installed 12 or 13 returns here.
                if (latest <= current) return;            // já está em dia
                // OBRIGATÓRIO se o admin marcou flag OU a versão instalada está abaixo da mínima
                boolean mandatory = info.optBoolean("mandatory", false)
                                   || current < info.optInt("minVersionCode", 0);
                final String note = info.optString("note", "");
                // Example: current 10, latest 12, minVersionCode 11 is mandatory without the flag;
                // a missing minVersionCode defaults to 0, so only the flag can then force it.
                if (mandatory) runOnUiThread(() -> showUpdateGate(url, note));
                else {
                    // não obrigatória: baixa o APK em fundo e abre o instalador
                    File dest = new File(getExternalCacheDir(), "flixtv-update.apk");
                    // The background path reports no progress; a failed download ends quietly.
                    if (!downloadTo(url, dest)) return;    // baixou? aí sim instala; senão para quieto
                    runOnUiThread(() -> installApk(dest));
                }
            } catch (Exception ignored) { /* sem internet/erro: não bloqueia o uso */ }
        }).start();
    }

    // O app foi instalado pela PLAY STORE? Lê o instalador de origem do pacote.
    private boolean installedFromPlay() {
        // Any failure counts as not from the store.
        try {
            String src;
            // API 30 and later read the installer from InstallSourceInfo; older versions use
            // getInstallerPackageName.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                src = getPackageManager().getInstallSourceInfo(getPackageName()).getInstallingPackageName();
            else src = getPackageManager().getInstallerPackageName(getPackageName());
            // com.android.vending is the Play Store package; any other or null installer means
            // sideload.
            return "com.android.vending".equals(src);
        } catch (Exception e) { return false; }
    }

    // Portão obrigatório: tela nativa por cima de tudo até o usuário atualizar.
    private void showUpdateGate(String url, String note) {
        // Only one gate is ever built.
        if (updateGate != null) return;
        // Para o vídeo e esconde o TextureView antes de mostrar o portão.
        try { if (player != null) { player.stop(); player.clearMediaItems(); } } catch (Exception ignored) {}
        // Stopping before hiding keeps audio from playing on behind the gate.
        if (videoTexture != null) videoTexture.setVisibility(View.INVISIBLE);

        LinearLayout v = new LinearLayout(this);
        v.setOrientation(LinearLayout.VERTICAL);
        v.setGravity(Gravity.CENTER);
        v.setBackgroundColor(Color.parseColor("#0a0c0f"));
        v.setPadding(64, 64, 64, 64);

        TextView titulo = new TextView(this);
        titulo.setText("Atualização obrigatória");
        titulo.setTextColor(Color.WHITE);
        titulo.setTextSize(30);
        titulo.setGravity(Gravity.CENTER);
        v.addView(titulo);

        gateMsg = new TextView(this);
        // A non-empty server note replaces the default message.
        gateMsg.setText(note != null && note.length() > 0 ? note
                : "Uma versão nova do FlixTV+ está disponível. Atualize para continuar assistindo.");
        gateMsg.setTextColor(Color.parseColor("#9aa3af"));
        gateMsg.setTextSize(17);
        gateMsg.setGravity(Gravity.CENTER);
        gateMsg.setPadding(0, 24, 0, 36);
        v.addView(gateMsg);

        // app da Play Store → o botão vai pra atualização da loja (visível).
        // Sideload → o próprio app baixa o APK e instala; o botão só aparece depois do download.
        boolean play = installedFromPlay();
        gateBtn = new Button(this);
        gateBtn.setText(play ? "Atualizar na Play Store" : "Atualizar agora");
        // For sideload, the button stays GONE until startSideloadUpdate finishes.
        gateBtn.setVisibility(play ? View.VISIBLE : View.GONE);
        gateBtn.setTextColor(Color.WHITE);
        gateBtn.setTextSize(19);
        gateBtn.setBackgroundColor(Color.parseColor("#e63946"));
        gateBtn.setFocusable(true); gateBtn.setFocusableInTouchMode(true);   // alvo do foco no controle da TV
        // Each press reruns startMandatoryUpdate, which checks store or sideload again; for
        // sideload, this is what Install now and Try again do.
        gateBtn.setOnClickListener(vv -> startMandatoryUpdate(url));
        v.addView(gateBtn, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        updateGate = v;
        // Added last and brought to the front, so it covers the page and video.
        rootLayout.addView(v, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));   // em CIMA de tudo, cobrindo o WebView+vídeo
        updateGate.bringToFront();
        // Focus on the button lets a TV remote's center key press it.
        gateBtn.requestFocus();

        if (!play) startMandatoryUpdate(url);   // sideload: inicia o download/instalação já
    }

    // Atualização obrigatória: Play → fluxo da loja (LojaUpdates, com a página da loja como
    // fallback); SIDELOAD → baixa e instala o APK.
    private void startMandatoryUpdate(String url) {
        if (installedFromPlay()) {
            gateMsg.setText("Atualizando pela Play Store…");
            // Normally set by checkPlayUpdate; recreated if missing.
            if (loja == null) loja = new LojaUpdates(this, REQ_PLAY_UPDATE);
            loja.obrigatoria(this::openPlayStorePage);
            return;
        }
        startSideloadUpdate(url);
    }

    // Abre o app da Play via market://; se não achar, cai na URL web.
    private void openPlayStorePage() {
        try {
            Intent shop = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
            shop.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(shop);
        } catch (Exception e) {
            Intent shop = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
            shop.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(shop);
        }
    }

    private void startSideloadUpdate(String url) {
        // Disabled during the download, so repeated presses can't start parallel downloads into
        // the same file.
        gateBtn.setEnabled(false);
        gateMsg.setText("Baixando a atualização…");
        new Thread(() -> {
            // Same path as the background download, so the file is overwritten.
            File dest = new File(getExternalCacheDir(), "flixtv-update.apk");
            // mostra o progresso do download no portão
            boolean ok = downloadTo(url, dest, pct -> runOnUiThread(() ->
                    gateMsg.setText(pct >= 0 ? "Baixando a atualização… " + pct + "%" : "Baixando a atualização…")));
            runOnUiThread(() -> {
                gateBtn.setEnabled(true);
                if (ok) {
                    gateMsg.setText("Instalando… confirme na tela do sistema.");
                    gateBtn.setText("Instalar agora");
                    gateBtn.setVisibility(View.VISIBLE);
                    gateBtn.requestFocus();
                    // If the user backs out of the installer, the Install now button runs
                    // startMandatoryUpdate, which downloads again before installing.
                    installApk(dest);   // já abre o instalador
                } else {
                    gateMsg.setText("Não deu pra baixar a atualização. Confira a internet e tente de novo.");
                    gateBtn.setText("Tentar de novo");
                    gateBtn.setVisibility(View.VISIBLE);
                    gateBtn.requestFocus();
                }
            });
        }).start();
    }

    private boolean downloadTo(String src, File dest) { return downloadTo(src, dest, null); }

    // baixa o APK; se onTick não-null, reporta % (0..100) a cada mudança (-1 = total desconhecido)
    private boolean downloadTo(String src, File dest, DlProgress onTick) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(src).openConnection();
            // 10 s to connect and 20 s between reads; the download as a whole has no limit.
            c.setConnectTimeout(10000); c.setReadTimeout(20000);
            if (c.getResponseCode() != 200) return false;
            // -1 when the server sends no length, and then every report is -1.
            int total = c.getContentLength();
            try (java.io.InputStream in = c.getInputStream();
                 java.io.FileOutputStream out = new java.io.FileOutputStream(dest)) {
                // baixado is a long so that bytes times 100 can't overflow: 10,000,000 of
                // 40,000,000 bytes gives 25.
                byte[] buf = new byte[8192]; int n; long baixado = 0; int lastPct = -1;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n); baixado += n;
                    if (onTick != null) {
                        int pct = total > 0 ? (int)(baixado * 100 / total) : -1;
                        // Reports only when the whole percent changes, so a large file causes at
                        // most 101 callbacks, not one per 8 KB read.
                        if (pct != lastPct) { lastPct = pct; onTick.on(pct); }
                    }
                }
                out.flush();
            }
            // True only when the stream ended normally; any exception, including a write failure,
            // gives false.
            return true;
        } catch (Exception e) { return false; }
    }

    /**
     * Called on the download thread, so implementations post UI changes themselves, as
     * startSideloadUpdate does.
     */
    private interface DlProgress { void on(int pct); }

    /**
     * The authority, package name plus .fileprovider, must match a FileProvider whose paths
     * include the external cache. Failures are swallowed and leave the gate as it was.
     */
    private void installApk(File apk) {
        try {
            Intent it = new Intent(Intent.ACTION_VIEW);
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apk);
            // grant + read = o instalador do sistema lê o APK via content://
            it.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            it.setDataAndType(uri, "application/vnd.android.package-archive");
            startActivity(it);
        } catch (Exception ignored) {}
    }

    // ---------------- teclas do controle ----------------
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // CANAIS e PLAY/PAUSE do controle são repassados pro JS do painel.
        if (updateGate != null) {
            if (keyCode == KeyEvent.KEYCODE_BACK) return true;   // portão obrigatório: sem saída por voltar
            // Other keys keep default handling, so the remote can focus and press the gate button.
            return super.onKeyDown(keyCode, event);
        }
        // Channel keys send +1 or -1 to window.flixChannel and are consumed even if the page
        // defines no handler.
        if (keyCode == KeyEvent.KEYCODE_CHANNEL_UP) { if (web != null) web.evaluateJavascript("window.flixChannel && window.flixChannel(1)", null); return true; }
        if (keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) { if (web != null) web.evaluateJavascript("window.flixChannel && window.flixChannel(-1)", null); return true; }
        // All three play and pause keys map to one page toggle, so the page decides the actual
        // state.
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
                || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            if (web != null) web.evaluateJavascript("window.flixPlayPause && window.flixPlayPause()", null);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // An open HTML5 full-screen view is closed first, without asking the page.
            if (fullscreenView != null) { web.getWebChromeClient().onHideCustomView(); return true; } // sai do fullscreen
            // A página decide a saída; fecha o app só se o JS não responder "true".
            if (web != null) {
                // The callback gets the result as JSON text, so only a boolean true gives the
                // string true; false, undefined (null) or the string "true" all finish the
                // activity.
                web.evaluateJavascript("(window.flixBack ? window.flixBack() : false)", value ->
                        { if (!"true".equals(value)) finish(); });
                // Consumed at once, because the answer arrives later in the callback.
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    // ---------------- ciclo de vida ----------------
    @Override protected void onSaveInstanceState(Bundle b) { super.onSaveInstanceState(b); if (web != null) web.saveState(b); }
    /**
     * With playWhenReady false, the ticker stops counting stalls. onResume doesn't set it back, so
     * playback resumes only through the page's resume or play.
     */
    @Override protected void onPause() { super.onPause(); if (web != null) web.onPause(); if (player != null) player.setPlayWhenReady(false); }
    @Override protected void onResume() {
        super.onResume(); if (web != null) web.onResume();
        // voltando pro app com o portão aberto: devolve o foco ao botão
        if (updateGate != null && gateBtn != null) gateBtn.requestFocus();
        // avisa o LojaUpdates que o app voltou ao primeiro plano
        if (loja != null) loja.retomar();
    }
    /**
     * The ticker stops before the player is released and nulled, so the ticker and most bridge
     * guards see no player; Cast is released and the WebView destroyed last.
     */
    @Override protected void onDestroy() { stopTicker(); if (player != null) { player.release(); player = null; } if (castPonte != null) castPonte.soltar(); if (web != null) web.destroy(); super.onDestroy(); }

    // Ponte que o JS do painel chama (AndroidPlayer).
    private class PlayerBridge {
        /**
         * Bridge methods run on a WebView thread, so each posts to ui. play replaces the loaded
         * item and resets every retry counter, so a new URL starts with no backoff.
         */
        @JavascriptInterface public void play(String url, boolean isLive) {
            ui.post(() -> {
                if (player == null) buildPlayer();
                currentUrl = url; currentIsLive = isLive; retryCount = 0; lastPos = -1; stalledTicks = 0; recovering = false;
                // nova mídia entra sem overrides e com as legendas desligadas; limpa as legendas na tela
                player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                    .clearOverrides().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build());
                mostrarLegenda(Collections.emptyList());
                // setMediaItem replaces whatever was loaded, so no stop is needed first.
                player.setMediaItem(MediaItem.fromUri(url));
                player.prepare();
                player.setPlayWhenReady(true);
                videoTexture.setVisibility(View.VISIBLE);
                startTicker();
            });
        }
        /**
         * Also reached from window.close through the override installed in onPageFinished.
         */
        @JavascriptInterface public void sair() { ui.post(MainActivity.this::finish); }
        // escolher faixa pelo overlay: spec = "gIdx:tIdx"; "" = desliga a legenda/áudio
        @JavascriptInterface public void setFaixaAudio(String spec)   { ui.post(() -> escolherFaixa(C.TRACK_TYPE_AUDIO, spec)); }
        @JavascriptInterface public void setLegenda(String spec)      { ui.post(() -> escolherFaixa(C.TRACK_TYPE_TEXT,  spec)); }
        // pausa o player nativo
        @JavascriptInterface public void pause() { ui.post(() -> { if (player != null) player.setPlayWhenReady(false); }); }
        // retoma o player nativo
        @JavascriptInterface public void resume() { ui.post(() -> {
            if (player != null) player.setPlayWhenReady(true);
        }); }
        // seek dentro do vídeo (segundos)
        @JavascriptInterface public void seekTo(double segundos) { ui.post(() -> {
            // Seconds become milliseconds: 90.5 gives 90500.
            if (player != null) player.seekTo((long)(segundos * 1000));
        }); }
        // liga/desliga o som do player nativo
        @JavascriptInterface public void setMuted(boolean mutado) { ui.post(() -> {
            // Muting sets the volume to 0 instead of pausing, so playback and ticks continue.
            if (player != null) player.setVolume(mutado ? 0f : 1f);
        }); }
        // mostra/esconde o TextureView do vídeo; o áudio segue tocando
        @JavascriptInterface public void setVisible(boolean visivel) { ui.post(() -> {
            if (videoTexture == null) return;
            previewEscondido = !visivel;
            videoTexture.setVisibility(visivel ? View.VISIBLE : View.INVISIBLE);
        }); }
        // vídeo em tela cheia: ocupa o layout inteiro, com a legenda e o WebView por cima
        @JavascriptInterface public void setFullscreen() { ui.post(() -> {
            if (videoTexture == null) return;
            // Full screen clears any earlier hide.
            previewEscondido = false;
            videoTexture.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            videoTexture.setVisibility(View.VISIBLE);
            // Shows the subtitles again after setBounds hid them. The two bringToFront calls leave
            // video, subtitles, WebView from back to front.
            if (legendaView != null) { legendaView.setVisibility(View.VISIBLE); legendaView.bringToFront(); }
            if (web != null) web.bringToFront();
        }); }
        // posiciona o VÍDEO na área indicada pela página, escalada de refWidth pra largura do
        // WebView; o vídeo vem pra frente e a legenda nativa é escondida.
        @JavascriptInterface public void setBounds(int left, int top, int width, int height, int refWidth) {
            ui.post(() -> {
                // Sizes under 2 px are ignored, and the last layout stays.
                if (videoTexture == null || width < 2 || height < 2) return;
                // Scale is WebView width over refWidth, else 1. Example: refWidth 1280 on a 1920
                // px WebView gives 1.5, so 640×360 at left 100, top 50 becomes 960×540 at 150, 75.
                float s = (refWidth > 0 && web != null && web.getWidth() > 0) ? (web.getWidth() / (float) refWidth) : 1f;
                int w = Math.round(width * s), h = Math.round(height * s);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
                lp.leftMargin = Math.round(left * s);
                lp.topMargin = Math.round(top * s);
                // TOP|START makes the margins count from the top-left of rootLayout.
                lp.gravity = Gravity.TOP | Gravity.START;
                videoTexture.setLayoutParams(lp);
                if (!previewEscondido) videoTexture.setVisibility(View.VISIBLE);
                // In front of the WebView, the video covers that area of the page.
                videoTexture.bringToFront();
                if (legendaView != null) {
                    legendaView.setVisibility(View.GONE);
                }
            });
        }
        // zera o player e ESCONDE o vídeo
        @JavascriptInterface public void stop() { ui.post(() -> {
            // Clearing currentUrl makes a queued reloadCurrent or any later scheduleRecovery
            // return at once.
            stopTicker(); currentUrl = null; recovering = false; stalledTicks = 0;
            if (player != null) { player.stop(); player.clearMediaItems(); }
            mostrarLegenda(Collections.emptyList());    // limpa a legenda da tela
            videoTexture.setVisibility(View.INVISIBLE);
        }); }
        // ---- Google Cast ----
        @JavascriptInterface public boolean castSuportado() { try { return cast().suportado(); } catch (Throwable t) { return false; } }
        /**
         * Posted to ui with any Throwable swallowed, so a Cast failure never reaches the page;
         * castSuportado instead answers directly on the bridge thread.
         */
        @JavascriptInterface public void castAbrir(String url, String titulo, String poster, boolean isLive) { ui.post(() -> { try { cast().abrir(url, titulo, poster, isLive); } catch (Throwable ignore) {} }); }
        @JavascriptInterface public void castTrocar(String url, String titulo, String poster, boolean isLive) { ui.post(() -> { try { cast().trocar(url, titulo, poster, isLive); } catch (Throwable ignore) {} }); }
    }
}
