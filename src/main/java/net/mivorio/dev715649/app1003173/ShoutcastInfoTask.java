/*
 * doInBackground takes the stream URL from its first argument and builds the /7.html address on
 * the same host and port. It fetches roughly MAX_PAGE_CHARS characters and parses them.
 * onPostExecute hands the result to the listener, and that result may be null. A non-200 status,
 * an IOException and a malformed line all give null, so the listener cannot tell them apart.
 */
package net.mivorio.dev715649.app1003173;

import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from the Shoutcast server that sends it. The server's /7.html page
 * holds one line: CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,
 * SONGTITLE. The listener gets null when the page can't be had or isn't such a line.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastInfo> {

    public interface Listener {
        void onShoutcastInfo(ShoutcastInfo info);
    }

    /**
     * Applies separately to connecting and to each read, so a slow server can take longer than ten
     * seconds in total.
     */
    private static final int TIMEOUT_MILLISECONDS = 10000;

    // The page is a few hundred bytes; reading stops here if the server sends audio instead.
    private static final int MAX_PAGE_CHARS = 8192;

    private final Listener listener;

    public ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uris[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLISECONDS);
            connection.setReadTimeout(TIMEOUT_MILLISECONDS);
            // A Shoutcast server answers with the stream itself unless the client is a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return parse(read(connection));
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                // Disconnecting releases the connection even when reading stopped early while the
                // server was still sending.
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        listener.onShoutcastInfo(info);
    }

    private static String read(HttpURLConnection connection) throws IOException {
        StringBuilder page = new StringBuilder();
        try (Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
            char[] buffer = new char[1024];
            int count;
            // The limit is checked before each read, so the page can pass MAX_PAGE_CHARS by up to
            // 1023 chars. For example, 8191 chars plus one full buffer of 1024 makes 9215.
            while ((page.length() < MAX_PAGE_CHARS) && ((count = reader.read(buffer)) != -1)) {
                page.append(buffer, 0, count);
            }
        }
        return page.toString();
    }

    @SuppressWarnings("deprecation")
    private static ShoutcastInfo parse(String page) {
        // The song title may itself hold commas, so it takes the rest of the line.
        String[] values = Html.fromHtml(page).toString().trim().split(",", 7);
        if (values.length < 7) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.online = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            // totalListeners holds the MAXLISTENERS value; the page offers no separate total.
            info.totalListeners = info.maxListeners;
            info.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.title = values[6].trim();
        return info;
    }
}
