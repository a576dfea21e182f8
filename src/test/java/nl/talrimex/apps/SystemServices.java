package nl.talrimex.apps;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The system's part for services, which Robolectric leaves out: each service the app starts is
 * created once and handed its start intents, and the main looper is idled so that broadcasts and
 * task results arrive.
 */
final class SystemServices {

  private final Application app = RuntimeEnvironment.getApplication();
  private final Map<String, Service> services = new HashMap<>();
  /**
   * Counts up with each delivered intent, so every start gets a new id, as the system would give.
   */
  private int startId;

  SystemServices() {
    freshBroadcasts();
  }

  /**
   * The local broadcast manager is a process-wide singleton that outlives a test's application:
   * each test starts with a new one, so that no receiver of an earlier test hears its broadcasts.
   */
  static void freshBroadcasts() {
    org.robolectric.util.ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
  }

  <T extends Service> T get(Class<T> type) {
    // One instance per class, keyed by name, for the whole test; create() runs its onCreate only
    // once.
    Service service = services.get(type.getName());
    if (service == null) {
      service = Robolectric.buildService(type).create().get();
      services.put(type.getName(), service);
    }
    return type.cast(service);
  }

  /** Answers bindService for these actions of the service with the service's own binder. */
  void bindable(Class<? extends Service> type, String... actions) {
    for (String action : actions) {
      Intent intent = new Intent(action, null, app, type);
      shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), get(type).onBind(intent));
    }
  }

  /** Delivers what comes until the app has been quiet for a while, the clock going on meanwhile. */
  void settle() throws Exception {
    // A quiet round is one with nothing started; a delivery resets the count, so at least nine
    // more rounds of 20 ms follow it, about 180 ms.
    for (int quiet = 0; quiet < 10; quiet++) {
      if (deliver()) {
        quiet = 0;
      }
      // idleFor moves the looper clock 20 ms and runs what falls due; the sleep gives the server
      // and task threads real time.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      Thread.sleep(20);
    }
  }

  @SuppressWarnings("unchecked")
  private boolean deliver() throws Exception {
    boolean delivered = false;
    // Drains every intent started so far, each to the one instance of its class.
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; delivered = true) {
      get((Class<? extends Service>) Class.forName(intent.getComponent().getClassName())).onStartCommand(intent, 0, ++startId);
    }
    return delivered;
  }

  /** Delivers started intents and what the loopers hold until done holds, for ten seconds at most. */
  void runUntil(BooleanSupplier done) throws Exception {
    // Wall-clock time, ten seconds from now; past it the assertion fails with "timed out".
    long end = System.currentTimeMillis() + 10000;
    while (true) {
      deliver();
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) {
        return;
      }
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(10);
    }
  }
}
