/*
 * Gives the app one FakeAppUpdateManager per Robolectric application, behind a proxy that logs
 * update flows and can fail info queries.
 */
package br.com.selteno.tv;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.InstallException;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallErrorCode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the Play Store: the app's AppUpdateManager is the FakeAppUpdateManager that the
 * app-update library ships, one a process, and each update flow the app starts goes to
 * {@link Host#events}. It offers no update until a test's own call or a start command input sets one.
 * While it is offline, each query for update info fails, as with no network or no store account.
 */
@Implements(AppUpdateManagerFactory.class)
public class PlayStoreStandIn {
  private static FakeAppUpdateManager store;
  private static Context run;
  private static boolean offline;

  /** The store of this run (a test or the start command). */
  public static FakeAppUpdateManager store() {
    if (run != RuntimeEnvironment.getApplication()) {
      run = RuntimeEnvironment.getApplication();
      store = new FakeAppUpdateManager(run);
      offline = false;
    }
    return store;
  }

  /** The store can't be reached (true) or can again. */
  public static void offline(boolean on) {
    store();
    offline = on;
  }

  /** An immediate update to version that the user accepted earlier and that still runs. */
  public static void running(int version) {
    store().setUpdateAvailable(version);
    AppUpdateInfo info = store().getAppUpdateInfo().getResult();
    store().startUpdateFlowForResult(info, (Activity) null, AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE), 0);
    store().userAcceptsUpdate();
    store().downloadStarts();
  }

  /**
   * The Context argument is ignored, unlike the library's factory, which builds a manager for the
   * given context; every proxy made here shares one fake.
   */
  @Implementation
  protected static AppUpdateManager create(Context c) {
    return (AppUpdateManager) Proxy.newProxyInstance(AppUpdateManager.class.getClassLoader(),
        new Class<?>[] {AppUpdateManager.class}, (proxy, m, args) -> {
          if (m.getName().equals("startUpdateFlowForResult"))
            Host.events.add("store: update flow started, "
                + (((AppUpdateOptions) args[2]).appUpdateType() == AppUpdateType.IMMEDIATE ? "immediate" : "flexible"));
          if (offline && m.getName().equals("getAppUpdateInfo"))
            return Tasks.forException(new InstallException(InstallErrorCode.ERROR_API_NOT_AVAILABLE));
          try {
            return m.invoke(store(), args);
          } catch (InvocationTargetException e) {
            throw e.getCause();
          }
        });
  }
}
