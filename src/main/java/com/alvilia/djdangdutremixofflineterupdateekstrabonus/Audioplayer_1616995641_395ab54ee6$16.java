package com.alvilia.djdangdutremixofflineterupdateekstrabonus;

/**
 * Passes loaded track data to the activity and keeps the latest error message for later display.
 */
final class Audioplayer_1616995641_395ab54ee6$16 implements TrackDataLoader.TrackListener {
    final Audioplayer_1616995641_395ab54ee6 activity;
    final AudioItem item;

    Audioplayer_1616995641_395ab54ee6$16(Audioplayer_1616995641_395ab54ee6 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackData(TrackData trackData) {
        Audioplayer_1616995641_395ab54ee6.handleTrackData(this.activity, this.item, trackData);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only codes -3 and -1 are kept as errors; any other status code leaves the last message
        // unchanged.
        if(code == -3 || code == -1) {
            activity.lastErrorMessage = message;
        }
    }
}
