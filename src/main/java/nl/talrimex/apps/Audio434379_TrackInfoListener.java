package nl.talrimex.apps;

/**
 * Fills the track info fields from a lookup result and shows the track info dialog in place of its progress dialog.
 */
final class Audio434379_TrackInfoListener implements TrackInfoListener {
  final Audio434379 audio;
  final AudioItem item;

  Audio434379_TrackInfoListener(Audio434379 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    audio.removeDialog(Audio434379.DIALOG_TRACK_INFO_PROGRESS);

    // The lookup is over, so its task is dropped.
    audio.trackInfoTask = null;

    // The title always comes from the item, never from the lookup.
    audio.trackInfoTitle = item.title;

    // A null result still opens the dialog, with empty artist, album and year and the item's own
    // title and description.
    if (trackInfo != null) {
      // A non-null result's fields are copied as they are, nulls included.
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }

    // The shoutcast field is always empty on this path.
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;

    audio.trackInfoScrollY = 0;
    // The scroll position is reset before the flag is raised; the pending item is cleared after.
    audio.showingTrackInfo = true;
    audio.trackInfoItem = null;

    audio.showDialog(Audio434379.DIALOG_TRACK_INFO);
  }
}
