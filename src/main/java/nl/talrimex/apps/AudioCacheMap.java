package nl.talrimex.apps;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records of a cache file, keyed by track URI. Status changes, and changes of the cached
 * flag, are reported to statusListener; the loader, saver and updater read and write the map as
 * JSON.
 */
public class AudioCacheMap {

    /**
     * Told the result of a deletion the map makes itself.
     */
    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    /**
     * This is one shared instance with no delete listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public AudioCacheApi.StatusListener statusListener;
    public DeleteListener deleteListener;

    /**
     * A linked map keeps first-insertion order, which write then follows.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * A copy of the record, or an empty one for a track the map does not hold.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key gives CacheItem.empty() instead of null.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        // Returns null for a track the map does not hold.
        return item != null ? item.state : null;
    }

    /**
     * Makes and stores a record on first use; callers must hold the lock.
     */
    private CacheItem record(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public void setStatus(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = record(key);
            // Status is an enum, so comparing references is enough.
            changed = item.state != status;
            item.state = status;
        }
        // The listener is called outside the lock, and only on a real change.
        if (changed) {
            report(key, status);
        }
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public void setCached(String key, boolean cached) {
        CacheItem.Status status;
        synchronized (this) {
            CacheItem item = record(key);
            // Setting the same flag again does nothing and reports nothing.
            if (item.cached == cached) {
                return;
            }
            item.cached = cached;
            status = item.state;
        }
        // A change of the cached flag is reported with the status unchanged.
        report(key, status);
    }

    private void report(String key, CacheItem.Status status) {
        // The field is read once into a local, so a reset to null between the check and the call
        // cannot break it.
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Progress changes are never reported to the listener.
     */
    public synchronized void setProgress(String key, int progress) {
        record(key).progress = progress;
    }

    public synchronized void setFilename(String key, String filename) {
        record(key).path = filename;
    }

    /**
     * Where the copies are kept.
     */
    public String getDirectory() {
        // This is the public podcasts directory plus a subfolder named "nl.talrimex.apps".
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS),
            "nl.talrimex.apps").getAbsolutePath();
    }

    /**
     * The absolute path of the track's copy, or null when it has no file name yet.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        // A record with an empty path counts as having no file.
        return item != null && item.path.length() > 0 ? getDirectory() + "/" + item.path : null;
    }

    /**
     * A file name for the track's copy, taken from the last part of its URL and made unique among
     * the files in the directory and the names the map holds.
     */
    public synchronized String createFilename(String key) {
        String name = key.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() == 0) {
            name = "track";
        }
        // With dot > 0, a leading dot stays in the base, so ".mp3" has no extension.
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        // Numbering starts at 1 until a name is free: if "My_Song.mp3" is taken, "My_Song-1.mp3"
        // is tried, then "My_Song-2.mp3".
        for (int i = 1; isTaken(candidate); i++) {
            candidate = base + "-" + i + extension;
        }
        return candidate;
    }

    /**
     * Called with the lock held; the map's names are checked before the disk.
     */
    private boolean isTaken(String filename) {
        for (CacheItem item : items.values()) {
            if (filename.equals(item.path)) {
                return true;
            }
        }
        return new File(getDirectory(), filename).exists();
    }

    /**
     * Copies the other map's records into this one; where both hold a track, the other's record
     * wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The copies are taken under the other map's lock and stored under this one's, so both
        // locks are never held at once.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            // Keys already present keep their place in the order; new keys go to the end.
            items.putAll(copies);
        }
    }

    public synchronized void write(OutputStream out) throws IOException {
        try {
            JSONArray records = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // Every record must have a state, since name() is called on it.
                records.put(new JSONObject().put("key", entry.getKey()).put("state", item.state.name())
                    .put("cached", item.cached).put("path", item.path).put("progress", item.progress));
            }
            // The output looks like
            // {"items":[{"key":…,"state":…,"cached":…,"path":…,"progress":…}]}, written as UTF-8.
            out.write(new JSONObject().put("items", records).toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            // JSON errors surface as IOException, the same as stream errors.
            throw new IOException(e);
        }
    }

    public static AudioCacheMap read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads to the end of the stream, holding the whole file in memory.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        try {
            // The map that is read has no listeners; callers set them.
            AudioCacheMap map = new AudioCacheMap(null);
            JSONArray records = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i);
                // A repeated key reuses the earlier record, so the later entry's fields win.
                CacheItem item = map.record(record.getString("key"));
                // An unknown state name throws IllegalArgumentException, which is reported below
                // as not a cache map.
                item.state = CacheItem.Status.valueOf(record.getString("state"));
                item.cached = record.getBoolean("cached");
                item.path = record.getString("path");
                item.progress = record.getInt("progress");
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not a cache map", e);
        }
    }
}
