package com.alvilia.djdangdutremixofflineterupdateekstrabonus;

/**
 * What TrackDataLoader read from a track's file.
 */
public class TrackData {
    public final TrackInfo info;

    public TrackData(TrackInfo info) {
        this.info = info;
    }
}
