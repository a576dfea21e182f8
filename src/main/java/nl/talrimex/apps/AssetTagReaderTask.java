package nl.talrimex.apps;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track shipped in the app's assets, from its file descriptor, and hands them
 * to its listener on the main thread, as TagReaderTask does.
 */
public class AssetTagReaderTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TagReaderTask.Listener listener;
    private final TrackInfoListener unreadableListener;

    public AssetTagReaderTask(TagReaderTask.Listener listener, TrackInfoListener unreadableListener) {
        this.listener = listener;
        this.unreadableListener = unreadableListener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read.
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length keep the read to the asset's own bytes, which may sit inside a
            // larger file.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return TagReaderTask.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // The descriptor is closed on every path, success or failure.
                descriptor.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // This runs on the main thread.
        TagReaderTask.deliver(info, listener, unreadableListener);
    }
}
