package nl.talrimex.apps;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the screens' playlists in the background.
 */
public class AudioService extends Service {

  public enum State { Preparing, Stopped, Playing, Paused }

  /**
   * The playlist a playlist manager loaded last; a PLAY for a playlist the service does not hold
   * takes it from here.
   */
  private static volatile Playlist currentPlaylist;

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * The tracks of this playlist have been read anew: a copy of it kept here is out of date.
   */
  static void onPlaylistExpanded(Playlist playlist) {
    if (playlist != null && playlist.hasSameId(currentPlaylist)) {
      currentPlaylist = null;
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
