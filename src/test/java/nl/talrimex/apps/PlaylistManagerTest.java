/*
 * Tests the generated playlist managers for two screens, plus `Playlist`'s navigation rules.
 * `send` picks the manager class from the intent's component name, runs `onHandleIntent` on a new
 * instance, and then idles the main looper so `LocalBroadcastManager` delivers what the manager
 * broadcast. One receiver listens for five broadcast names under both managers' action prefixes
 * and keeps the intents in order. Feed tests serve `FEED` on port 8765 with a chosen HTTP status.
 * The last two tests build playlists directly and step through them with `next` and `previous`.
 */
package nl.talrimex.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

  /**
   * The Audio434379 manager's action prefix. Actions are this plus "action.", and broadcasts are
   * this plus "broadcast.".
   */
  private static final String PREFIX = "nl.talrimex.apps.Audio434379.PlaylistManager.";
  private static final String EXTRA = "nl.talrimex.apps.PlaylistManager.extra.";
  /**
   * Three items, the middle one with no enclosure. The loaded playlist keeps only the two with
   * one, after the three shipped tracks.
   */
  private static final String FEED = "<rss><channel><title>Show</title>"
    + "<item><title>Episode one</title><description>First</description>"
    + "<enclosure url=\"http://localhost:8765/one.wav\" type=\"audio/wav\"/></item>"
    + "<item><title>Notes only</title></item>"
    + "<item><title>Episode two</title><enclosure url=\"http://localhost:8765/two.wav\"/></item>"
    + "</channel></rss>";

  private final Context context = RuntimeEnvironment.getApplication();
  private final List<Intent> broadcasts = new ArrayList<>();
  private HttpServer server;

  @Before
  public void listen() {
    SystemServices.freshBroadcasts();
    IntentFilter filter = new IntentFilter();
    // Both prefixes are heard, so a broadcast from either manager ends up in `broadcasts`.
    for (String prefix : new String[] { PREFIX, "nl.talrimex.apps.Audio454304.PlaylistManager." }) {
      for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
        filter.addAction(prefix + "broadcast." + name);
      }
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent intent) {
        broadcasts.add(intent);
      }
    }, filter);
  }

  @After
  public void stopServer() {
    // Null when the test never served a feed.
    if (server != null) {
      server.stop(0);
    }
  }

  /**
   * The status is a parameter so one test can answer 404. The body is the same either way.
   */
  private void serveFeed(int status) throws Exception {
    server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
    server.createContext("/feed.xml", exchange -> {
      byte[] body = FEED.getBytes("UTF-8");
      exchange.sendResponseHeaders(status, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
  }

  /** Does what the system does for an intent sent to the manager, then delivers its broadcasts. */
  private void send(Intent intent) {
    // The component's class name decides which generated manager handles the intent.
    if (intent.getComponent().getClassName().endsWith("454304_PlaylistManager")) {
      Robolectric.buildService(Audio454304_PlaylistManager.class).create().get().onHandleIntent(intent);
    } else {
      Robolectric.buildService(Audio434379_PlaylistManager.class).create().get().onHandleIntent(intent);
    }
    // Delivery happens on the main looper, so broadcasts are only in the list after this idle.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private Intent expandIntent() {
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
    expander.name = "Audio434379/playlist_859924_266178_434379";
    expander.id = "nl.talrimex.apps.Audio434379";
    // Expanding works on the manager's current playlist, so an empty one with this name and id is
    // set first.
    Audio434379_PlaylistManager.setCurrentPlaylist(expander.build());
    Intent intent = new Intent(PREFIX + "action.EXPAND", null, context, Audio434379_PlaylistManager.class);
    intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio434379_track_files);
    intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio434379_track_titles);
    intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio434379_track_descriptions);
    intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio434379_track_types);
    intent.putExtra(EXTRA + "FILENAME", "Audio434379_playlist.json");
    // Asks for a save to FILENAME after expanding, which is where the PLAYLIST_SAVED broadcast
    // comes from.
    intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    return intent;
  }

  private Intent last() {
    return broadcasts.get(broadcasts.size() - 1);
  }

  @Test
  public void expandedFeedIsSavedAndLoadedBack() throws Exception {
    serveFeed(200);
    send(expandIntent());
    // Expansion is reported before the save.
    assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
    assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());

    // With no current playlist, the LOAD has to read `Audio434379_playlist.json` back from
    // storage.
    Audio434379_PlaylistManager.setCurrentPlaylist(null);
    send(Audio434379_PlaylistManager.createLoadIntent(context, "Audio434379_playlist.json"));
    assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", last().getAction());
    assertEquals("nl.talrimex.apps.Audio434379", last().getStringExtra(EXTRA + "PLAYLIST_ID"));
    Playlist loaded = Audio434379_PlaylistManager.getCurrentPlaylist();
    // 5 = 3 shipped tracks + 2 feed episodes. "Notes only" has no enclosure and is not there.
    assertEquals(5, loaded.size());
    assertEquals(AudioItem.Type.ASSET, loaded.getItem(0).type);
    assertTrue(loaded.getItem(2).type.isLiveStream());
    assertEquals("Episode one", loaded.getItem(3).title);
    assertEquals("First", loaded.getItem(3).description);
    assertEquals("http://localhost:8765/two.wav", loaded.getItemUri(4));
    assertEquals("Audio434379", loaded.folder);
    // Loading also updates the playlist the audio service exposes.
    assertTrue(loaded.isEqualTo(AudioService.getCurrentPlaylist()));
  }

  @Test
  public void missingOrStaleFileIsNotLoaded() throws Exception {
    send(Audio454304_PlaylistManager.createLoadIntent(context, "Audio454304_playlist.json"));
    assertEquals("nl.talrimex.apps.Audio454304.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", last().getAction());
    // No file of that name was saved, so the status is NOT_FOUND.
    assertEquals("NOT_FOUND", last().getStringExtra(EXTRA + "STATUS"));

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
    expander.id = "nl.talrimex.apps.Audio434379";
    Audio434379_PlaylistManager.setCurrentPlaylist(expander.build());
    Intent save = new Intent(PREFIX + "action.SAVE", null, context, Audio434379_PlaylistManager.class);
    send(save.putExtra(EXTRA + "FILENAME", "old.json"));
    // Waits 20 ms, twice the 10 ms MAX_AGE_MILLISECS given to the load, so the saved file counts
    // as too old.
    Thread.sleep(20);
    Intent load = Audio434379_PlaylistManager.createLoadIntent(context, "old.json");
    send(load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
    assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
    assertEquals("STALE", last().getStringExtra(EXTRA + "STATUS"));
    // The STALE outcome can also be read back from the manager afterwards.
    assertEquals(LoadStatus.STALE, Audio434379_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
  }

  @Test
  public void unreadableFeedIsAnExpandError() throws Exception {
    serveFeed(404);
    send(expandIntent());
    // With a 404 feed, only the ERROR is sent: no PLAYLIST_EXPANDED and no PLAYLIST_SAVED.
    assertEquals(1, broadcasts.size());
    assertEquals(PREFIX + "broadcast.ERROR", last().getAction());
    assertEquals("ERROR_EXPANDING", last().getStringExtra(EXTRA + "STATUS"));
    assertEquals("nl.talrimex.apps.Audio434379", last().getStringExtra(EXTRA + "PLAYLIST_ID"));
  }

  /**
   * Builds `count` FILE tracks, "Track 0" to "Track n-1", at made-up localhost URIs.
   */
  private static Playlist tracks(int count) {
    List<AudioItem> items = new ArrayList<>();
    for (int i = 0; i < count; i++) {
      items.add(new AudioItem("http://localhost/" + i, "Track " + i, "", AudioItem.Type.FILE));
    }
    return new Playlist("list", "list", items);
  }

  @Test
  public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
    Playlist playlist = tracks(3);
    playlist.setCurrentIndex(2);
    // With no repeat mode set, neither end wraps: both calls return false and the index stays
    // where it was.
    assertFalse(playlist.next(Playlist.AdvanceReason.COMPLETED));
    assertEquals(2, playlist.getCurrentIndex());
    playlist.setCurrentIndex(0);
    assertFalse(playlist.previous());
    assertEquals(0, playlist.getCurrentIndex());

    playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    // ALL_TRACKS wraps both ways: previous from 0 goes to 2, and next from 2 back to 0.
    assertTrue(playlist.previous());
    assertEquals(2, playlist.getCurrentIndex());
    assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
    assertEquals(0, playlist.getCurrentIndex());

    playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    // ONE_TRACK repeats only on completion. `next` returns true and stays at 0, while a MANUAL
    // advance moves to 1.
    assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
    assertEquals(0, playlist.getCurrentIndex());
    assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
    assertEquals(1, playlist.getCurrentIndex());
    playlist.setCurrentIndex(2);
    // At the last track, an ERROR advance under ONE_TRACK returns false. A MANUAL one then wraps
    // to 0.
    assertFalse(playlist.next(Playlist.AdvanceReason.ERROR));
    assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
    assertEquals(0, playlist.getCurrentIndex());
  }

  @Test
  public void shuffleVisitsEveryTrackOnceFromTheCurrentOne() {
    // Made in SHUFFLE, as from the preferences: the order is mixed before it moves on.
    Playlist playlist = tracks(20);
    playlist.setCurrentIndex(4);
    playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
    // Starts from the current index 4, which the shuffled walk must not visit again.
    List<Integer> played = new ArrayList<>(Arrays.asList(4));
    // The loop ends when `next` returns false. Each index reached must be new, and all 20 must be
    // reached.
    while (playlist.next(Playlist.AdvanceReason.COMPLETED)) {
      assertFalse(played.contains(playlist.getCurrentIndex()));
      played.add(playlist.getCurrentIndex());
    }
    assertEquals(20, played.size());

    // A copy with the same id and tracks is another list.
    Playlist other = tracks(20);
    assertFalse(other.hasSameOrder(playlist));
    assertFalse(other.isEqualTo(playlist));
  }
}
