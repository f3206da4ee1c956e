package br.com.selteno.tv;

import android.app.Activity;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

/**
 * Atualização pelo Google Play.
 *
 * <ul>
 *   <li>{@link #checar()} – inicia a atualização se houver nova versão ou uma já em curso.
 *   <li>{@link #obrigatoria(Runnable)} – se houver nova versão, inicia a atualização; senão roda o fallback.
 *   <li>{@link #retomar()} – retoma uma atualização já em curso.
 * </ul>
 */
final class LojaUpdates {
  private final Activity act;
  private final int req;
  private AppUpdateManager mgr;

  LojaUpdates(Activity act, int requestCode) {
    this.act = act;
    this.req = requestCode;
  }

  private AppUpdateManager mgr() {
    if (mgr == null) mgr = AppUpdateManagerFactory.create(act);
    return mgr;
  }

  /** Inicia a atualização se houver uma disponível ou em curso. */
  void checar() {
    try {
      mgr().getAppUpdateInfo().addOnSuccessListener(info -> {
        boolean disponivel = info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE;
        boolean emCurso = info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS;
        // Both a new and an already started update are accepted, but only through the immediate
        // flow.
        if ((disponivel || emCurso) && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) iniciar(info);
      });
    } catch (Throwable ignored) {
    }
  }

  /** Inicia a atualização quando houver nova versão. Cai em {@code fallback} se não houver ou não der. */
  void obrigatoria(Runnable fallback) {
    try {
      mgr().getAppUpdateInfo().addOnSuccessListener(info -> {
        // An update already in progress is not resumed here; it goes to the fallback like no
        // update at all.
        if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
            && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) iniciar(info);
        else fallback.run();
      }).addOnFailureListener(e -> fallback.run());
    } catch (Throwable e) {
      // Only a synchronous error while querying reaches this catch.
      fallback.run();
    }
  }

  /** Retoma uma atualização já em curso. */
  void retomar() {
    // This only does something after checar or obrigatoria has created the manager in this
    // instance.
    if (mgr == null) return;
    try {
      mgr.getAppUpdateInfo().addOnSuccessListener(info -> {
        if (info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) iniciar(info);
      });
    } catch (Throwable ignored) {
    }
  }

  private void iniciar(AppUpdateInfo info) {
    try {
      // req is the request code the activity receives back in onActivityResult.
      mgr().startUpdateFlowForResult(info, act, AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build(), req);
    } catch (Throwable ignored) {
    }
  }
}
