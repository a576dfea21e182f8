package nl.talrimex.apps;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file or URL track with MediaMetadataRetriever and hands them to its listener
 * on the main thread; a track that can't be read goes to the unreadable listener, with no info.
 */
public class TagReaderTask extends TrackInfoTask<String, TrackInfo> {

    public interface Listener {
        void onTagsRead(String title, String album, String artist, String year);
    }

    private final Listener listener;
    private final TrackInfoListener unreadableListener;

    public TagReaderTask(Listener listener, TrackInfoListener unreadableListener) {
        this.listener = listener;
        this.unreadableListener = unreadableListener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String uri = uris[0];
            // Web URLs use the header-map overload; anything else is taken as a path.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Title, album, artist and year, each null where the track has none.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        // Releases the retriever in every case, so the caller must not use it afterwards.
        try {
            TrackInfo info = new TrackInfo();
            info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info;
        } finally {
            try {
                // A failed release is ignored, so the tags already read are still returned.
                retriever.release();
            } catch (Exception e) {
                // nothing more to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        deliver(info, listener, unreadableListener);
    }

    /**
     * A null info goes only to the unreadable listener, as null; the tag listener is not called.
     */
    static void deliver(TrackInfo info, Listener listener, TrackInfoListener unreadableListener) {
        if (info != null) {
            listener.onTagsRead(info.title, info.album, info.artist, info.year);
        } else {
            unreadableListener.onTrackInfo(null);
        }
    }
}
