/*
 * Receives Shoutcast lookup callbacks for one audio item: a result goes with that item to
 * showTrackInfo, and error codes -1 and -3 store the returned HTML in lastErrorHtml.
 */
package nl.talrimex.apps;

final class Audio434379_ShoutcastInfoListener implements ShoutcastInfoTask.Listener {
  final Audio434379 audio;
  final AudioItem item;

  Audio434379_ShoutcastInfoListener(Audio434379 audio,
                 AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onError(
    String html,
    int errorCode) {
    // Any other error code leaves lastErrorHtml unchanged.
    switch (errorCode) {
      case -3:
      case -1: {
        // Save html
        audio.lastErrorHtml = html;
        break;
      }
    }
  }

  @Override
  public final void onShoutcastInfo(ShoutcastInfo track) {
    audio.showTrackInfo(
      item, track);
  }
}
