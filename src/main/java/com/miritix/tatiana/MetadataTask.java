package com.miritix.tatiana;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Asks a live stream's server for its SHOUTcast stats page, 7.html, whose body holds, comma
 * separated: current listeners, stream status, peak listeners, max listeners, unique listeners,
 * bitrate and the song title. It hands on the stats, or null for a page not in that form or a
 * server that can't be reached.
 *
 * onResponse tells a Callback, off the UI thread, the page and a code: the HTTP code of a
 * readable page or of a failed request, or one of the negative codes below.
 */
public class MetadataTask extends MetadataLoader<String, ListenerStats> {

    /**
     * The page came back, but its body is not seven comma-separated fields.
     */
    public static final int CODE_NOT_STATS = -1;
    /**
     * No page came back: the server can't be reached. The page is null.
     */
    public static final int CODE_UNREACHABLE = -2;
    /**
     * The page has the seven fields, but a count among them is not a number.
     */
    public static final int CODE_BAD_NUMBER = -3;

    private static final int TIMEOUT_MILLIS = 10000;

    public interface OnTaskCompleted {
        void onTaskCompleted(ListenerStats listenerStats);
    }

    public interface Callback {
        void onStats(ListenerStats stats);

        void onResponse(String html, int code);
    }

    private OnTaskCompleted onTaskCompleted;
    private Callback callback;

    public MetadataTask(OnTaskCompleted onTaskCompleted) {
        this.onTaskCompleted = onTaskCompleted;
    }

    public MetadataTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected ListenerStats doInBackground(String... uris) {
        String html = null;
        int code;

        try {
            URI stream = URI.create(uris[0]);
            URL page = new URL(stream.getScheme(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast servers answer the stats page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");

            try {
                code = connection.getResponseCode();
                InputStream in = (code < 400) ? connection.getInputStream() : connection.getErrorStream();
                if (in != null) {
                    try {
                        html = new String(Playlist.PlaylistLoader.readAll(in), StandardCharsets.ISO_8859_1);
                    } finally {
                        in.close();
                    }
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException | IllegalArgumentException e) {
            respond(null, CODE_UNREACHABLE);
            return null;
        }
        if (code != HttpURLConnection.HTTP_OK || html == null) {
            respond(html, code);
            return null;
        }
        ListenerStats stats = new ListenerStats();
        code = parse(html, stats);
        respond(html, code);
        return (code == HttpURLConnection.HTTP_OK) ? stats : null;
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        if (onTaskCompleted != null) {
            onTaskCompleted.onTaskCompleted(stats);
        }
        if (callback != null) {
            callback.onStats(stats);
        }
    }

    /**
     * Fills stats from the page's body; HTTP_OK when it could, else the negative code saying why.
     */
    static int parse(String html, ListenerStats stats) {
        String body = html;
        String lower = html.toLowerCase(Locale.ROOT);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");

        if (start >= 0 && end > start) {
            body = html.substring(start + "<body>".length(), end);
        }
        String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);

        if (fields.length < 7) {
            return CODE_NOT_STATS;
        }
        try {
            stats.currentListeners = Integer.parseInt(fields[0].trim());
            stats.status = Integer.parseInt(fields[1].trim());
            stats.peakListeners = Integer.parseInt(fields[2].trim());
            stats.maxListeners = Integer.parseInt(fields[3].trim());
            stats.uniqueListeners = Integer.parseInt(fields[4].trim());
            stats.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return CODE_BAD_NUMBER;
        }
        stats.songTitle = fields[6].trim();
        return HttpURLConnection.HTTP_OK;
    }

    private void respond(String html, int code) {
        if (callback != null) {
            callback.onResponse(html, code);
        }
    }
}
