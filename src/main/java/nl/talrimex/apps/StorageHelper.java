package nl.talrimex.apps;

import android.os.Environment;

/**
 * Tells whether the shared storage that holds the offline copies can be written.
 */
public class StorageHelper {

    public static boolean isWritable() {
        // Storage mounted read-only counts as not writable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
