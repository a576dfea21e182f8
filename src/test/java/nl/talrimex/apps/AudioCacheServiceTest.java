/*
 * Exercises the audio cache service under Robolectric against a local HTTP server on port 8765.
 * The server serves a 20000-byte WAV, an HTML page and a slow WAV stream. Each test starts with
 * storage mounted, a receiver that collects every cache broadcast into `broadcasts`, and the three
 * map files this class uses set to null. It then takes the service from `SystemServices` and
 * switches it to `audio_cache.dat`. Tests send intents or call the service directly. They then
 * wait on broadcasts or item state through `system.runUntil` before asserting on files, states and
 * foreground status.
 */
package nl.talrimex.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

  /**
   * Prefix for intent extra keys. Appended names such as FROM_URI and ONLY_IF_CHANGED form the
   * full key.
   */
  private static final String EXTRA = "nl.talrimex.apps.extra.";
  private static final String TRACK = "http://localhost:8765/remote.wav";
  /**
   * Served slowly enough that a download can still be running when `cancelDownload` is called.
   */
  private static final String SLOW = "http://localhost:8765/slow.wav";

  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * Filled on the main thread by the receiver registered in setUp. Tests clear it before waiting
   * for a fresh broadcast of the same name.
   */
  private final List<Intent> broadcasts = new ArrayList<>();
  private final SystemServices system = new SystemServices();
  private HttpServer server;
  private AudioCacheService cache;

  @Before
  public void setUp() throws Exception {
    // Writable external storage is the default here. Only `withoutWritableStorageNothingIsQueued`
    // sets it to removed.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Binds the same port the TRACK and SLOW URLs name. `stopServer` releases it after every test,
    // so the next setUp can bind again.
    server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
    server.createContext("/remote.wav", exchange -> {
      exchange.getResponseHeaders().add("Content-Type", "audio/wav");
      // The declared length of 20000 is what `downloadKeepsACopyThatASavedMapFindsAgain` expects
      // the kept copy to measure.
      exchange.sendResponseHeaders(200, 20000);
      exchange.getResponseBody().write(new byte[20000]);
      exchange.close();
    });
    server.createContext("/page.html", exchange -> {
      exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
      // A length of 0 makes the body chunked. The text/html type is what the cache is expected to
      // refuse in `htmlPageIsRefused`.
      exchange.sendResponseHeaders(200, 0);
      exchange.getResponseBody().write("<html>Not found</html>".getBytes());
      exchange.close();
    });
    server.createContext("/slow.wav", exchange -> {
      exchange.getResponseHeaders().add("Content-Type", "audio/wav");
      // Chunked body of 200 writes of 8192 bytes with 50 ms pauses: 1,638,400 bytes over about 10
      // seconds.
      exchange.sendResponseHeaders(200, 0);
      try (OutputStream out = exchange.getResponseBody()) {
        for (int i = 0; i < 200; i++) {
          out.write(new byte[8192]);
          out.flush();
          Thread.sleep(50);
        }
      } catch (IOException | InterruptedException e) {
        // the client went away
      }
    });
    server.start();
    IntentFilter filter = new IntentFilter();
    // Each name becomes `nl.talrimex.apps.AudioCache.broadcast.<NAME>`, so one receiver hears all
    // five cache broadcasts.
    for (String name : new String[] { "DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED" }) {
      filter.addAction("nl.talrimex.apps.AudioCache.broadcast." + name);
    }
    // The filter holds the default category so that broadcasts carrying it still match.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent intent) {
        broadcasts.add(intent);
      }
    }, filter);
    // The maps are kept through a static method, so they outlive a service instance. Setting each
    // file name used here to null keeps one test's items out of the next.
    for (String file : new String[] { "audio_cache.dat", "Audio434379_cache.dat", "second.dat" }) {
      AudioCacheService.putCacheMap(file, null);
    }
    cache = system.get(AudioCacheService.class);
    cache.switchFile("audio_cache.dat");
  }

  @After
  public void stopServer() {
    server.stop(0);
  }

  /**
   * Matches on "." plus the name so that, for example, "...broadcast.DOWNLOADED" does not count as
   * LOADED: the character before LOADED there is N, not a dot.
   */
  private boolean received(String name) {
    return broadcasts.stream().anyMatch(b -> b.getAction().endsWith("." + name));
  }

  /** Sends an intent to the cache service as the screens do. */
  private void send(String action, String uri) {
    // The action name is appended to the cache action prefix, and the component is named
    // explicitly. The track URI travels in the FROM_URI extra.
    context.startService(new Intent("nl.talrimex.apps.AudioCache.action." + action, null, context, AudioCacheService.class)
      .putExtra(EXTRA + "FROM_URI", uri));
  }

  /**
   * Waits for SAVED as well as DOWNLOADED, so the map holding the new copy has been written before
   * any assertion reads it.
   */
  private void download(String uri) throws Exception {
    send("DOWNLOAD", uri);
    system.runUntil(() -> received("DOWNLOADED") && received("SAVED"));
  }

  @Test
  public void downloadKeepsACopyThatASavedMapFindsAgain() throws Exception {
    download(TRACK);
    File copy = new File(cache.getPath(TRACK));
    assertEquals(20000, copy.length());
    assertTrue(cache.getItem(TRACK).cached);

    // A new service finds the copy through the saved map.
    cache.onDestroy();
    // Drops the in-memory map for this file, so whatever the new service finds has to come from
    // what was saved.
    AudioCacheService.putCacheMap("audio_cache.dat", null);
    broadcasts.clear();
    AudioCacheService again = Robolectric.buildService(AudioCacheService.class).create().get();
    again.switchFile("audio_cache.dat");
    // LOADED marks the saved map being read back. Only after it are the item and path checked.
    system.runUntil(() -> received("LOADED"));
    assertTrue(again.isCached(TRACK));
    assertEquals(CacheItem.Status.DOWNLOADED, again.getItem(TRACK).state);
    assertEquals(copy.getPath(), again.getPath(TRACK));
  }

  @Test
  public void htmlPageIsRefused() throws Exception {
    String page = "http://localhost:8765/page.html";
    send("DOWNLOAD", page);
    // Both the refusal and the map save are awaited, so the ERROR state is the one that was saved.
    system.runUntil(() -> received("ERROR") && received("SAVED"));
    assertEquals(CacheItem.Status.ERROR, cache.getItem(page).state);
    // No file may be left at the path the item would have used.
    assertFalse(new File(cache.getPath(page)).exists());
    assertFalse(cache.isCached(page));

    // A refusal that comes after a switch to a file without the page still ends the download.
    cache.startDownload(page, false, false, null);
    cache.switchFile("second.dat");
    // The wait is on the page no longer being pending. The next assertion checks that ending it
    // also left the foreground.
    system.runUntil(() -> !cache.isPending(page));
    assertTrue(shadowOf(cache).isForegroundStopped());
  }

  @Test
  public void aChangeMadeWhileSavingIsSavedNext() throws Exception {
    // Marks a change before the save starts, so there is something to write.
    cache.setItemState(TRACK, CacheItem.Status.QUEUED);
    // SAVE_CACHE is delivered directly with start id 1.
    cache.onStartCommand(new Intent("nl.talrimex.apps.AudioCache.action.SAVE_CACHE"), 0, 1);
    // The short pause lets the save begin before the next change, which then lands while it is
    // underway.
    Thread.sleep(5);
    cache.setItemState(TRACK, CacheItem.Status.READY);
    system.runUntil(() -> received("SAVED"));
    broadcasts.clear();
    // ONLY_IF_CHANGED must still save, because READY was set after the first save began. That
    // expected SAVED is what this test checks.
    cache.onStartCommand(new Intent("nl.talrimex.apps.AudioCache.action.SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 2);
    system.settle();
    assertTrue(received("SAVED"));
  }

  @Test
  public void withoutWritableStorageNothingIsQueued() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    // Refused at once with removed storage: no foreground notification is posted and the URI is
    // not tracked.
    assertFalse(cache.startDownload(TRACK, false, false, null));
    assertNull(shadowOf(cache).getLastForegroundNotification());
    assertFalse(cache.isTracked(TRACK));
  }

  @Test
  public void cancelStopsARunningDownload() throws Exception {
    send("DOWNLOAD", SLOW);
    // Waits until the transfer is really running, so the cancel hits a download in progress rather
    // than a queued one.
    system.runUntil(() -> cache.getItem(SLOW).state == CacheItem.Status.DOWNLOADING);
    cache.cancelDownload(SLOW);
    // The state must reach CANCELLED and the map must be saved. The partly written file must also
    // be gone.
    system.runUntil(() -> cache.getItem(SLOW).state == CacheItem.Status.CANCELLED && received("SAVED"));
    assertFalse(new File(cache.getPath(SLOW)).exists());
  }

  @Test
  public void deleteRemovesTheCopyAndResetsTheItem() throws Exception {
    download(TRACK);
    // A kept copy is not fetched again, and the service stays out of the foreground.
    assertTrue(cache.startDownload(TRACK, false, false, null));
    assertTrue(shadowOf(cache).isForegroundStopped());
    String path = cache.getPath(TRACK);
    send("DELETE", TRACK);
    system.runUntil(() -> received("DELETED"));
    assertFalse(new File(path).exists());
    assertFalse(cache.isCached(TRACK));
    // Deleting resets the item to READY rather than dropping it from the map.
    assertEquals(CacheItem.Status.READY, cache.getItem(TRACK).state);

    // A copy that is no longer kept is not deleted again.
    assertFalse(cache.deleteCached(TRACK));
  }

  @Test
  public void switchingAndMergingKeepTheItems() throws Exception {
    // A screen's own map, built in memory and saved under that screen's file name before the
    // service's download.
    AudioCacheMap screenMap = new AudioCacheMap(null);
    screenMap.setStatus("http://localhost:8765/episode1.wav", CacheItem.Status.QUEUED);
    AudioCacheSaver.save(context, "Audio434379_cache.dat", screenMap);
    // The download gives `audio_cache.dat` an item of its own besides the merged one.
    download(TRACK);

    // As a screen does once the service is connected: its own file is merged into the current one.
    cache.mergeCache("Audio434379_cache.dat");
    // The merged file is deleted in the background, after LOADED.
    system.runUntil(() -> received("LOADED") && !context.getFileStreamPath("Audio434379_cache.dat").exists());
    // The QUEUED state from the screen's file now shows in the service's current map.
    assertEquals(CacheItem.Status.QUEUED, cache.getItem("http://localhost:8765/episode1.wav").state);

    broadcasts.clear();
    // Switching away saves the current map and loads `second.dat`, which setUp left without the
    // downloaded track.
    cache.switchFile("second.dat");
    system.runUntil(() -> received("SAVED"));
    assertFalse(cache.isTracked(TRACK));
    cache.switchFile("audio_cache.dat");
    system.runUntil(() -> true);
    // Back on `audio_cache.dat`, both the downloaded copy and the merged episode are tracked
    // again.
    assertTrue(cache.isCached(TRACK));
    assertTrue(cache.isTracked("http://localhost:8765/episode1.wav"));

    // What a new service tracks before its first file is kept in that file's map.
    AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
    // This service was never switched to a file, so SLOW is set with no file chosen yet.
    fresh.setItemState(SLOW, CacheItem.Status.QUEUED);
    // `third.dat` is not among the files setUp resets.
    fresh.switchFile("third.dat");
    assertTrue(fresh.isTracked(SLOW));
  }
}
