/*
 * Holds a playlist's metadata and its mutable track list, with two helpers that fill one.
 * PlaylistLoader reads a JSON file from app-private storage into a new Playlist, and writes one
 * back stamped with the save time. PlaylistExpander appends tracks from parallel arrays and copies
 * its own metadata fields in when build is called. Both track progress with LoadState and check
 * for CANCELLED between steps, so a cancel set from another thread stops the work early; neither
 * helper's own methods replace CANCELLED once it is set.
 */
package com.alvilia.djdangdutremixofflineterupdateekstrabonus;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata and its tracks. PlaylistLoader reads and writes it as a JSON file in
 * the app's files folder; PlaylistExpander builds one from lined-up arrays of track data.
 */
public class Playlist {
    public String id;
    public String title;
    public String description;
    public String category;
    public String author;
    public String image;
    public String website;
    public String extras;
    /**
     * The list is final and belongs to this object, so build and getPlaylist hand out a Playlist
     * whose tracks can still grow afterwards.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Loads a playlist from a file, or saves one to a file together with the time it was saved.
     */
    public static class PlaylistLoader {
        public enum LoadState {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        /**
         * Set to CANCELLED from another thread to stop a load.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * The time the loaded file was saved, in milliseconds.
         */
        public long timestamp;
        /**
         * Set by the second constructor for save, and replaced only by a load that parses
         * completely.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * The state moves only while no cancel is recorded, so a cancel from another thread
         * survives the later RUNNING, FINISHED or FAILED.
         */
        private void setState(LoadState result) {
            if (state != LoadState.CANCELLED) {
                state = result;
            }
        }

        public void load(Context context, String filename) throws IOException {
            setState(LoadState.RUNNING);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (FileInputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // A cancel ends the read early. The truncated bytes still go to the parser, and a
                // parse failure is thrown as an IOException while the state stays CANCELLED.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            }
            try {
                // newDecoder reports malformed input instead of replacing it, so bytes that are
                // not valid UTF-8 make the load throw a CharacterCodingException.
                JSONObject json = new JSONObject(StandardCharsets.UTF_8.newDecoder()
                        .decode(ByteBuffer.wrap(bytes.toByteArray())).toString());
                // id and tracks are required, because getString and getJSONArray throw and the
                // load ends FAILED. Other fields fall back to null, matching save, where
                // JSONObject.put with a null value leaves the key out.
                Playlist loaded = new Playlist(json.getString("id"), json.optString("title", null));
                loaded.description = json.optString("description", null);
                loaded.category = json.optString("category", null);
                loaded.author = json.optString("author", null);
                loaded.image = json.optString("image", null);
                loaded.website = json.optString("website", null);
                loaded.extras = json.optString("extras", null);
                JSONArray tracks = json.getJSONArray("tracks");
                // A cancel stops adding tracks but not the steps after the loop: timestamp and
                // playlist are still set, with the partial track list, while the state stays
                // CANCELLED.
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new AudioItem(track.optString("file", null),
                            track.optString("title", null), track.optString("description", null),
                            track.optString("type", null)));
                }
                // timestamp is read last, so a file without it fails only after every track was
                // parsed and leaves the earlier playlist and timestamp in place.
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                setState(LoadState.FINISHED);
            } catch (JSONException e) {
                setState(LoadState.FAILED);
                throw new IOException(e);
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Builds the whole JSON string first and only then opens the file, so a JSONException
         * leaves the existing file untouched. MODE_PRIVATE replaces any earlier contents.
         */
        public void save(Context context, String filename) throws IOException {
            setState(LoadState.RUNNING);
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", item.file).put("title", item.title)
                            .put("description", item.description).put("type", item.type));
                }
                JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("category", playlist.category)
                        .put("author", playlist.author).put("image", playlist.image)
                        .put("website", playlist.website).put("extras", playlist.extras)
                        .put("tracks", tracks);
                try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                setState(LoadState.FINISHED);
            } catch (JSONException e) {
                setState(LoadState.FAILED);
                throw new IOException(e);
            }
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }
    }

    /**
     * Builds a playlist of the given id and title from lined-up arrays of track data.
     */
    public static class PlaylistExpander {
        public String description;
        public String category;
        public String author;
        public String image;
        public String website;
        public String extras;
        private final Playlist playlist;
        /**
         * volatile so that a cancel from another thread is seen by the loop in addTracks.
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        public PlaylistExpander(String id, String title) {
            playlist = new Playlist(id, title);
        }

        /**
         * Adds one track for each entry of the four arrays, which line up entry by entry.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            // RUNNING is not set over a cancel, so cancelling before addTracks makes it add
            // nothing.
            if (!isCancelled()) {
                state = PlaylistLoader.LoadState.RUNNING;
            }
            // files sets the count, and the other arrays need at least as many entries. For
            // example, with 3 files and 2 titles, two tracks are added and index 2 then throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            if (!isCancelled()) {
                // Each uncancelled call ends FINISHED, so calls can be chained to append more
                // tracks.
                state = PlaylistLoader.LoadState.FINISHED;
            }
            return this;
        }

        /**
         * Copies the metadata fields as they are now and returns the same Playlist every time.
         * Setting a field and calling build again therefore changes the object returned earlier.
         */
        public Playlist build() {
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.image = image;
            playlist.website = website;
            playlist.extras = extras;
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }
    }
}
