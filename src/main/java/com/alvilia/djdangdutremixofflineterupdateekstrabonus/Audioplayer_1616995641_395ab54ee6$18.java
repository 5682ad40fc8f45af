package com.alvilia.djdangdutremixofflineterupdateekstrabonus;

/**
 * Fallback that shows dialog 2 with only title and description when track info is not fetched.
 */
final class Audioplayer_1616995641_395ab54ee6$18 implements Runnable {
    final Audioplayer_1616995641_395ab54ee6 activity;
    final AudioItem item;

    Audioplayer_1616995641_395ab54ee6$18(Audioplayer_1616995641_395ab54ee6 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audioplayer_1616995641_395ab54ee6.clearPendingInfoRequest(this.activity);
        Audioplayer_1616995641_395ab54ee6.prepareInfoDialog(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        Audioplayer_1616995641_395ab54ee6.updateInfoFields(this.activity);
        // Must be set before showDialog(2) so the dialog uses these fields.
        this.activity.trackInfoReady = true;
        this.activity.showDialog(2);
    }
}
