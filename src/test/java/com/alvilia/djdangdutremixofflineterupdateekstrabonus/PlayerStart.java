package com.alvilia.djdangdutremixofflineterupdateekstrabonus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The app's start: each launcher entry is started as Android starts it, the services it starts
 * are run, and what its screen shows is printed. Started a second time, in a new process, a
 * player loads the playlist it saved the first time.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerStart {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Starts the activity of a launcher entry and runs until its list shows its tracks.
     */
    static AudioPlayerActivity launch(Host host, Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<AudioPlayerActivity> type = (Class<AudioPlayerActivity>) Class.forName(intent.getComponent().getClassName());
        AudioPlayerActivity player = Robolectric.buildActivity(type, intent).setup().get();
        // setup() only starts the services; the list fills after they run and answer.
        host.runUntil(() -> list(player).getCount() > 0);
        return player;
    }

    static ListView list(AudioPlayerActivity player) {
        // Relies on the activity's content view holding the ListView as its first child.
        return (ListView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void startEachPlayer() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(main, 0);
        // Exactly two launcher entries are expected; adding one fails this line.
        assertEquals(2, entries.size());
        for (ResolveInfo entry : entries) {
            Intent intent = new Intent(main).setClassName(app, entry.activityInfo.name);
            // A fresh host per entry drops the receivers the previous entry's services registered.
            Host host = new Host();
            AudioPlayerActivity player = launch(host, intent);
            System.out.println("== " + player.getTitle());
            for (int i = 0; i < list(player).getCount(); i++) {
                System.out.println(list(player).getItemAtPosition(i));
            }
            host.runAll();
            assertTrue(app.getFileStreamPath(player.getPlaylistFileName()).exists());

            // Clears the playlist in memory so the second launch has to read the saved file.
            player.setCurrentPlaylist(null);
            Host second = new Host();
            // Registered after new Host(), whose constructor would otherwise drop this receiver.
            List<Intent> loaded = Host.listen(player.getManagerPrefix() + "broadcast.PLAYLIST_LOADED");
            AudioPlayerActivity again = launch(second, intent);
            // Exactly one load broadcast: the second launch loads its playlist once.
            assertEquals(1, loaded.size());
            assertEquals(list(player).getCount(), list(again).getCount());
        }
    }
}
