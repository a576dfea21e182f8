/*
 * Replaces the track info progress dialog with the track info dialog. It fills the fields from the
 * item's own title and description and blanks artist, album, year and Shoutcast. It also clears
 * the pending task and item and resets scrolling.
 */
package nl.talrimex.apps;

final class Audio434379_ShowItemInfo implements Runnable {
  final Audio434379 audio;
  final AudioItem item;

  Audio434379_ShowItemInfo(Audio434379 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    audio.removeDialog(Audio434379.DIALOG_TRACK_INFO_PROGRESS);
    audio.trackInfoTask = null;

    // Unlike the listener variant, the pending item is cleared before the fields are set.
    audio.trackInfoItem = null;

    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;

    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;

    audio.showDialog(Audio434379.DIALOG_TRACK_INFO);
  }
}
