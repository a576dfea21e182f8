/*
 * Deletes each given path on a background thread, then reports a single result to its listener on
 * the main thread.
 */
package nl.talrimex.apps;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells its listener whether all of them are gone.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    public interface Listener {
        void onFinished(boolean success);
    }

    private final Listener listener;

    public DeleteFileTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A path that is already missing counts as deleted, and one failure makes the result
            // false without stopping the loop.
            success &= file.delete() || !file.exists();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) {
            listener.onFinished(success);
        }
    }
}
