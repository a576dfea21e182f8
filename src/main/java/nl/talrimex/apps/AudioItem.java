package nl.talrimex.apps;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (uri), what it is (type) and what is known about it.
 */
public class AudioItem implements Parcelable {

  /**
   * The kinds of track the resource arrays name, by their type word.
   */
  public enum Type {
    ASSET("asset"),
    FILE("file"),
    LIVE_STREAM("stream"),
    PODCAST_FEED("feed");

    public final String word;

    Type(String word) {
      this.word = word;
    }

    public boolean isLiveStream() {
      return this == LIVE_STREAM;
    }

    public boolean isFeed() {
      return this == PODCAST_FEED;
    }

    /**
     * The type a resource word names; an unknown word is a plain file.
     */
    public static Type fromWord(String word) {
      for (Type type : values()) {
        // Case and surrounding spaces are ignored, so " Stream " is LIVE_STREAM; null counts as
        // empty.
        if (type.word.equalsIgnoreCase(word == null ? "" : word.trim())) {
          return type;
        }
      }
      // An unknown or empty word gives FILE.
      return FILE;
    }
  }

  /**
   * This is one shared instance with public fields, so a change to it shows in every empty()
   * result.
   */
  private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

  public String uri;
  public String title;
  public String description;
  public Type type;
  public String artist;
  public String album;
  public String year;

  public AudioItem(String uri, String title, String description, Type type) {
    this.uri = uri;
    this.title = title;
    this.description = description;
    this.type = type;
  }

  public static AudioItem empty() {
    return EMPTY;
  }

  public static boolean areSame(AudioItem a, AudioItem b) {
    // Two nulls count as the same; a null and an item do not.
    return a == b || (a != null && a.isSameAs(b));
  }

  public boolean isSameAs(AudioItem other) {
    // Only type, uri and title are compared; description, artist, album and year are ignored.
    return other != null && type == other.type && equal(uri, other.uri) && equal(title, other.title);
  }

  public boolean isAsset() {
    return type == Type.ASSET;
  }

  public boolean hasWebUri() {
    // Only http and https URIs count, and the check is case-sensitive.
    return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
  }

  /**
   * Only a whole file from the web can be kept offline; a live stream never ends.
   */
  public boolean isCacheable() {
    return hasWebUri() && !type.isLiveStream();
  }

  private static boolean equal(String a, String b) {
    return a == null ? b == null : a.equals(b);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(uri);
    out.writeString(title);
    out.writeString(description);
    // The type is written by enum name, not by its word, and createFromParcel must read the fields
    // in this same order.
    out.writeString(type.name());
    out.writeString(artist);
    out.writeString(album);
    out.writeString(year);
  }

  public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(Parcel in) {
      // Java evaluates arguments left to right, so uri, title and description are read in the
      // order they were written.
      AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
      item.artist = in.readString();
      item.album = in.readString();
      item.year = in.readString();
      return item;
    }

    @Override
    public AudioItem[] newArray(int size) {
      return new AudioItem[size];
    }
  };
}
