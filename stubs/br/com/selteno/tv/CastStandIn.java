package br.com.selteno.tv;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Google Play services and Cast devices, which can't be had here. Play services
 * report available; the shared CastContext takes its receiver from the OptionsProvider that the
 * manifest names; each device is a route of the app's real androidx MediaRouter that matches the
 * merged selector; selecting it starts a session that tells the app's listeners, and what the
 * session's RemoteMediaClient loads goes to {@link Host#events}.
 */
public final class CastStandIn {
  private static CastContext context;
  private static MediaRouteSelector selector;
  private static Devices devices;
  private static CastSession session;
  private static final List<SessionManagerListener<CastSession>> listeners = new ArrayList<>();
  private static Context run;

  private CastStandIn() {}

  /** A device appears on the network (add) or goes away. */
  public static void device(String name, boolean add) throws Exception {
    SharedContext.getSharedInstance(RuntimeEnvironment.getApplication());
    if (devices == null) {
      devices = new Devices(RuntimeEnvironment.getApplication());
      MediaRouter.getInstance(RuntimeEnvironment.getApplication()).addProvider(devices);
    }
    if (add) devices.names.add(name);
    else devices.names.remove(name);
    devices.publish();
  }

  @Implements(GoogleApiAvailability.class)
  public static class PlayServices {
    @Implementation
    protected int isGooglePlayServicesAvailable(Context c) {
      // Always 0, ConnectionResult.SUCCESS. The real check returns other codes when Play services
      // are missing, disabled or out of date.
      return 0;
    }
  }

  @Implements(CastContext.class)
  public static class SharedContext {
    @Implementation
    protected static CastContext getSharedInstance(Context c) throws Exception {
      // One mock context per Robolectric application; a new application clears the session,
      // listeners and devices. The real shared CastContext lives for the whole process.
      if (run == RuntimeEnvironment.getApplication()) return context;
      run = RuntimeEnvironment.getApplication();
      session = null;
      listeners.clear();
      devices = null;
      String name = c.getPackageManager().getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA)
          .metaData.getString(CastContext.OPTIONS_PROVIDER_CLASS_NAME_KEY);
      OptionsProvider p = (OptionsProvider) Class.forName(name).getDeclaredConstructor().newInstance();
      String receiver = p.getCastOptions(c).getReceiverApplicationId();
      selector = new MediaRouteSelector.Builder()
          .addControlCategory(CastMediaControlIntent.categoryForCast(receiver)).build();
      SessionManager manager = mock(SessionManager.class);
      when(manager.getCurrentCastSession()).thenAnswer(i -> session);
      doAnswer(i -> listeners.add(i.getArgument(0))).when(manager).addSessionManagerListener(any(), any());
      doAnswer(i -> listeners.remove(i.getArgument(0))).when(manager).removeSessionManagerListener(any(), any());
      doAnswer(i -> end()).when(manager).endCurrentSession(anyBoolean());
      context = mock(CastContext.class);
      when(context.getSessionManager()).thenReturn(manager);
      when(context.getMergedSelector()).thenAnswer(i -> selector);
      return context;
    }
  }

  private static void start(String name) {
    CastDevice device = mock(CastDevice.class);
    when(device.getFriendlyName()).thenReturn(name);
    RemoteMediaClient client = mock(RemoteMediaClient.class);
    when(client.load(any(MediaLoadRequestData.class))).thenAnswer(i -> {
      MediaLoadRequestData r = i.getArgument(0);
      MediaInfo m = r.getMediaInfo();
      Host.events.add("cast " + name + " <- " + m.getContentId() + " type=" + m.getContentType()
          + " stream=" + (m.getStreamType() == MediaInfo.STREAM_TYPE_LIVE ? "live" : "vod")
          + " title=" + m.getMetadata().getString("com.google.android.gms.cast.metadata.TITLE")
          + " image=" + (m.getMetadata().hasImages() ? m.getMetadata().getImages().get(0).getUrl() : "none")
          + " autoplay=" + r.getAutoplay());
      // The real load returns a PendingResult; this mock returns null and only records the
      // request.
      return null;
    });
    CastSession s = mock(CastSession.class);
    when(s.getCastDevice()).thenReturn(device);
    when(s.getRemoteMediaClient()).thenReturn(client);
    when(s.isConnected()).thenAnswer(i -> session == s);
    session = s;
    // Only onSessionStarted is sent; the real SessionManager calls onSessionStarting first.
    for (SessionManagerListener<CastSession> l : new ArrayList<>(listeners)) l.onSessionStarted(s, name);
  }

  private static Object end() {
    CastSession s = session;
    if (s == null) return null;
    session = null;
    MediaRouter.getInstance(RuntimeEnvironment.getApplication()).getDefaultRoute().select();
    // Ends within the call, with error 0 and no onSessionEnding, which the real SessionManager
    // sends before onSessionEnded.
    for (SessionManagerListener<CastSession> l : new ArrayList<>(listeners)) l.onSessionEnded(s, 0);
    return null;
  }

  /** The devices on the network, published as routes that Cast's selector matches. */
  private static final class Devices extends MediaRouteProvider {
    final Set<String> names = new LinkedHashSet<>();

    Devices(Context c) {
      super(c);
    }

    void publish() {
      MediaRouteProviderDescriptor.Builder b = new MediaRouteProviderDescriptor.Builder();
      IntentFilter f = new IntentFilter();
      for (String c : selector.getControlCategories()) f.addCategory(c);
      for (String n : names)
        b.addRoute(new MediaRouteDescriptor.Builder(n, n).addControlFilter(f)
            .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE).build());
      setDescriptor(b.build());
    }

    @Override
    public RouteController onCreateRouteController(String id) {
      return new RouteController() {
        @Override
        public void onSelect() {
          start(id);
        }
      };
    }
  }
}
