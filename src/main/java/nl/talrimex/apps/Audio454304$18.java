package nl.talrimex.apps;

/**
 * Shows the track info dialog with only the item's title and description, all other fields
 * emptied.
 */
final class Audio454304$18 implements Runnable {
  final Audio454304 audio;
  final AudioItem item;

  Audio454304$18(Audio454304 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    Audio454304.access$5100(audio);

    // Unlike the listener variant, this access call runs before the fields are set and the flag is
    // raised.
    Audio454304.access$5400(audio);

    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;

    Audio454304.access$4700(audio);
    audio.showingTrackInfo = true;

    audio.showDialog(2);
  }
}
