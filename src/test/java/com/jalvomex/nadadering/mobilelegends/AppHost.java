/*
 * Test helper that, under Robolectric, keeps one instance of each service class. It wires
 * bindService for AudioService and AudioCacheService to those instances' binders and routes
 * started intents to the same instances' onStartCommand. Build it before anything binds, so the
 * bindings are in place. Call deliver to drain pending start requests, isIdle to check that none
 * wait, and destroy at the end to run onDestroy on every instance it made. startMediaServer stands
 * apart and needs no host.
 */
package com.jalvomex.nadadering.mobilelegends;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.jalvomex.nadadering.mobilelegends.server.MediaServer;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.net.BindException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in, under Robolectric, for the system around the app: binding to AudioService or
 * AudioCacheService hands out the one instance's binder, and each intent started for a service is
 * delivered to that service's one instance.
 */
final class AppHost {
  private final Application app;
  /**
   * Keyed by service class; filled lazily by service(), so a class gets its instance on first bind
   * or first delivery.
   */
  private final Map<Class<?>, Service> services = new HashMap<>();
  /**
   * Source of start ids for deliver; pre-incremented, so the first delivery gets 1, then 2, and no
   * id repeats within a host.
   */
  private int startId;

  AppHost(Application app) {
    this.app = app;
    bind(AudioService.class, null);
    // The cache service is bound with this exact action-less intent; deliver relies on that to
    // skip it among started intents.
    bind(AudioCacheService.class, new Intent(app, AudioCacheService.class));
  }

  /**
   * Starts the media server stand-in on the port of R.string.media_server, which the screens'
   * URLs follow when the app is started; another build on this machine may hold the port for a
   * while.
   */
  static MediaServer startMediaServer(Application app) throws IOException, InterruptedException {
    // Only the port is taken from the configured URL; the server listens on that port locally.
    int port = Uri.parse(app.getString(R.string.media_server)).getPort();
    // Retries every 200 ms while the port is taken; after 600 waits, about two minutes, the 601st
    // BindException is rethrown.
    for (int i = 0; ; i++) {
      try {
        return new MediaServer(port).start();
      } catch (BindException e) {
        if (i == 600) {
          throw e;
        }
        Thread.sleep(200);
      }
    }
  }

  /** Binding with intent, or with any other intent when it is null, hands out the service's binder. */
  private void bind(Class<? extends Service> type, Intent intent) {
    ComponentName name = new ComponentName(app, type);
    if (intent == null) {
      // Registered by component name alone, so any bind to this service receives the binder that
      // the single instance returned for a plain intent.
      shadowOf(app).setComponentNameAndServiceForBindService(name, service(type).onBind(new Intent(app, type)));
    } else {
      shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service(type).onBind(intent));
    }
  }

  /** The service's one instance, created on first use. */
  <T extends Service> T service(Class<T> type) {
    Service service = services.get(type);
    if (service == null) {
      // Built through Robolectric and created, so onCreate has run before the instance is cached
      // and reused.
      service = Robolectric.buildService(type).create().get();
      services.put(type, service);
    }
    return type.cast(service);
  }

  /** Delivers the intents started so far to their services; returns them. */
  List<Intent> deliver() {
    List<Intent> delivered = new ArrayList<>();
    // Drains Robolectric's started-service queue until it returns null; the intent's component
    // class names the target service.
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      Class<? extends Service> type;
      try {
        // A component naming a class that cannot be found is a broken test setup, so it fails
        // loudly.
        type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
      } catch (ClassNotFoundException e) {
        throw new IllegalStateException(e);
      }
      // Robolectric lists a bind's intent among the started ones; the cache service is bound
      // with an intent that has no action, and started only with one.
      if (type != AudioCacheService.class || intent.getAction() != null) {
        // Every delivered intent reaches the same cached instance, with flags 0 and the next start
        // id.
        service(type).onStartCommand(intent, 0, ++startId);
        delivered.add(intent);
      }
    }
    return delivered;
  }

  /** No intent waits for its service. */
  boolean isIdle() {
    return shadowOf(app).peekNextStartedService() == null;
  }

  /**
   * Includes instances that were only bound and never received a start.
   */
  void destroy() {
    for (Service service : services.values()) {
      service.onDestroy();
    }
  }
}
