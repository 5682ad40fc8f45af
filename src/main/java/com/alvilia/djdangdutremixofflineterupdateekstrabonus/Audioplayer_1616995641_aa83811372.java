/*
 * Second player screen, for the playlist kept by
 * Audioplayer_1616995641_aa83811372_PlaylistManager. Apart from field names and how the manager
 * prefix is formed, it follows the same steps as Audioplayer_1616995641_395ab54ee6. Remote tracks
 * get their info straight from the playlist item through RemoteTrackInfo. For local tracks,
 * loadTrackInfo starts the load, TrackDataListener receives the data, the base handleTrackData
 * gives it to TrackInfoRequest, and a failed load runs TrackInfoError. Each success path sets the
 * shared info fields, marks them ready, discards the cached dialog 2 and shows it again.
 */
package com.alvilia.djdangdutremixofflineterupdateekstrabonus;

import android.content.Intent;
import android.widget.Toast;

/**
 * A player whose playlist Audioplayer_1616995641_aa83811372_PlaylistManager keeps.
 */
public class Audioplayer_1616995641_aa83811372 extends AudioPlayerActivity {
    /**
     * The message of the last track that could not be read.
     */
    String trackDataError;

    public Audioplayer_1616995641_aa83811372() {
        // The arrays must stay in the order files, titles, descriptions, track types, because
        // expandPlaylist reads them by position.
        super("Audioplayer_1616995641_aa83811372", R.string.player_aa83811372_title,
                R.array.player_aa83811372_files, R.array.player_aa83811372_titles,
                R.array.player_aa83811372_descriptions, R.array.player_aa83811372_track_types);
    }

    @Override
    String getManagerPrefix() {
        // The prefix is the manager's preference name plus a dot; a name N gives
        // N.broadcast.PLAYLIST_LOADED as one of the receiver's actions.
        return Audioplayer_1616995641_aa83811372_PlaylistManager.getPreferenceName() + ".";
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1616995641_aa83811372_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1616995641_aa83811372_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1616995641_aa83811372_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    void showTrackInfo(AudioItem item) {
        if (isRemote(item)) {
            // A remote track's info is shown at once from the item; no data is loaded for it.
            new RemoteTrackInfo(this, item).run();
        } else {
            // The request is stored as pending and the listener is passed to the loader; both
            // refer back to this activity.
            loadTrackInfo(item, new TrackInfoRequest(this, item),
                    new TrackDataListener(this, item));
        }
    }

    static void handleTrackData(Audioplayer_1616995641_aa83811372 activity, AudioItem item, TrackData trackData) {
        // Each failed load for this player ends in TrackInfoError.
        handleTrackData(activity, trackData, new TrackInfoError(activity));
    }

    static final class TrackDataListener implements TrackDataLoader.TrackListener {
        final Audioplayer_1616995641_aa83811372 player;
        final AudioItem audioItem;

        TrackDataListener(Audioplayer_1616995641_aa83811372 player, AudioItem audioItem) {
            this.player = player;
            this.audioItem = audioItem;
        }

        @Override
        public final void onTrackData(TrackData trackData) {
            Audioplayer_1616995641_aa83811372.handleTrackData(this.player, this.audioItem, trackData);
        }

        @Override
        public final void onStatus(String message, int code) {
            // Only these error codes keep the message.
            if (code == -3 || code == -1) {
                // Overwrites any earlier message with the latest one.
                this.player.trackDataError = message;
            }
        }
    }

    static final class TrackInfoRequest implements TrackCallback {
        final Audioplayer_1616995641_aa83811372 player;
        final AudioItem audioItem;

        TrackInfoRequest(Audioplayer_1616995641_aa83811372 player, AudioItem audioItem) {
            this.player = player;
            this.audioItem = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Closing the progress dialog and clearing the pending request first means a second
            // delivery for the same load is ignored by handleTrackData.
            this.player.removeDialog(3);
            Audioplayer_1616995641_aa83811372.clearPendingInfoRequest(this.player);
            this.player.infoTitle = this.audioItem.title;
            // Missing info is shown as empty artist, album and year rather than as a failure.
            if (trackInfo != null) {
                this.player.infoArtist = trackInfo.artist;
                this.player.infoAlbum = trackInfo.album;
                this.player.infoYear = trackInfo.year;
            } else {
                this.player.infoArtist = "";
                this.player.infoAlbum = "";
                this.player.infoYear = "";
            }
            // The comment line is always empty, and the description is the playlist item's own.
            this.player.infoComment = "";
            this.player.infoDescription = this.audioItem.description;
            Audioplayer_1616995641_aa83811372.updateInfoFields(this.player);
            // onCreateDialog builds dialog 2 only when this is true, so it is set before the
            // dialog is prepared and shown.
            this.player.trackInfoReady = true;
            Audioplayer_1616995641_aa83811372.prepareInfoDialog(this.player);
            this.player.showDialog(2);
        }
    }

    static final class RemoteTrackInfo implements Runnable {
        final Audioplayer_1616995641_aa83811372 player;
        final AudioItem audioItem;

        RemoteTrackInfo(Audioplayer_1616995641_aa83811372 player, AudioItem audioItem) {
            this.player = player;
            this.audioItem = audioItem;
        }

        @Override
        public final void run() {
            // Also drops any progress dialog and pending request still left from an earlier local
            // load.
            this.player.removeDialog(3);
            Audioplayer_1616995641_aa83811372.clearPendingInfoRequest(this.player);
            // Here the dialog is prepared before the fields are set, which is the reverse of the order
            // in TrackInfoRequest.
            Audioplayer_1616995641_aa83811372.prepareInfoDialog(this.player);
            // The fields are read only when showDialog(2) below builds the dialog, so setting them
            // after prepareInfoDialog still shows this track.
            this.player.infoTitle = this.audioItem.title;
            this.player.infoArtist = "";
            this.player.infoAlbum = "";
            this.player.infoYear = "";
            this.player.infoComment = "";
            this.player.infoDescription = this.audioItem.description;
            Audioplayer_1616995641_aa83811372.updateInfoFields(this.player);
            this.player.trackInfoReady = true;
            this.player.showDialog(2);
        }
    }

    /**
     * Failure path for a local load that produced no data.
     */
    static final class TrackInfoError implements Runnable {
        final Audioplayer_1616995641_aa83811372 player;

        TrackInfoError(Audioplayer_1616995641_aa83811372 player) {
            this.player = player;
        }

        @Override
        public final void run() {
            // Closes the progress dialog; no info dialog follows, only a long toast.
            this.player.removeDialog(3);
            Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
