/*
 * Runs each request on the IntentService worker thread: onHandleIntent reads the track, its asset
 * folder and the sound type from the extras, has save copy and register the track, then makes the
 * returned MediaStore entry that type's default. The outcome goes out as a local broadcast. From
 * API 29 save inserts the MediaStore entry first and writes the audio through the resolver. Below
 * that it writes a file in the public folder first and inserts the entry only after the copy
 * succeeds.
 */
package nl.talrimex.apps;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies it (from the assets, an
 * offline copy or its URL) into the matching public folder, registers the copy in MediaStore as
 * that kind of sound and makes it the default. Answers RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefixes both the extra keys read here and the result actions, so senders and receivers must
     * build the same strings.
     */
    private static final String PREFIX = "nl.talrimex.apps.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A request without a type extra sets the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as the success answer and is replaced only when saving or setting the default
        // throws.
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        try {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, save(item, folder, type));
        } catch (IOException | RuntimeException e) {
            // String.valueOf turns an exception without a message into the text "null" rather than
            // a null extra.
            result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the track into the public folder for its kind of sound, entered in MediaStore as that
     * kind of sound, and returns its MediaStore entry.
     */
    private Uri save(AudioItem item, String folder, int type) throws IOException {
        // Notification and alarm types get their own folders; any other type value, TYPE_RINGTONE
        // included, goes to the ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
            : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        String name = item.uri.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // A null or empty title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri uri = null;
        File file = null;
        if (Build.VERSION.SDK_INT >= 29) {
            // MediaStore keeps the file in the folder it is given.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = resolver.insert(table, values);
        } else {
            file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            file.getParentFile().mkdirs();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // Removes any entry already recorded for this path, so the insert after the copy does
            // not add a second one.
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
        }
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            String copy = AudioService.keptCopy(item);
            // Source order: asset, then offline copy, then web URL, then the URI read as a local
            // path.
            if (item.isAsset()) {
                in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            } else if (copy != null) {
                in = new FileInputStream(copy);
            } else if (item.hasWebUri()) {
                connection = (HttpURLConnection) new URL(item.uri).openConnection();
                // Any status other than 200, redirects included, fails the copy.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
                }
                in = connection.getInputStream();
            } else {
                in = new FileInputStream(item.uri);
            }
            out = file != null ? new FileOutputStream(file) : resolver.openOutputStream(uri);
            byte[] buffer = new byte[8192];
            // Copying stops when read returns 0 or -1.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException | RuntimeException e) {
            // Only the API 29+ path has an entry at this point; deleting it stops an empty or
            // partial track from staying listed.
            if (uri != null) {
                resolver.delete(uri, null, null);
            }
            throw e;
        } finally {
            if (out != null) {
                out.close();
            }
            if (in != null) {
                in.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (file != null) {
            // Below API 29 the entry is made only after the file is fully written.
            uri = resolver.insert(table, values);
        }
        // A null from insert on either path becomes an IOException, which onHandleIntent reports
        // as ERROR.
        if (uri == null) {
            throw new IOException("MediaStore did not take " + name);
        }
        return uri;
    }
}
