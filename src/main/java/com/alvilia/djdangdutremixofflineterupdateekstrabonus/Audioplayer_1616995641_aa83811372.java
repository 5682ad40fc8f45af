package com.alvilia.djdangdutremixofflineterupdateekstrabonus;

import android.content.Intent;

/**
 * A player whose playlist Audioplayer_1616995641_aa83811372_PlaylistManager keeps.
 */
public class Audioplayer_1616995641_aa83811372 extends AudioPlayerActivity {
    /**
     * The message of the last track that could not be read.
     */
    String trackDataError;

    public Audioplayer_1616995641_aa83811372() {
        super("Audioplayer_1616995641_aa83811372", R.string.player_aa83811372_title,
                R.array.player_aa83811372_files, R.array.player_aa83811372_titles,
                R.array.player_aa83811372_descriptions, R.array.player_aa83811372_track_types);
    }

    @Override
    String getManagerPrefix() {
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
            new Audioplayer_1616995641_aa83811372$18(this, item).run();
        } else {
            loadTrackInfo(item, new Audioplayer_1616995641_aa83811372$17(this, item),
                    new Audioplayer_1616995641_aa83811372$16(this, item));
        }
    }

    static void handleTrackData(Audioplayer_1616995641_aa83811372 activity, AudioItem item, TrackData trackData) {
        handleTrackData(activity, trackData, new Audioplayer_1616995641_aa83811372$19(activity));
    }
}
