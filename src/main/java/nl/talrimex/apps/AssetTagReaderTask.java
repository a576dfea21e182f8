package nl.talrimex.apps;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track shipped in the app's assets, from its file descriptor, and hands them
 * to its listener on the main thread.
 */
public class AssetTagReaderTask extends TrackInfoTask<AssetFileDescriptor, String[]> {

    private final TagReaderTask.Listener listener;

    public AssetTagReaderTask(TagReaderTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return TagReaderTask.readTags(retriever);
        } catch (RuntimeException e) {
            return new String[4];
        } finally {
            try {
                descriptor.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onTagsRead(tags[0], tags[1], tags[2], tags[3]);
    }
}
