package com.alvilia.djdangdutremixofflineterupdateekstrabonus;

/**
 * Passes track data to the player and stores the error message only for selected codes.
 */
final class Audioplayer_1616995641_aa83811372$16 implements TrackDataLoader.TrackListener {
    final Audioplayer_1616995641_aa83811372 player;
    final AudioItem audioItem;

    Audioplayer_1616995641_aa83811372$16(Audioplayer_1616995641_aa83811372 player, AudioItem audioItem) {
        this.player = player;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackData(TrackData trackData) {
        Audioplayer_1616995641_aa83811372.handleTrackData(this.player, this.audioItem, trackData);
    }

    @Override
    public final void onStatus(String str, int i) {
        // Only these error codes keep the message.
        if (i == -3 || i == -1) {
            this.player.trackDataError = str;
        }
    }
}
