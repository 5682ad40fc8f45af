package com.alvilia.djdangdutremixofflineterupdateekstrabonus;

/**
 * Shows the info dialog with only the title and description, clearing every other field.
 */
final class Audioplayer_1616995641_aa83811372$18 implements Runnable {
    final Audioplayer_1616995641_aa83811372 player;
    final AudioItem audioItem;

    Audioplayer_1616995641_aa83811372$18(Audioplayer_1616995641_aa83811372 player, AudioItem audioItem) {
        this.player = player;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Audioplayer_1616995641_aa83811372.clearPendingInfoRequest(this.player);
        // Here the dialog is prepared before the fields are set, which is the reverse of the order
        // in $17.
        Audioplayer_1616995641_aa83811372.prepareInfoDialog(this.player);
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
