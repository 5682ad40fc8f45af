/*
 * Downloads a URL into a file on the IntentService's single worker thread, one request after
 * another, and reports each stage by a local broadcast that carries the request's own extras.
 * onStartCommand records cancels on the main thread into the shared cancels map. onHandleIntent
 * checks that map before connecting, after each read and after the transfer, and stops any request
 * whose TIMESTAMP is not later than the recorded cancel. Bytes go to a sibling ".tmp" file, which
 * is renamed onto the target only after a full, uncancelled read.
 */
package com.alvilia.djdangdutremixofflineterupdateekstrabonus;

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
 * Downloads one request at a time on the IntentService worker thread, writing FROM_URI to
 * TO_PATH + ".tmp" and renaming it to TO_PATH when complete. Every step is broadcast locally with
 * the request's extras: DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR.
 */
public class FileDownloader extends IntentService {
    /**
     * Every action, extra and broadcast name starts with this prefix, so receivers must build the
     * same strings.
     */
    private static final String PREFIX = "com.alvilia.djdangdutremixofflineterupdateekstrabonus.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    /**
     * The first chunk always sends a PROGRESS broadcast because lastProgressTime starts at 0.
     * After that this gap allows about two per second.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * The time of the latest cancel for each URL. A request asked for no later than that is
     * cancelled.
     */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is taken here on the main thread, because the worker thread is busy with the
        // download it is meant to stop.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String url = intent.getStringExtra(PREFIX + "extra.FROM_URI");
            if (url != null) {
                // Without a TIMESTAMP the cancel takes the current time, so it stops every request
                // for that URL made up to now. A later cancel for the same URL replaces the
                // earlier time.
                cancels.put(url, intent.getLongExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The cancel is still passed on, so it is also queued for onHandleIntent, which drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * For example, with a cancel stored at 1500, requests stamped 1000 or 1500 are cancelled and
     * one stamped 2000 runs. Entries are never removed.
     */
    private boolean isCancelled(String url, long timestamp) {
        Long cancelTime = cancels.get(url);
        return cancelTime != null && timestamp <= cancelTime;
    }

    /**
     * The action is PREFIX + "FileDownloader.broadcast." + status, and all extras of the given
     * intent are copied, so a receiver can tell which download it concerns.
     */
    private void broadcast(Intent request, String status, String errorMessage) {
        Intent localIntent = new Intent(PREFIX + "FileDownloader.broadcast." + status);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtras(request);
        if (errorMessage != null) {
            localIntent.putExtra(PREFIX + "extra.ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String url = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        String toPath = intent.getStringExtra(PREFIX + "extra.TO_PATH");
        // A missing TIMESTAMP counts as 0, so any cancel ever recorded for the URL stops the
        // request.
        long timestamp = intent.getLongExtra(PREFIX + "extra.TIMESTAMP", 0L);
        File file = new File(toPath);
        File tempFile = new File(toPath + ".tmp");
        // This check runs before connecting, so a request cancelled while it waited in the queue
        // never opens a connection.
        if (isCancelled(url, timestamp)) {
            broadcast(intent, "CANCELLED", null);
            return;
        }
        // Without OVERWRITE, an existing target is reported DOWNLOADED with no fetch.
        if (!intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false) && file.exists()) {
            broadcast(intent, "DOWNLOADED", null);
            return;
        }
        broadcast(intent, "DOWNLOADING", null);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 2xx, such as 404, becomes an IOException, and the catch below
            // turns it into an ERROR broadcast with this message.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                // Parameters are dropped and case is ignored, so "text/html; charset=utf-8"
                // matches an entry "TEXT/HTML".
                String mimeType = contentType.split(";")[0].trim();
                for (String type : unacceptable) {
                    if (type.equalsIgnoreCase(mimeType)) {
                        throw new IOException("Unacceptable content type " + mimeType + ": " + url);
                    }
                }
            }
            // This is -1 when the server sends no length, and it is broadcast as is.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            long lastProgressTime = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(tempFile)) {
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // A cancel ends the loop the same way end of stream does, which is why it is
                    // checked again after the streams close.
                    if (isCancelled(url, timestamp)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    progressBytes += n;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = now;
                        // A copy carries the byte counts, so they never appear on the request's
                        // later broadcasts.
                        Intent progress = new Intent(intent);
                        progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", progressBytes);
                        progress.putExtra(PREFIX + "extra.TOTAL_BYTES", totalBytes);
                        broadcast(progress, "PROGRESS", null);
                    }
                }
            }
            if (isCancelled(url, timestamp)) {
                tempFile.delete();
                broadcast(intent, "CANCELLED", null);
            } else if (tempFile.renameTo(file)) {
                broadcast(intent, "DOWNLOADED", null);
            } else {
                // A failed rename is thrown so that it gets the same temp-file cleanup and ERROR
                // broadcast as a network failure.
                throw new IOException("Unable to rename " + tempFile + " to " + file);
            }
        } catch (IOException e) {
            tempFile.delete();
            // String.valueOf sends a null exception message as the text "null".
            broadcast(intent, "ERROR", String.valueOf(e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
