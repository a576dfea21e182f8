/*
 * Runs the app's screens end to end under Robolectric, with `AppLauncher` starting the host on the
 * shared `SystemServices` before each test. `start` serves the podcast feed and a 16044-byte
 * `remote.wav` on port 8765, launches the first screen and settles. The feed body and the WAV's
 * content type are read from fields on each request, so tests can change them between refreshes or
 * downloads. The helpers `tap`, `menu` and `pick` drive buttons, the options menu and row context
 * menus the way the framework would, each followed by `system.settle()`. Assertions then read
 * views, toasts, dialogs, started intents and the player and cache services.
 */
package nl.talrimex.apps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;

/** The screens as the launcher starts them, with the podcast feed served on this machine. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

  /**
   * The first %d is the episode number in the title, the second the one in the file name.
   */
  private static final String EPISODE = "<item><title>Episode %d</title><enclosure url=\"http://localhost:8765/episode%d.wav\"/></item>";

  /**
   * Read by the server handler on each request, so assigning a new feed changes what the next
   * refresh gets.
   */
  private String feed = "<rss><channel><item><title>Episode one</title><description>The first episode</description>"
    + "<enclosure url=\"http://localhost:8765/episode1.wav\"/></item></channel></rss>";
  /**
   * Also read per request. Setting it to text/html makes the next download get a page type.
   */
  private String remoteType = "audio/wav";

  private final Context context = RuntimeEnvironment.getApplication();
  private final SystemServices system = new SystemServices();
  private HttpServer server;

  @Before
  public void startHost() {
    AppLauncher.startHost(system);
  }

  @After
  public void stopServer() {
    if (server != null) {
      server.stop(0);
    }
  }

  private Activity start() throws Exception {
    server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
    server.createContext("/feed.xml", exchange -> {
      byte[] body = feed.getBytes("UTF-8");
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.createContext("/remote.wav", exchange -> {
      exchange.getResponseHeaders().add("Content-Type", remoteType);
      // 16044 bytes, the length both the downloaded copy and the alarm sound are checked against.
      exchange.sendResponseHeaders(200, 16044);
      exchange.getResponseBody().write(new byte[16044]);
      exchange.close();
    });
    server.start();
    Activity screen = AppLauncher.launch(system);
    system.settle();
    return screen;
  }

  private void tap(Activity screen, int id) throws Exception {
    AppLauncher.forgetDismissedDialogs(screen);
    screen.findViewById(id).performClick();
    system.settle();
  }

  private void menu(Activity screen, String entry) throws Exception {
    // The menu is created and prepared before selection, as the framework does. The entry is then
    // found by its text.
    MenuBuilder options = new MenuBuilder(screen);
    screen.onCreateOptionsMenu(options);
    screen.onPrepareOptionsMenu(options);
    screen.onOptionsItemSelected(AppLauncher.item(options, entry));
    system.settle();
  }

  /**
   * Builds the context menu of the given row as a long press would.
   */
  private static ContextMenuBuilder rowMenu(Activity screen, int row) {
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    AppLauncher.row(screen, row).createContextMenu(menu);
    return menu;
  }

  private static String text(Activity screen, int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  private AudioService player() {
    return system.get(AudioService.class);
  }

  @Test
  public void theListShowsTheShippedTracksAndTheFeedsEpisodes() throws Exception {
    Activity screen = start();
    RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    // 4 = the three shipped tracks + the feed's one episode, which sits at index 3.
    assertEquals(4, list.getAdapter().getItemCount());
    assertEquals("Chime", ((TextView) AppLauncher.row(screen, 0).findViewById(R.id.row_title)).getText());
    assertEquals("Episode one", ((AudioItem) ((AudioListAdapter) list.getAdapter()).getItem(3)).title);
  }

  @Test
  public void aTappedRowPlaysAndTheControlsFollowThePlayer() throws Exception {
    Activity screen = start();
    AppLauncher.row(screen, 1).performClick();
    system.settle();
    assertTrue(player().isPlaying());
    assertEquals("Remote tone", text(screen, R.id.track_title));
    assertEquals("0:30", text(screen, R.id.time_total));
    // While playing, the pause button is shown. After pausing, the play button is.
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

    tap(screen, R.id.pause);
    assertTrue(player().isPaused());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    tap(screen, R.id.next);
    assertEquals("Live radio", text(screen, R.id.track_title));
    tap(screen, R.id.prev);
    // Two PREVIOUS from Live radio go back through Remote tone to Chime, and playback goes on.
    tap(screen, R.id.prev);
    assertEquals("Chime", player().getNowPlayingText());
    assertTrue(player().isPlaying());
    menu(screen, "stop");
    assertTrue(player().isStopped());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
  }

  @Test
  public void shuffleAndRepeatAreKeptAcrossARestartOfTheScreen() throws Exception {
    Activity screen = start();
    // Each control shows a toast. Repeat is tapped twice to reach the "all tracks" setting.
    tap(screen, R.id.indicator_shuffle);
    assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    tap(screen, R.id.indicator_repeat);
    tap(screen, R.id.indicator_repeat);
    assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
    screen.finish();

    Activity again = AppLauncher.launch(system);
    system.settle();
    MenuBuilder options = new MenuBuilder(again);
    again.onCreateOptionsMenu(options);
    again.onPrepareOptionsMenu(options);
    // The relaunched screen's menu shows the modes set on the finished one.
    assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
    assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
    // With no playlist in the player, the modes it has after the tap can't have been left over
    // from the first screen's playlist.
    player().setPlaylist(null);
    AppLauncher.row(again, 0).performClick();
    system.settle();
    assertEquals(Playlist.PlaylistMode.SHUFFLE, player().getPlaylistMode());
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
  }

  @Test
  public void aRowAndWhatPlaysAreShared() throws Exception {
    Activity screen = start();
    screen.onContextItemSelected(AppLauncher.item(rowMenu(screen, 0), "Share"));
    Intent shared = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, shared.getAction());
    // The row share sends only the title. The menu share of a remote track below also adds its
    // URL.
    assertEquals("Listening to Chime", shared.getStringExtra(Intent.EXTRA_TEXT));

    AppLauncher.row(screen, 1).performClick();
    system.settle();
    menu(screen, "share");
    shared = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals("Listening to Remote tone http://localhost:8765/remote.wav", shared.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void theOtherScreenOpensFromTheMenu() throws Exception {
    Activity screen = start();
    menu(screen, "More audio");
    Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    // The menu entry starts the other screen's activity. The test then builds that activity from
    // the started intent.
    assertEquals(Audio454304.class.getName(), next.getComponent().getClassName());
    Activity other = org.robolectric.Robolectric.buildActivity(Audio454304.class, next).setup().get();
    system.settle();
    assertEquals("More audio", String.valueOf(other.getTitle()));
    assertEquals(3, ((RecyclerView) other.findViewById(R.id.recycler)).getAdapter().getItemCount());
    AppLauncher.row(other, 0).performClick();
    system.settle();
    assertEquals("Bell", text(other, R.id.track_title));
  }

  @Test
  public void withoutAPlaylistTheControlsSaySo() throws Exception {
    // Nothing serves the feed, so the playlist can't be made.
    Activity screen = AppLauncher.launch(system);
    system.settle();
    // With no feed served, the list is never given an adapter.
    assertEquals(null, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter());
    tap(screen, R.id.next);
    assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void aDeviceThatCannotCallHasNoRingtoneEntry() throws Exception {
    Activity screen = start();
    // Counted with the default phone type first. After the type is set to none, the menu must be
    // exactly one entry shorter.
    int before = rowMenu(screen, 0).size();
    shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    ContextMenuBuilder menu = rowMenu(screen, 0);
    assertEquals(before - 1, menu.size());
    for (int i = 0; i < menu.size(); i++) {
      assertFalse("Set as ringtone".equals(String.valueOf(menu.getItem(i).getTitle())));
    }
  }

  private String dialogText(int id) {
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    return ((TextView) dialog.findViewById(id)).getText().toString();
  }

  private void pick(Activity screen, int row, String entry) throws Exception {
    AppLauncher.forgetDismissedDialogs(screen);
    screen.onContextItemSelected(AppLauncher.item(rowMenu(screen, row), entry));
    system.settle();
  }

  @Test
  public void trackInfoShowsAnAssetsTagsAndAStreamsStats() throws Exception {
    Activity screen = start();
    // Robolectric reads no tags: they are given for the asset, found by its place in the resource apk.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
    // The asset's start offset in the resource apk names its data source through the transform
    // above. The tags below are attached to that name.
    long offset = context.getAssets().openFd("Audio434379/chime.wav").getStartOffset();
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset at " + offset), MediaMetadataRetriever.METADATA_KEY_TITLE, "Chime tag");
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset at " + offset), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
    pick(screen, 0, "Track info");
    assertEquals("Chime tag", dialogText(R.id.title_text));
    assertEquals("Sox", dialogText(R.id.artist_text));
    ShadowDialog.getLatestDialog().dismiss();

    // A second server, on port 8766, serves the stream's stats page. The test expects the dialog
    // to show listener counts and the trailing title text from it.
    HttpServer radio = HttpServer.create(new InetSocketAddress("localhost", 8766), 0);
    radio.createContext("/7.html", exchange -> {
      byte[] body = "<html><body>3,1,4,32,2,64,Tone, live</body></html>".getBytes("UTF-8");
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    radio.start();
    try {
      pick(screen, 2, "Track info");
      // The progress dialog shows until the stats are read.
      system.runUntil(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
        && dialogText(R.id.title_text).startsWith("Live radio"));
    } finally {
      // Stopped in finally so port 8766 is freed even if the wait fails.
      radio.stop(0);
    }
    // Line separators are normalised so the comparison does not depend on the platform.
    assertEquals("Live radio\n\nTone, live", dialogText(R.id.title_text).replace(System.getProperty("line.separator"), "\n"));
    assertTrue(dialogText(R.id.shoutcast_text).contains("Listeners: 3 (2 unique)"));
  }

  @Test
  public void soundsSetFromTheRowMenuBecomeTheDefaults() throws Exception {
    Activity screen = start();
    // The user has let the app change system settings and write to storage.
    shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE))
      .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, context.getApplicationInfo().uid, context.getPackageName(), AppOpsManager.MODE_ALLOWED);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
    pick(screen, 0, "Set as ringtone");
    pick(screen, 1, "Set as alarm sound");
    // The alarm is set second, so once its default URI exists, both picks have finished.
    system.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM) != null);
    try (InputStream ringtone = context.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
         InputStream chime = context.getAssets().open("Audio434379/chime.wav")) {
      // The ringtone's bytes equal the shipped chime asset.
      assertArrayEquals(chime.readAllBytes(), ringtone.readAllBytes());
    }
    try (InputStream alarm = context.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM))) {
      // The alarm sound has the 16044 bytes of the downloaded `remote.wav`.
      assertEquals(16044, alarm.readAllBytes().length);
    }

    // A live stream has no file to keep.
    pick(screen, 2, "Set as notification sound");
    // Picking it for the live stream, row 2, only shows this toast.
    assertEquals("A live stream can't be set as notification sound.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void refreshReadsTheFeedAgainAndANewScreenLoadsTheSavedPlaylist() throws Exception {
    Activity screen = start();
    // A refresh that finds the same tracks goes on from the track that plays.
    AppLauncher.row(screen, 1).performClick();
    system.settle();
    // The refresh and NEXT below go on from Remote tone, so NEXT reaches Live radio.
    menu(screen, "refresh");
    tap(screen, R.id.next);
    assertEquals("Live radio", player().getNowPlayingText());

    // Two episodes now, so the refreshed list holds 3 shipped tracks + 2 = 5.
    feed = "<rss><channel>" + String.format(EPISODE, 1, 1) + String.format(EPISODE, 2, 2) + "</channel></rss>";
    menu(screen, "refresh");
    RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    assertEquals(5, list.getAdapter().getItemCount());
    screen.finish();

    // The saved playlist is taken, so the feed is not read again: it can't be now.
    server.stop(0);
    Activity again = AppLauncher.launch(system);
    system.settle();
    // Index 4 holds the second episode, as saved by the refresh above.
    assertEquals("Episode 2", ((AudioItem) ((AudioListAdapter) ((RecyclerView) again.findViewById(R.id.recycler)).getAdapter()).getItem(4)).title);

    // A refresh that can't read the feed leaves the list as it was.
    menu(again, "refresh");
    // The count is still 5 after the failed read.
    assertEquals(5, ((RecyclerView) again.findViewById(R.id.recycler)).getAdapter().getItemCount());
  }

  @Test
  public void aDownloadedCopyIsKeptDeletedAndPlayed() throws Exception {
    Activity screen = start();
    String track = "http://localhost:8765/remote.wav";
    AudioCacheService cache = system.get(AudioCacheService.class);
    pick(screen, 1, "Download");
    // Waits until the cache reports the copy kept, then checks its size against what the server
    // sent.
    system.runUntil(() -> cache.isCached(track));
    File copy = new File(cache.getPath(track));
    assertEquals(16044, copy.length());

    pick(screen, 1, "Delete offline copy");
    system.runUntil(() -> !cache.isCached(track));
    assertFalse(copy.exists());

    pick(screen, 1, "Download and play");
    system.runUntil(() -> player().isPlaying());
    assertEquals("Remote tone", player().getNowPlayingText());
    assertTrue(cache.isCached(track));
    // After "Download and play", the player uses the kept file rather than streaming.
    assertFalse("the kept copy plays", player().isStreaming());

    // A page served in place of the track is not kept.
    pick(screen, 1, "Delete offline copy");
    system.runUntil(() -> !cache.isCached(track));
    remoteType = "text/html";
    pick(screen, 1, "Download");
    // With the text/html type, the download ends in ERROR and no copy is kept.
    system.runUntil(() -> cache.getItem(track).state == CacheItem.Status.ERROR);
    assertFalse(cache.isCached(track));
  }

  @Test
  public void aCopyGoneFromStorageIsNoLongerKeptWhenTheScreenComesBack() throws Exception {
    start();
    // The other screen, whose playlist is there as soon as it is made.
    Activity screen = org.robolectric.Robolectric.buildActivity(Audio454304.class).setup().get();
    system.settle();
    String track = "http://localhost:8765/remote.wav";
    AudioCacheService cache = system.get(AudioCacheService.class);
    pick(screen, 1, "Download");
    system.runUntil(() -> cache.isCached(track));
    // Deletes the kept file behind the cache's back. The screen is then finished and built again.
    assertTrue(new File(cache.getPath(track)).delete());
    screen.finish();

    org.robolectric.Robolectric.buildActivity(Audio454304.class).setup();
    // Rebuilding the screen must lead the cache to stop counting the missing file as kept.
    system.runUntil(() -> !cache.isCached(track));
  }
}
