package com.alvilia.djdangdutremixofflineterupdateekstrabonus;

/**
 * Receives the info of a track asked for.
 */
public interface TrackCallback {
    void onTrackInfo(TrackInfo info);
}
