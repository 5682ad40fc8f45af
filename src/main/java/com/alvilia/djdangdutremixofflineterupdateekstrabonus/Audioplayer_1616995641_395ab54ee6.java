/*
 * Player screen for the playlist kept by Audioplayer_1616995641_395ab54ee6_PlaylistManager; it
 * connects the base class to that manager's static methods. For a remote track, RemoteTrackInfo
 * fills the info fields from the playlist item alone. For a local track, loadTrackInfo starts
 * loading its data, and TrackDataListener passes the result to the base handleTrackData. That
 * method uses TrackInfoRequest as the pending request and TrackInfoError as the failure path. Both
 * success paths end by setting trackInfoReady, discarding the cached dialog 2 and showing it
 * again.
 */
package com.alvilia.djdangdutremixofflineterupdateekstrabonus;

import android.content.Intent;
import android.widget.Toast;

/**
 * A player whose playlist Audioplayer_1616995641_395ab54ee6_PlaylistManager keeps.
 */
public class Audioplayer_1616995641_395ab54ee6 extends AudioPlayerActivity {
    /**
     * The message of the last track that could not be read.
     */
    String lastErrorMessage;

    public Audioplayer_1616995641_395ab54ee6() {
        // Passes the four track arrays in the order expandPlaylist reads them: files, titles,
        // descriptions, track types.
        super("Audioplayer_1616995641_395ab54ee6", R.string.player_395ab54ee6_title,
                R.array.player_395ab54ee6_files, R.array.player_395ab54ee6_titles,
                R.array.player_395ab54ee6_descriptions, R.array.player_395ab54ee6_track_types);
    }

    @Override
    String getManagerPrefix() {
        // This must end in a dot, since the base class appends broadcast. and action. names
        // directly to it.
        return Audioplayer_1616995641_395ab54ee6_PlaylistManager.getPrefsPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1616995641_395ab54ee6_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1616995641_395ab54ee6_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1616995641_395ab54ee6_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    void showTrackInfo(AudioItem item) {
        // Remote tracks are answered at once from the item, with no data loaded.
        if (isRemote(item)) {
            new RemoteTrackInfo(this, item).run();
        } else {
            loadTrackInfo(item, new TrackInfoRequest(this, item),
                    new TrackDataListener(this, item));
        }
    }

    static void handleTrackData(Audioplayer_1616995641_395ab54ee6 activity, AudioItem item, TrackData trackData) {
        // Binds this activity's TrackInfoError as the failure path of the shared handler.
        handleTrackData(activity, trackData, new TrackInfoError(activity));
    }

    static final class TrackDataListener implements TrackDataLoader.TrackListener {
        final Audioplayer_1616995641_395ab54ee6 activity;
        final AudioItem item;

        TrackDataListener(Audioplayer_1616995641_395ab54ee6 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackData(TrackData trackData) {
            Audioplayer_1616995641_395ab54ee6.handleTrackData(this.activity, this.item, trackData);
        }

        @Override
        public final void onStatus(String message, int code) {
            // Only codes -3 and -1 record a message; any other status is ignored, and an earlier
            // message stays.
            if(code == -3 || code == -1) {
                activity.lastErrorMessage = message;
            }
        }
    }

    static final class TrackInfoRequest implements TrackCallback {
        final Audioplayer_1616995641_395ab54ee6 activity;
        final AudioItem item;

        TrackInfoRequest(Audioplayer_1616995641_395ab54ee6 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // The progress dialog is closed first, and clearing the pending request makes any
            // further data for this load a no-op in handleTrackData.
            this.activity.removeDialog(3);
            Audioplayer_1616995641_395ab54ee6.clearPendingInfoRequest(this.activity);
            this.activity.infoTitle = this.item.title;
            // A null info still opens the dialog, with empty artist, album and year.
            if(info != null) {
                this.activity.infoArtist = info.artist;
                this.activity.infoAlbum = info.album;
                this.activity.infoYear = info.year;
            }
            else {
                this.activity.infoArtist = "";
                this.activity.infoAlbum = "";
                this.activity.infoYear = "";
            }

            // The comment line is always empty; the description comes from the playlist item.
            this.activity.infoComment = "";
            this.activity.infoDescription = this.item.description;
            Audioplayer_1616995641_395ab54ee6.updateInfoFields(this.activity);
            // Must be true before showDialog(2), or onCreateDialog would not build the dialog.
            this.activity.trackInfoReady = true;
            Audioplayer_1616995641_395ab54ee6.prepareInfoDialog(this.activity);
            this.activity.showDialog(2);
        }
    }

    static final class RemoteTrackInfo implements Runnable {
        final Audioplayer_1616995641_395ab54ee6 activity;
        final AudioItem item;

        RemoteTrackInfo(Audioplayer_1616995641_395ab54ee6 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // Clears any progress dialog and pending request left by an earlier local load, so a
            // late result from that load is ignored.
            this.activity.removeDialog(3);
            Audioplayer_1616995641_395ab54ee6.clearPendingInfoRequest(this.activity);
            // Calling this before the fields are set still gives fresh text, because removeDialog
            // only drops the cached dialog and showDialog(2) below builds it from the fields.
            Audioplayer_1616995641_395ab54ee6.prepareInfoDialog(this.activity);
            this.activity.infoTitle = this.item.title;
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
            this.activity.infoComment = "";
            this.activity.infoDescription = this.item.description;
            Audioplayer_1616995641_395ab54ee6.updateInfoFields(this.activity);
            this.activity.trackInfoReady = true;
            this.activity.showDialog(2);
        }
    }

    /**
     * Run by handleTrackData when loading gave no data, after the pending request has already been
     * cleared.
     */
    static final class TrackInfoError implements Runnable {
        final Audioplayer_1616995641_395ab54ee6 activity;

        TrackInfoError(Audioplayer_1616995641_395ab54ee6 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
