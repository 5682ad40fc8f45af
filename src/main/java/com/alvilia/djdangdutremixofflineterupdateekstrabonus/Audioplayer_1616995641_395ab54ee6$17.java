package com.alvilia.djdangdutremixofflineterupdateekstrabonus;

/**
 * Fills the activity's info fields from track info, then replaces the progress dialog 3 with info
 * dialog 2.
 */
final class Audioplayer_1616995641_395ab54ee6$17 implements TrackCallback {
    final Audioplayer_1616995641_395ab54ee6 activity;
    final AudioItem item;

    Audioplayer_1616995641_395ab54ee6$17(Audioplayer_1616995641_395ab54ee6 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        Audioplayer_1616995641_395ab54ee6.clearPendingInfoRequest(this.activity);
        this.activity.infoTitle = this.item.title;
        // With no info, artist, album and year are blanked so values from an earlier track are not
        // shown.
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

        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        Audioplayer_1616995641_395ab54ee6.updateInfoFields(this.activity);
        // Set before showDialog so dialog creation finds the fields filled.
        this.activity.trackInfoReady = true;
        Audioplayer_1616995641_395ab54ee6.prepareInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
