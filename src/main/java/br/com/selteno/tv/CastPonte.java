/*
 * Drives Google Cast for one Activity. abrir stores the media fields, registers a session
 * listener, and then either asks whether to stop a connected session or shows a dialog of
 * compatible remote devices that refills itself. Choosing a device selects its route. When the
 * framework reports the session started or resumed, the stored media is loaded on the receiver and
 * aoConectar runs; an end or a failed start or resume runs aoDesconectar. trocar loads new media
 * into a connected session, parar ends it, and soltar removes the listener and any running
 * discovery.
 */
package br.com.selteno.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.widget.ArrayAdapter;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.List;

/** Ponte para transmitir via Google Cast. */
final class CastPonte {
  private final Activity act;
  private final Runnable aoConectar;
  private final Runnable aoDesconectar;

  /**
   * Media state shared by abrir, trocar and the later session callbacks. It is never null, so
   * enviar can call isEmpty on it directly.
   */
  private String url = "";
  private String titulo = "";
  private String capa = "";
  private boolean aoVivo = true;

  private CastContext ctx;
  private SessionManagerListener<CastSession> ouvinte;
  private MediaRouter router;
  private MediaRouter.Callback busca;
  private AlertDialog lista;

  CastPonte(Activity act, Runnable aoConectar, Runnable aoDesconectar) {
    this.act = act;
    this.aoConectar = aoConectar;
    this.aoDesconectar = aoDesconectar;
  }

  /**
   * Any Throwable from the Play Services check counts as unsupported instead of reaching the
   * caller.
   */
  boolean suportado() {
    try {
      return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(act)
          == ConnectionResult.SUCCESS;
    } catch (Throwable t) {
      return false;
    }
  }

  /**
   * Caches the shared CastContext on first use. getSharedInstance can throw, so every caller wraps
   * this in a try.
   */
  private CastContext ctx() {
    if (ctx == null) {
      ctx = CastContext.getSharedInstance(act);
    }
    return ctx;
  }

  /** Sessão de cast CONECTADA ao aparelho ou null. */
  private CastSession sessaoViva() {
    try {
      CastSession sess = ctx().getSessionManager().getCurrentCastSession();
      // A current session may exist without being connected. Only a connected one is returned, so
      // trocar and abrir never target a half-open session.
      if (sess != null && sess.isConnected()) return sess;
    } catch (Throwable t) {
    }
    return null;
  }

  /** Escolhe o aparelho (ou pergunta se para, se já transmite). */
  void abrir(String u, String t, String c, boolean live) {
    url = u != null ? u : "";
    titulo = t != null ? t : "";
    capa = c != null ? c : "";
    aoVivo = live;
    try {
      // Registering before the device list opens means the session that selectRoute later starts
      // reaches conectou, which sends the stored media.
      registrarOuvinte();
      CastSession sess = sessaoViva();
      if (sess != null) perguntarSeInterrompe(sess);
      else mostrarLista();
    } catch (Throwable ignored) {
    }
  }

  /** Reenvia um novo Media para uma sessão já existente. */
  void trocar(String u, String t, String c, boolean live) {
    url = u != null ? u : "";
    titulo = t != null ? t : "";
    capa = c != null ? c : "";
    aoVivo = live;
    // Without a connected session this does nothing; it never opens the device list.
    CastSession sess = sessaoViva();
    if (sess != null) enviar(sess);
  }

  void parar() {
    try {
      // The true argument also asks the receiver to stop casting. The resulting onSessionEnded
      // then runs aoDesconectar through the listener.
      ctx().getSessionManager().endCurrentSession(true);
    } catch (Throwable ignored) {
    }
  }

  /** Lista de aparelhos como um diálogo simples. */
  private void mostrarLista() {
    router = MediaRouter.getInstance(act);
    final MediaRouteSelector sel = ctx().getMergedSelector();

    // rotas and the adapter rows are filled in the same order, so a clicked row index maps
    // straight to its route.
    final List<MediaRouter.RouteInfo> rotas = new ArrayList<>();
    final ArrayAdapter<String> adapter =
        new ArrayAdapter<>(act, android.R.layout.simple_list_item_1);

    final Runnable recarregar =
        () -> {
          rotas.clear();
          adapter.clear();
          for (MediaRouter.RouteInfo r : router.getRoutes()) {
            boolean def = r.isDefaultOrBluetooth();
            boolean en = r.isEnabled();
            // A null selector lets every route through this filter.
            boolean match = sel == null || r.matchesSelector(sel);
            if (def || !en || !match) continue; // só destinos remotos compatíveis
            rotas.add(r);
            adapter.add(r.getName());
          }
          // The placeholder row is added only to the adapter, never to rotas.
          if (rotas.isEmpty()) adapter.add("Procurando aparelhos na sua rede…");
          adapter.notifyDataSetChanged();
        };
    busca =
        new MediaRouter.Callback() {
          @Override
          public void onRouteAdded(MediaRouter mr, MediaRouter.RouteInfo rota) {
            recarregar.run();
          }

          @Override
          public void onRouteRemoved(MediaRouter mr, MediaRouter.RouteInfo rota) {
            recarregar.run();
          }

          @Override
          public void onRouteChanged(MediaRouter mr, MediaRouter.RouteInfo rota) {
            recarregar.run();
          }
        };
    // Escuta as rotas do seletor: a lista se enche ao vivo.
    if (sel != null) {
      router.addCallback(sel, busca, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
    }
    recarregar.run(); // preenche com as rotas já conhecidas

    DialogInterface.OnClickListener escolher =
        (dialog, which) -> {
          // For example, when only the placeholder is shown, which is 0 and rotas.size() is 0, so
          // tapping it selects nothing.
          if (which >= 0 && which < rotas.size()) {
            router.selectRoute(rotas.get(which));
          }
        };
    AlertDialog dlg =
        new AlertDialog.Builder(act)
            .setTitle("Transmitir para")
            .setAdapter(adapter, escolher)
            .setNegativeButton("Cancelar", null)
            .create();
    lista = dlg;
    // The dialog can close through a choice, Cancel or back, and each of these stops the active
    // scan.
    dlg.setOnDismissListener(d -> pararBusca());
    dlg.show();
  }

  /** Para a descoberta contínua ao sair da lista. */
  private void pararBusca() {
    try {
      // Both fields are set only in mostrarLista, so calling this from soltar before any list was
      // shown is a no-op.
      if (router != null && busca != null) {
        router.removeCallback(busca);
      }
    } catch (Throwable ignored) {
    }
    busca = null;
    lista = null;
  }

  /** Solta o ouvinte do contexto de Cast compartilhado e a busca quando a Activity é destruída. */
  void soltar() {
    pararBusca();
    try {
      if (ouvinte != null) ctx().getSessionManager().removeSessionManagerListener(ouvinte, CastSession.class);
    } catch (Throwable ignored) {
    }
    ouvinte = null;
  }

  private void perguntarSeInterrompe(CastSession sess) {
    String nome = "";
    try {
      // If the device or its name can't be read, the title falls back to the plain "Transmitindo".
      if (sess.getCastDevice() != null) nome = sess.getCastDevice().getFriendlyName();
    } catch (Throwable ignored) {
    }
    new AlertDialog.Builder(act)
        .setTitle(nome.isEmpty() ? "Transmitindo" : "Transmitindo em " + nome)
        .setMessage("Parar a transmissão e voltar a assistir neste aparelho?")
        .setPositiveButton("Parar", (dialog, which) -> parar())
        .setNegativeButton("Continuar transmitindo", null)
        .show();
  }

  private void registrarOuvinte() {
    // The listener is added at most once. A failed add resets it to null so the next abrir tries
    // again.
    if (ouvinte != null) return;
    ouvinte =
        new SessionManagerListener<CastSession>() {
          @Override
          public void onSessionStarted(CastSession sess, String id) {
            conectou(sess);
          }

          @Override
          public void onSessionResumed(CastSession sess, boolean suspenso) {
            conectou(sess);
          }

          @Override
          public void onSessionEnded(CastSession sess, int erro) {
            desconectou();
          }

          @Override
          public void onSessionStartFailed(CastSession sess, int erro) {
            desconectou();
          }

          @Override
          public void onSessionResumeFailed(CastSession sess, int erro) {
            desconectou();
          }

          @Override
          public void onSessionEnding(CastSession sess) {}

          @Override
          public void onSessionResuming(CastSession sess, String id) {}

          @Override
          public void onSessionStarting(CastSession sess) {}

          @Override
          public void onSessionSuspended(CastSession sess, int motivo) {}
        };
    try {
      ctx().getSessionManager().addSessionManagerListener(ouvinte, CastSession.class);
    } catch (Throwable t) {
      ouvinte = null;
    }
  }

  private void conectou(CastSession sess) {
    // Resumed sessions also reload the stored media, before the caller is told about the
    // connection.
    enviar(sess);
    if (aoConectar != null) aoConectar.run();
  }

  private void desconectou() {
    if (aoDesconectar != null) aoDesconectar.run();
  }

  /** Envia título, capa e o link HLS ao aparelho. */
  private void enviar(CastSession sess) {
    try {
      RemoteMediaClient rmc = sess.getRemoteMediaClient();
      // Nothing is sent when no URL is stored, for example when a session resumes before abrir or
      // trocar has ever set the fields.
      if (rmc == null || url.isEmpty()) return;

      // live=true gives TV_SHOW metadata and a LIVE stream; false gives MOVIE and BUFFERED.
      MediaMetadata meta =
          new MediaMetadata(aoVivo ? MediaMetadata.MEDIA_TYPE_TV_SHOW : MediaMetadata.MEDIA_TYPE_MOVIE);
      meta.putString(MediaMetadata.KEY_TITLE, titulo);
      if (!capa.isEmpty()) {
        meta.addImage(new WebImage(Uri.parse(capa)));
      }

      MediaInfo info =
          new MediaInfo.Builder(url)
              .setStreamType(aoVivo ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED)
              .setContentType("application/x-mpegURL")
              .setMetadata(meta)
              .build();

      MediaLoadRequestData request =
          new MediaLoadRequestData.Builder().setMediaInfo(info).setAutoplay(true).build();

      // The load result is not observed, and any exception is swallowed, so a failed send leaves
      // no trace.
      rmc.load(request);
    } catch (Throwable ignored) {
    }
  }
}
