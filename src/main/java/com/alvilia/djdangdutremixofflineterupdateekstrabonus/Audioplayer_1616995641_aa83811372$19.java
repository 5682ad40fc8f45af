package com.alvilia.djdangdutremixofflineterupdateekstrabonus;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class Audioplayer_1616995641_aa83811372$19 implements Runnable {
    final Audioplayer_1616995641_aa83811372 player;

    Audioplayer_1616995641_aa83811372$19(Audioplayer_1616995641_aa83811372 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
    }
}
