/*
 * Replaces the track info progress dialog with the track info dialog. It fills the fields from the
 * item's own title and description and blanks artist, album, year and Shoutcast. It also clears
 * pendingTask and pendingItem and resets scrolling.
 */
package nl.talrimex.apps;

final class Audio454304_ShowItemInfo implements Runnable {
  final Audio454304 audio;
  final AudioItem item;

  Audio454304_ShowItemInfo(Audio454304 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    audio.removeDialog(Audio454304.DIALOG_TRACK_INFO_PROGRESS);
    audio.pendingTask = null;

    // Unlike the listener variant, the pending item is cleared before the fields are set.
    audio.pendingItem = null;

    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;

    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;

    audio.showDialog(Audio454304.DIALOG_TRACK_INFO);
  }
}
