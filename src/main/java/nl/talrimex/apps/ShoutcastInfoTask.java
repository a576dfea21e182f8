package nl.talrimex.apps;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the /7.html stats page from a live stream's host and port. A page that can't be had or
 * read goes to the listener's onError, with the page where there is one, and the listener then
 * gets ShoutcastInfo.empty(), so that what the item itself holds is shown.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastInfo> {

    /** A page came back that is not a stats page. */
    public static final int ERROR_BAD_PAGE = -1;
    /** No page could be had. */
    public static final int ERROR_NO_PAGE = -2;
    /** The server answered with an error status and this page. */
    public static final int ERROR_STATUS = -3;

    public interface Listener {
        void onShoutcastInfo(ShoutcastInfo info);

        void onError(String html, int errorCode);
    }

    private final Listener listener;
    private String html;
    private int errorCode;

    public ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uris[0]);
            // Keeps the stream's protocol, host and port, and replaces its path and query. A URL
            // without a port gives -1, which means the protocol's default port.
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // Shoutcast servers give the stats page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int code = connection.getResponseCode();
            // Below 400 the body comes from the input stream. Otherwise it comes from the error
            // stream, which can be null.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            // The page is read before the status is checked, so onError can show an error page
            // too.
            html = in != null ? read(in) : null;
            // Any status but 200, redirects included, counts as ERROR_STATUS.
            if (code != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_STATUS;
                return null;
            }
            return ShoutcastInfo.parse(html);
        } catch (IOException e) {
            errorCode = ERROR_NO_PAGE;
        } catch (IllegalArgumentException e) {
            errorCode = ERROR_BAD_PAGE;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            // The page is decoded as UTF-8.
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // onError comes first, then onShoutcastInfo always follows, with the empty info on
        // failure.
        if (info == null) {
            listener.onError(html, errorCode);
            info = ShoutcastInfo.empty();
        }
        listener.onShoutcastInfo(info);
    }
}
