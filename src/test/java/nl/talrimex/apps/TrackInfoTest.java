/*
 * Checks the background tasks that read track details. ShoutcastInfoTask fetches a stats page from
 * the stream's server, and TagReaderTask and AssetTagReaderTask read tags through Robolectric's
 * MediaMetadataRetriever shadow. serve starts a local HttpServer on port 8766 that answers /7.html
 * with a chosen status and body. The listeners append to results or fill tags.
 * SystemServices.runUntil idles the main looper until those fields show an answer.
 */
package nl.talrimex.apps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

  private static final String STREAM = "http://localhost:8766/stream";

  private final List<Object> results = new ArrayList<>();
  /**
   * Stays null in a test that never calls serve; stopServer frees port 8766 after each test.
   */
  private HttpServer server;

  @After
  public void stopServer() {
    if (server != null) {
      server.stop(0);
    }
  }

  private void serve(int status, String page) throws Exception {
    server = HttpServer.create(new InetSocketAddress("localhost", 8766), 0);
    server.createContext("/7.html", exchange -> {
      byte[] body = page.getBytes("UTF-8");
      exchange.sendResponseHeaders(status, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
  }

  private final ShoutcastInfoTask.Listener listener = new ShoutcastInfoTask.Listener() {
    @Override
    public void onShoutcastInfo(ShoutcastInfo info) {
      results.add(info);
    }

    @Override
    public void onError(String html, int errorCode) {
      // An error is recorded as "code html", for example "-3 <html>No stats</html>".
      results.add(errorCode + " " + html);
    }
  };

  private Object fetchStats() throws Exception {
    results.clear();
    new ShoutcastInfoTask(listener).execute(STREAM);
    // Waits for a ShoutcastInfo rather than for any result, so when onError comes first, results
    // holds the error at index 0 and the info after it.
    new SystemServices().runUntil(() -> results.stream().anyMatch(r -> r instanceof ShoutcastInfo));
    return results.get(0);
  }

  @Test
  public void shoutcastStatsAreReadFromTheStreamsServer() throws Exception {
    // The last field holds commas and an entity; the expected title shows that only the first six
    // commas split fields and that &amp; is decoded to &.
    serve(200, "<html><body>3,1,5,32,4,128,Song, with commas &amp; more</body></html>");
    ShoutcastInfo info = (ShoutcastInfo) fetchStats();
    assertEquals(3, info.currentListeners);
    assertEquals(1, info.status);
    assertEquals(5, info.peakListeners);
    assertEquals(32, info.maxListeners);
    assertEquals(4, info.uniqueListeners);
    assertEquals(128, info.bitrate);
    assertEquals("Song, with commas & more", info.getSongTitle());
  }

  @Test
  public void pagesThatCannotBeReadGoToOnErrorThenNoInfo() throws Exception {
    // No server is running yet, so the task reports code -2 with null html and must still deliver
    // a ShoutcastInfo, or runUntil times out.
    assertEquals("-2 null", fetchStats());
    serve(200, "<html><body>Shoutcast server</body></html>");
    assertEquals("-1 <html><body>Shoutcast server</body></html>", fetchStats());
    // After an error, the info delivered is the shared ShoutcastInfo.empty() instance.
    assertSame(ShoutcastInfo.empty(), results.get(1));
    // Port 8766 must be released before serve binds it again.
    server.stop(0);
    serve(404, "<html>No stats</html>");
    assertEquals("-3 <html>No stats</html>", fetchStats());
  }

  private String[] tags;

  /**
   * Stores the tags in the order title, album, artist, year; a key without metadata arrives as
   * null.
   */
  private final TagReaderTask.Listener tagListener = (title, album, artist, year) -> tags = new String[] { title, album, artist, year };
  private final TrackInfoListener unreadable = info -> tags = new String[] { "unreadable" };

  @Test
  public void tagsAreReadFromAFileTrackAndFromAnAsset() throws Exception {
    String uri = "http://localhost:8765/remote.wav";
    // The shadow returns metadata only for a data source equal to this one, so the task must open
    // exactly this URI string.
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(uri), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(uri), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(uri), MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
    new TagReaderTask(tagListener, unreadable).execute(uri);
    new SystemServices().runUntil(() -> tags != null);
    assertArrayEquals(new String[] { "Tone", null, "Sox", "2026" }, tags);

    tags = null;
    AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("Audio434379/chime.wav");
    // The descriptor, start offset and length must match what AssetTagReaderTask passes, or the
    // album metadata isn't found.
    DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Chimes");
    new AssetTagReaderTask(tagListener, unreadable).execute(asset);
    new SystemServices().runUntil(() -> tags != null);
    assertEquals("Chimes", tags[1]);
    assertNull(tags[0]);

    // A track the retriever can't open goes to the unreadable listener.
    tags = null;
    // Makes opening this path throw, which the task must route to the unreadable listener.
    ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/no/such/track.wav"), new IllegalArgumentException("no such file"));
    new TagReaderTask(tagListener, unreadable).execute("/no/such/track.wav");
    new SystemServices().runUntil(() -> tags != null);
    assertArrayEquals(new String[] { "unreadable" }, tags);
  }
}
