/*
 * Downloads one URL to one file per request, on the service's single worker thread, and reports
 * each step as a local broadcast. A cancel is recorded on the main thread in onStartCommand, into
 * a map shared with the worker. The worker checks that map before starting and after each chunk,
 * so a cancel can stop a download that is already running. Each report copies all of the request's
 * extras.
 */
package nl.talrimex.apps;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR; every report carries the request's extras. CANCEL
 * is handled in onStartCommand so that it stops a download that is running.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA = "nl.talrimex.apps.extra.";
    private static final String ACTION_CANCEL = "nl.talrimex.apps.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "nl.talrimex.apps.FileDownloader.broadcast.";
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /** The time of the last cancel for each URI; requests made before it are cancelled. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // This runs on the main thread before the intent is queued, so the cancel takes effect
            // even while the worker is busy. Without a TIMESTAMP the cancel time is now.
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long requestTime) {
        Long cancelTime = cancelTimes.get(uri);
        // A cancel covers requests made at or before it. For example, with a cancel at 1500, a
        // request at 1000 is cancelled but one at 2000 proceeds.
        return cancelTime != null && cancelTime >= requestTime;
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Intents with an action, such as CANCEL, were already handled in onStartCommand and carry
        // no download.
        if (request == null || request.getAction() != null) {
            return;
        }
        String uri = request.getStringExtra(EXTRA + "FROM_URI");
        String path = request.getStringExtra(EXTRA + "TO_PATH");
        // A request without a TIMESTAMP counts as time 0, so any cancel recorded for its URI
        // cancels it.
        long requestTime = request.getLongExtra(EXTRA + "TIMESTAMP", 0L);
        File file = new File(path);
        if (isCancelled(uri, requestTime)) {
            send(result(request, "CANCELLED"));
            return;
        }
        // OVERWRITE defaults to false. An existing file then gives ERROR without touching the
        // network.
        if (file.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            send(result(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", "File exists: " + path));
            return;
        }
        send(result(request, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + uri);
            }
            String type = connection.getContentType();
            // Parameters after the first semicolon are dropped, so "audio/mpeg; charset=x" is
            // checked as "audio/mpeg".
            String mimeType = type != null ? type.split(";")[0].trim() : "";
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                throw new IOException("Not audio: " + mimeType + " at " + uri);
            }
            // This is -1 when the server sends no length, and TOTAL_BYTES then carries -1.
            long total = connection.getContentLength();
            long done = 0;
            long lastReport = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                // Cancellation is checked once per chunk of up to 8192 bytes.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(uri, requestTime); ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // lastReport starts at 0, so the first chunk always reports. After that there
                    // is at most one PROGRESS every 500 ms.
                    if (System.currentTimeMillis() - lastReport >= PROGRESS_INTERVAL_MILLIS) {
                        lastReport = System.currentTimeMillis();
                        send(result(request, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // A cancel during the copy removes the partial file instead of reporting DOWNLOADED.
            if (isCancelled(uri, requestTime)) {
                file.delete();
                send(result(request, "CANCELLED"));
            } else {
                send(result(request, "DOWNLOADED"));
            }
        } catch (IOException e) {
            // This covers non-200 responses and unacceptable MIME types too. The target file is
            // removed and the exception message is reported.
            file.delete();
            send(result(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A report of the request: its extras, under the given result.
     */
    private static Intent result(Intent request, String name) {
        // Receivers can tell which request a report is for from its copied extras, such as
        // FROM_URI and TO_PATH.
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
