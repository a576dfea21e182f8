package nl.talrimex.apps;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's tracks with the order they play in: the current index, the shuffle order, and the
 * repeat and playlist modes that decide what comes next.
 */
public class Playlist {

  public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  public enum ExpandMode { AUTOMATIC }

  /**
   * Why the player moves on: the user asked (MANUAL), the track ended (COMPLETED) or failed
   * (ERROR). Only a finished track is repeated on its own.
   */
  public enum AdvanceReason { MANUAL, COMPLETED, ERROR }

  /**
   * One Random is shared by every playlist.
   */
  private static final Random random = new Random();

  public String id;
  public String name;
  public String folder;
  public String description;
  public String category;
  public String imageUrl;
  public String notes;
  public String author;
  public ExpandMode expandMode = ExpandMode.AUTOMATIC;
  public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
  public RepeatMode repeatMode = RepeatMode.OFF;
  /**
   * AudioService.setState writes this whenever the player's state changes.
   */
  public AudioService.State playerState = AudioService.State.Stopped;

  /**
   * The constructor copies the list, and nothing changes its size afterwards, so order always has
   * one slot per item.
   */
  private final List<AudioItem> items;
  /** The play order for SHUFFLE: order[position] is an item index. */
  private int[] order;
  /**
   * -1 means no track is current.
   */
  private int currentIndex = -1;
  /** False until shuffle() has mixed the play order. */
  private boolean shuffled;

  Playlist(String id, String name, List<AudioItem> items) {
    this.id = id;
    this.name = name;
    this.items = new ArrayList<>(items);
    // The order starts as list order, so SHUFFLE plays tracks in list order until shuffle() runs.
    this.order = new int[items.size()];
    for (int i = 0; i < order.length; i++) {
      order[i] = i;
    }
  }

  /**
   * Checks that the playlist the service shares is still consistent: an index that no longer
   * points at one of its tracks is cleared.
   */
  public static void verify() {
    Playlist current = AudioService.getCurrentPlaylist();
    // -1 is left as it is; only an index past the end of the list is cleared.
    if (current != null && current.currentIndex != -1 && !current.isValidIndex(current.currentIndex)) {
      current.currentIndex = -1;
    }
  }

  /**
   * True when one of the tracks in the resource arrays is a feed whose tracks are only known once
   * it has been read.
   */
  public static boolean isExpandable(Context context, int typesResId, int filesResId) {
    Resources resources = context.getResources();
    String[] types = resources.getStringArray(typesResId);
    String[] files = resources.getStringArray(filesResId);
    // The loop stops at the shorter array, and a feed with an empty file entry does not count.
    for (int i = 0; i < types.length && i < files.length; i++) {
      if (AudioItem.Type.fromWord(types[i]).isFeed() && files[i].length() > 0) {
        return true;
      }
    }
    return false;
  }

  public int size() {
    return items.size();
  }

  public AudioItem getItem(int index) {
    // An index out of range, -1 included, gives null.
    return isValidIndex(index) ? items.get(index) : null;
  }

  public String getItemUri(int index) {
    AudioItem item = getItem(index);
    return item != null ? item.uri : null;
  }

  public AudioItem getCurrentItem() {
    return getItem(currentIndex);
  }

  public int getCurrentIndex() {
    return currentIndex;
  }

  public void setCurrentIndex(int index) {
    currentIndex = index;
  }

  public boolean isValidIndex(int index) {
    return index >= 0 && index < items.size();
  }

  public boolean isCurrentIndex(int index) {
    // -1 is never the current index.
    return index == currentIndex && isValidIndex(index);
  }

  public int indexOf(AudioItem item) {
    return items.indexOf(item);
  }

  public int indexOfUri(String uri) {
    for (int i = 0; i < items.size(); i++) {
      // Items with a null uri are skipped, so indexOfUri(null) returns -1.
      if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
        return i;
      }
    }
    return -1;
  }

  public boolean hasSameId(Playlist other) {
    // A null id matches nothing, not even another null id.
    return other != null && id != null && id.equals(other.id);
  }

  public boolean hasSameOrder(Playlist other) {
    // This compares the order arrays only, whatever the playlist mode.
    return other != null && java.util.Arrays.equals(order, other.order);
  }

  /**
   * The very same playlist. A copy read or made again, even with the same id and tracks, is
   * another list: the current track has to be carried over to it.
   */
  public boolean isEqualTo(Object object) {
    return object == this;
  }

  /**
   * A new random play order; the current track comes first in it, so it goes on playing.
   */
  public void shuffle() {
    // The current track is left out and then put first. With 4 items and current 2, the order is 2
    // followed by 0, 1 and 3 in random order.
    List<Integer> rest = new ArrayList<>();
    for (int i = 0; i < items.size(); i++) {
      if (i != currentIndex) {
        rest.add(i);
      }
    }
    Collections.shuffle(rest, random);
    int position = 0;
    // When no track is current, all indexes are mixed.
    if (isValidIndex(currentIndex)) {
      order[position++] = currentIndex;
    }
    for (int index : rest) {
      order[position++] = index;
    }
    shuffled = true;
  }

  private int positionOf(int index) {
    if (playlistMode != PlaylistMode.SHUFFLE) {
      // In SEQUENTIAL, position equals index, so -1 stays -1 and the next track is the first one.
      return index;
    }
    if (!shuffled) {
      // A playlist made or loaded in SHUFFLE plays in list order until its order is mixed.
      shuffle();
    }
    for (int i = 0; i < order.length; i++) {
      if (order[i] == index) {
        return i;
      }
    }
    // -1 (no current track) makes next() start at the first position in play order.
    return -1;
  }

  private int indexAt(int position) {
    return playlistMode == PlaylistMode.SHUFFLE ? order[position] : position;
  }

  /**
   * Moves to the next track in play order. A finished track is played again under ONE_TRACK; past
   * the last track the list starts over under ALL_TRACKS, or when the user asks under ONE_TRACK.
   * Returns false, keeping the index, when there is no next track.
   */
  public boolean next(AdvanceReason reason) {
    if (items.isEmpty()) {
      return false;
    }
    // Under ONE_TRACK a finished track plays again without moving on; manual moves and errors
    // still go to the next track.
    if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.COMPLETED && isValidIndex(currentIndex)) {
      return true;
    }
    int position = positionOf(currentIndex) + 1;
    if (position >= items.size()) {
      // At the end of the list, OFF stops; ONE_TRACK stops unless the user asked; ALL_TRACKS goes
      // back to the first track.
      if (repeatMode == RepeatMode.OFF || (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL)) {
        return false;
      }
      position = 0;
    }
    currentIndex = indexAt(position);
    return true;
  }

  /**
   * Moves to the track before in play order; before the first one it goes to the last unless
   * repeat is off. Returns false, keeping the index, when there is none.
   */
  public boolean previous() {
    if (items.isEmpty()) {
      return false;
    }
    // From the first position, or with no current track, the position is below 0.
    int position = positionOf(currentIndex) - 1;
    if (position < 0) {
      if (repeatMode == RepeatMode.OFF) {
        return false;
      }
      // ONE_TRACK and ALL_TRACKS both go to the last track.
      position = items.size() - 1;
    }
    currentIndex = indexAt(position);
    return true;
  }

  /**
   * Builds playlists from a screen's four parallel resource arrays, reading each podcast feed among
   * them into its episodes when asked to expand.
   */
  public static class PlaylistExpander {

    public String id;
    public String name;
    public String description;
    public String category;
    public String imageUrl;
    public String notes;
    public String author;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * These fields are volatile so that a cancel from another thread is seen by the reading loops
     * and can reach the connection.
     */
    private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
    private volatile HttpURLConnection connection;
    private Playlist result;

    public PlaylistExpander(Context context) {
    }

    public PlaylistExpander(String id, String name) {
      this.id = id;
      this.name = name;
    }

    public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
      Resources resources = context.getResources();
      addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
        resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
      return this;
    }

    private void addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
      // The files array sets the count; a shorter array gives "" through at().
      for (int i = 0; i < files.length; i++) {
        items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.Type.fromWord(at(types, i))));
      }
    }

    private static String at(String[] values, int index) {
      // A missing array, or one too short, gives "".
      return values != null && index < values.length ? values[index] : "";
    }

    /**
     * The playlist of the tracks added so far. Its asset folder is the folder part of its name.
     */
    public Playlist build() {
      Playlist playlist = new Playlist(id, name, items);
      // Name "talks/week1" gives folder "talks". A name with no slash, or with only a leading one,
      // gives no folder.
      int slash = name != null ? name.lastIndexOf('/') : -1;
      playlist.folder = slash > 0 ? name.substring(0, slash) : null;
      playlist.description = description;
      playlist.category = category;
      playlist.imageUrl = imageUrl;
      playlist.notes = notes;
      playlist.author = author;
      playlist.expandMode = expandMode;
      playlist.playlistMode = playlistMode;
      playlist.repeatMode = repeatMode;
      return playlist;
    }

    /**
     * Adds the tracks, each feed replaced by its episodes. The result is null when a feed could
     * not be read or the expander was cancelled.
     */
    public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
      state = PlaylistLoader.LoaderState.RUNNING;
      try {
        // These tracks are added to any tracks added before.
        for (int i = 0; i < files.length && !isCancelled(); i++) {
          if (AudioItem.Type.fromWord(at(types, i)).isFeed()) {
            readFeed(files[i]);
          } else {
            addTracks(new String[] { files[i] }, new String[] { at(titles, i) },
              new String[] { at(descriptions, i) }, new String[] { at(types, i) });
          }
        }
        // After a cancel, result stays null and the state stays CANCELLED.
        if (!isCancelled()) {
          result = build();
          state = PlaylistLoader.LoaderState.FINISHED;
        }
      } catch (IOException | XmlPullParserException e) {
        e.printStackTrace();
        // A read that fails because cancel disconnected it stays CANCELLED rather than FAILED.
        if (!isCancelled()) {
          state = PlaylistLoader.LoaderState.FAILED;
        }
      }
      return this;
    }

    /**
     * Reads an RSS feed: one track for each item that has an enclosure.
     */
    private void readFeed(String url) throws IOException, XmlPullParserException {
      // The connection is kept in a field so cancel() can disconnect it in the middle of a read.
      connection = (HttpURLConnection) new URL(url).openConnection();
      try {
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
          throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
        }
        InputStream in = connection.getInputStream();
        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the parser take it from the XML itself.
        parser.setInput(in, null);
        String title = null;
        String description = null;
        String enclosure = null;
        boolean inItem = false;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
          // getName is null for text events, so those events match no branch.
          String tag = parser.getName();
          if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
            inItem = true;
            // The fields are reset for each item, so values from an earlier item cannot carry
            // over.
            title = description = enclosure = null;
          } else if (event == XmlPullParser.START_TAG && inItem && "title".equals(tag)) {
            // nextText leaves the parser on the closing tag, and the loop's next() continues after
            // it.
            title = parser.nextText();
          } else if (event == XmlPullParser.START_TAG && inItem && "description".equals(tag)) {
            description = parser.nextText();
          } else if (event == XmlPullParser.START_TAG && inItem && "enclosure".equals(tag)) {
            enclosure = parser.getAttributeValue(null, "url");
          } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
            inItem = false;
            // Items without an enclosure url give no track; episodes are added as FILE tracks.
            if (enclosure != null && enclosure.length() > 0) {
              items.add(new AudioItem(enclosure, title, description, AudioItem.Type.FILE));
            }
          }
        }
      } finally {
        connection.disconnect();
      }
    }

    public Playlist getResult() {
      return result;
    }

    public void cancel() {
      state = PlaylistLoader.LoaderState.CANCELLED;
      // A local copy is taken because the field can be replaced while this runs.
      HttpURLConnection running = connection;
      if (running != null) {
        running.disconnect();
      }
    }

    public boolean isCancelled() {
      return state == PlaylistLoader.LoaderState.CANCELLED;
    }

    public boolean isRunning() {
      return state == PlaylistLoader.LoaderState.RUNNING;
    }

    public boolean isPending() {
      return state == PlaylistLoader.LoaderState.PENDING;
    }
  }

  /**
   * Saves a playlist as JSON, with the time it was saved, in the app's private files, and reads it
   * back.
   */
  public static class PlaylistLoader {

    public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

    /**
     * The state is volatile so a cancel set from another thread stops the reading loop.
     */
    public volatile LoaderState state = LoaderState.PENDING;
    public long timestamp;
    private Playlist playlist;
    private JSONObject json;

    public PlaylistLoader() {
    }

    public PlaylistLoader(Playlist playlist) {
      this.playlist = playlist;
    }

    public void load(Context context, String filename) throws IOException {
      state = LoaderState.RUNNING;
      InputStream in = context.openFileInput(filename);
      try {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
          bytes.write(buffer, 0, n);
        }
        // After a cancel, json keeps its earlier value and no exception is thrown.
        if (isCancelled()) {
          return;
        }
        json = new JSONObject(bytes.toString("UTF-8"));
        // A file without a timestamp is rejected as not a saved playlist.
        timestamp = json.getLong("timestamp");
        state = LoaderState.FINISHED;
      } catch (JSONException e) {
        state = LoaderState.FAILED;
        throw new IOException("Not a saved playlist: " + filename, e);
      } finally {
        // The stream is closed on every path, including the return after a cancel.
        in.close();
      }
    }

    public void save(Context context, String filename) throws IOException {
      state = LoaderState.RUNNING;
      try {
        JSONObject object = new JSONObject();
        object.put("timestamp", System.currentTimeMillis());
        object.put("id", playlist.id);
        object.put("name", playlist.name);
        // JSONObject.put removes the key for a null value; optString with a null default reads it
        // back as null.
        object.put("folder", playlist.folder);
        object.put("description", playlist.description);
        object.put("category", playlist.category);
        object.put("imageUrl", playlist.imageUrl);
        object.put("notes", playlist.notes);
        object.put("author", playlist.author);
        object.put("playlistMode", playlist.playlistMode.name());
        object.put("repeatMode", playlist.repeatMode.name());
        // The current index is saved, and -1 when none is current. The shuffle order is not saved.
        object.put("currentIndex", playlist.currentIndex);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : playlist.items) {
          tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
            .put("description", item.description).put("type", item.type.name())
            .put("artist", item.artist).put("album", item.album).put("year", item.year));
        }
        object.put("tracks", tracks);
        // MODE_PRIVATE replaces any earlier file of that name.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
          out.write(object.toString().getBytes("UTF-8"));
        } finally {
          out.close();
        }
        state = LoaderState.FINISHED;
      } catch (JSONException e) {
        state = LoaderState.FAILED;
        throw new IOException(e);
      }
    }

    /**
     * The playlist that was loaded.
     */
    public Playlist createPlaylist(Context context) throws IOException {
      try {
        // This needs a finished load(); before that there is no JSON to read.
        JSONArray tracks = json.getJSONArray("tracks");
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < tracks.length(); i++) {
          JSONObject track = tracks.getJSONObject(i);
          AudioItem item = new AudioItem(track.optString("uri"), track.optString("title"),
            track.optString("description"), AudioItem.Type.valueOf(track.getString("type")));
          item.artist = track.optString("artist", null);
          item.album = track.optString("album", null);
          item.year = track.optString("year", null);
          items.add(item);
        }
        Playlist result = new Playlist(json.optString("id", null), json.optString("name", null), items);
        result.folder = json.optString("folder", null);
        result.description = json.optString("description", null);
        result.category = json.optString("category", null);
        result.imageUrl = json.optString("imageUrl", null);
        result.notes = json.optString("notes", null);
        result.author = json.optString("author", null);
        result.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
        result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        // The index is -1 when absent. A SHUFFLE playlist read back plays in list order until its
        // order is mixed.
        result.currentIndex = json.optInt("currentIndex", -1);
        return result;
      } catch (JSONException | IllegalArgumentException e) {
        throw new IOException("Not a saved playlist", e);
      }
    }

    public boolean isCancelled() {
      return state == LoaderState.CANCELLED;
    }

    public boolean hasFailed() {
      return state == LoaderState.FAILED;
    }

    public boolean isRunning() {
      return state == LoaderState.RUNNING;
    }

    public boolean isPending() {
      return state == LoaderState.PENDING;
    }
  }
}
