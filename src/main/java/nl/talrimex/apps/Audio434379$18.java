package nl.talrimex.apps;

/**
 * Shows the track info dialog with only the item's title and description, all other fields
 * emptied.
 */
final class Audio434379$18 implements Runnable {
  final Audio434379 audio;
  final AudioItem item;

  Audio434379$18(Audio434379 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    Audio434379.access$5100(audio);

    // Unlike the listener variant, this access call runs before the fields are set and the flag is
    // raised.
    Audio434379.access$5400(audio);

    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;

    Audio434379.access$4700(audio);
    audio.showingTrackInfo = true;

    audio.showDialog(2);
  }
}
