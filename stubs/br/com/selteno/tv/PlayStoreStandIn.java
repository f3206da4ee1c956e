package br.com.selteno.tv;

import android.content.Context;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the Play Store: the app's AppUpdateManager is the FakeAppUpdateManager that the
 * app-update library ships, one a process. It offers no update until a test's own call or a start
 * command input sets one.
 */
@Implements(AppUpdateManagerFactory.class)
public class PlayStoreStandIn {
  private static FakeAppUpdateManager store;

  public static FakeAppUpdateManager store() {
    if (store == null) store = new FakeAppUpdateManager(RuntimeEnvironment.getApplication());
    return store;
  }

  @Implementation
  protected static AppUpdateManager create(Context c) {
    return store();
  }

  @Resetter
  public static void reset() {
    store = null;
  }
}
