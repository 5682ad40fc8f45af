/*
 * Reads the artist, album and year tags from a local audio file on a new thread for each call, and
 * answers the listener on the main thread. A missing file or a failed read first produces onStatus
 * with code -3 or -1, and onTrackData then still follows, with null. Calls run independently, so
 * answers arrive in the order the reads finish.
 */
package com.alvilia.djdangdutremixofflineterupdateekstrabonus;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Reads a local track file's tags off the main thread and answers on the main thread.
 */
public class TrackDataLoader {
    public interface TrackListener {
        void onTrackData(TrackData trackData);

        /**
         * Code -3: the file is missing; -1: it could not be read.
         */
        void onStatus(String message, int code);
    }

    private final TrackListener listener;
    /**
     * Bound to the main looper, so listener calls run on the main thread whichever thread called
     * load.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public TrackDataLoader(TrackListener listener) {
        this.listener = listener;
    }

    public void load(final String path) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                TrackData data = null;
                String message = null;
                int code = 0;
                // isFile is false for a directory as well as for a missing path; both get code -3
                // without a retriever being created.
                if (!new File(path).isFile()) {
                    message = "File not found: " + path;
                    code = -3;
                } else {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    try {
                        retriever.setDataSource(path);
                        data = new TrackData(new TrackInfo(
                                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)));
                    } catch (RuntimeException e) {
                        // Runtime exceptions from setDataSource or extractMetadata become code -1.
                        // A tag the file lacks comes back as a null field, not as an error.
                        message = "Unable to read " + path + ": " + e.getMessage();
                        code = -1;
                    } finally {
                        try {
                            // release runs on both paths so the retriever is freed, and a failure
                            // from release itself is swallowed so the answer is still posted.
                            retriever.release();
                        } catch (Exception ignored) {
                        }
                    }
                }
                final TrackData result = data;
                final String status = message;
                final int statusCode = code;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (status != null) {
                            listener.onStatus(status, statusCode);
                        }
                        // onTrackData always runs, after onStatus when there was an error, so a
                        // listener sees null data only after a status.
                        listener.onTrackData(result);
                    }
                });
            }
        }).start();
    }
}
