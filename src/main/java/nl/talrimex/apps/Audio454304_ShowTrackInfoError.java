package nl.talrimex.apps;

import android.widget.Toast;

/**
 * Closes the track info progress dialog and shows a long toast saying track info could not be retrieved.
 */
final class Audio454304_ShowTrackInfoError implements Runnable {
  final Audio454304 audio;

  Audio454304_ShowTrackInfoError(Audio454304 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    // Only the progress dialog is removed; the track info fields and the task stay as they are.
    audio.removeDialog(Audio454304.DIALOG_TRACK_INFO_PROGRESS);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
