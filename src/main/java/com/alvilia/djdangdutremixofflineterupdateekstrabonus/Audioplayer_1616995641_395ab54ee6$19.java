package com.alvilia.djdangdutremixofflineterupdateekstrabonus;

import android.widget.Toast;

/**
 * Closes progress dialog 3 and reports that track info could not be fetched.
 */
final class Audioplayer_1616995641_395ab54ee6$19 implements Runnable {
    final Audioplayer_1616995641_395ab54ee6 activity;

    Audioplayer_1616995641_395ab54ee6$19(Audioplayer_1616995641_395ab54ee6 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
