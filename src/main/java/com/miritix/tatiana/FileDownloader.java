/*
 * IntentService queues the requests and runs them one by one on a worker thread, but
 * onStartCommand first records each cancel's time on the main thread. A request counts as
 * cancelled when its timestamp is not after the last cancel of its URL, so queued and running
 * downloads both see the cancel. onHandleIntent checks for a cancel, then for an existing file,
 * then streams into a .part file and renames it. Each result is broadcast locally under
 * BROADCAST_PREFIX plus its name.
 */
package com.miritix.tatiana;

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
 * Fetches FROM_URI into TO_PATH, one download at a time. Every answer, DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR, carries the request's extras. CANCEL stops the downloads of its
 * URL that were asked for before it, running or queued.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.miritix.tatiana.FileDownloader.action.CANCEL";
    static final String BROADCAST_PREFIX = "com.miritix.tatiana.FileDownloader.broadcast.";
    static final String EXTRA_FROM_URI = "com.miritix.tatiana.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.miritix.tatiana.extra.TO_PATH";
    static final String EXTRA_TIMESTAMP = "com.miritix.tatiana.extra.TIMESTAMP";

    /**
     * Used for both the connect and the read timeout.
     */
    private static final int TIMEOUT_MILLIS = 15000;
    /**
     * Progress goes out at most once per interval.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * The time of the last cancel of each URL.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A cancel is noted here, on the main thread, so that it reaches the download running on the
     * worker. It is still queued, so the service stops once the queue is empty.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel with no timestamp takes the current time, so it covers every request of
            // that URL made until now.
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancels took effect in onStartCommand and are only dequeued here.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String url = intent.getStringExtra(EXTRA_FROM_URI);
        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));

        // Checked before any network work, so a request queued before its cancel ends here.
        if (isCancelled(intent)) {
            send(intent, "CANCELLED");
            return;
        }
        // An existing file counts as downloaded unless the request sets OVERWRITE.
        if (file.exists() && !intent.getBooleanExtra("com.miritix.tatiana.extra.OVERWRITE", false)) {
            send(intent, "DOWNLOADED");
            return;
        }
        send(intent, "DOWNLOADING");
        // Bytes go to the .part file, which is renamed only after a full read, so a partial
        // download never sits at the final path.
        File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            String accept = intent.getStringExtra("com.miritix.tatiana.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();

            // Only 200 is accepted; any other code becomes an ERROR answer.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.miritix.tatiana.extra.UNACCEPTABLE_MIME_TYPES");

            // The type is compared without its parameters and in lower case: "text/html;
            // charset=UTF-8" gives "text/html". The list entries must be lower case to match.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable type " + type + " for " + url);
            }
            // -1 when the server gives no length. It is sent as TOTAL_BYTES as it is.
            long total = connection.getContentLength();
            long bytes = 0;
            long lastProgress = 0;
            // A failed mkdirs shows up as an IOException from FileOutputStream and ends as ERROR.
            file.getParentFile().mkdirs();

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                int count;

                while ((count = in.read(buffer)) != -1) {
                    // Checked once per read of up to 16 KiB, so a cancel takes effect within one
                    // buffer.
                    if (isCancelled(intent)) {
                        out.close();
                        part.delete();
                        send(intent, "CANCELLED");
                        return;
                    }
                    out.write(buffer, 0, count);
                    bytes += count;

                    // lastProgress starts at 0, so the first chunk always reports.
                    if (System.currentTimeMillis() - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = System.currentTimeMillis();
                        Intent progress = answer(intent, "PROGRESS");
                        progress.putExtra("com.miritix.tatiana.extra.PROGRESS_BYTES", bytes);
                        progress.putExtra("com.miritix.tatiana.extra.TOTAL_BYTES", total);
                        broadcaster.sendBroadcast(progress);
                    }
                }
            }
            if (!part.renameTo(file)) {
                throw new IOException("Unable to move the download to " + file);
            }
            send(intent, "DOWNLOADED");
        } catch (IOException | RuntimeException e) {
            // Any failure removes the partial file. The error message is the exception's, and may
            // be null.
            part.delete();
            Intent error = answer(intent, "ERROR");
            error.putExtra("com.miritix.tatiana.extra.ERROR_MESSAGE", e.getMessage());
            broadcaster.sendBroadcast(error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
        // A request with no timestamp counts as 0, so any cancel of its URL stops it. Example: a
        // request at 1000 and a cancel at 1500 give true; a request at 2000 gives false.
        return cancelTime != null && request.getLongExtra(EXTRA_TIMESTAMP, 0) <= cancelTime;
    }

    private void send(Intent request, String result) {
        broadcaster.sendBroadcast(answer(request, result));
    }

    private static Intent answer(Intent request, String result) {
        Intent intent = new Intent(BROADCAST_PREFIX + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra is copied, so receivers can match an answer to its request by
        // FROM_URI or TO_PATH.
        intent.putExtras(request);
        return intent;
    }
}
