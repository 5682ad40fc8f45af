package com.alvilia.djdangdutremixofflineterupdateekstrabonus;

import android.content.Intent;

/**
 * A player whose playlist Audioplayer_1616995641_395ab54ee6_PlaylistManager keeps.
 */
public class Audioplayer_1616995641_395ab54ee6 extends AudioPlayerActivity {
    /**
     * The message of the last track that could not be read.
     */
    String lastErrorMessage;

    public Audioplayer_1616995641_395ab54ee6() {
        super("Audioplayer_1616995641_395ab54ee6", R.string.player_395ab54ee6_title,
                R.array.player_395ab54ee6_files, R.array.player_395ab54ee6_titles,
                R.array.player_395ab54ee6_descriptions, R.array.player_395ab54ee6_track_types);
    }

    @Override
    String getManagerPrefix() {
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
        if (isRemote(item)) {
            new Audioplayer_1616995641_395ab54ee6$18(this, item).run();
        } else {
            loadTrackInfo(item, new Audioplayer_1616995641_395ab54ee6$17(this, item),
                    new Audioplayer_1616995641_395ab54ee6$16(this, item));
        }
    }

    static void handleTrackData(Audioplayer_1616995641_395ab54ee6 activity, AudioItem item, TrackData trackData) {
        handleTrackData(activity, trackData, new Audioplayer_1616995641_395ab54ee6$19(activity));
    }
}
