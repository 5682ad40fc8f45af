package com.alvilia.djdangdutremixofflineterupdateekstrabonus;

/**
 * Fills the info fields from a track info result and then shows dialog 2 in place of dialog 3.
 */
final class Audioplayer_1616995641_aa83811372$17 implements TrackCallback {
    final Audioplayer_1616995641_aa83811372 player;
    final AudioItem audioItem;

    Audioplayer_1616995641_aa83811372$17(Audioplayer_1616995641_aa83811372 player, AudioItem audioItem) {
        this.player = player;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.player.removeDialog(3);
        Audioplayer_1616995641_aa83811372.clearPendingInfoRequest(this.player);
        this.player.infoTitle = this.audioItem.title;
        // A null result still shows the dialog. Artist, album and year are blanked so that values
        // from an earlier track do not show.
        if (trackInfo != null) {
            this.player.infoArtist = trackInfo.artist;
            this.player.infoAlbum = trackInfo.album;
            this.player.infoYear = trackInfo.year;
        } else {
            this.player.infoArtist = "";
            this.player.infoAlbum = "";
            this.player.infoYear = "";
        }
        this.player.infoComment = "";
        this.player.infoDescription = this.audioItem.description;
        Audioplayer_1616995641_aa83811372.updateInfoFields(this.player);
        // The ready flag is set after the fields are filled and before the dialog is prepared and
        // shown.
        this.player.trackInfoReady = true;
        Audioplayer_1616995641_aa83811372.prepareInfoDialog(this.player);
        this.player.showDialog(2);
    }
}
