/*
 * Runs the track info checks once for each of the two player activity classes. setUp saves a
 * four-track playlist under a name built from the player class's simple name, creates two of the
 * local files, registers tags for one and a read failure for another with Robolectric's metadata
 * retriever, then launches the player, which waits until its list shows rows. Each test taps a row
 * and then drives the main looper and any started services through a fresh Host until an info
 * dialog or an error toast appears.
 */
package com.alvilia.djdangdutremixofflineterupdateekstrabonus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * The track info dialog of both players.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Class<? extends AudioPlayerActivity> type;
    /**
     * Created in setUp; its tags are registered against this path.
     */
    private final File tagged = new File(app.getFilesDir(), "tagged.mp3");
    /**
     * Created in setUp as well, but reading its tags is made to fail.
     */
    private final File unreadable = new File(app.getFilesDir(), "unreadable.mp3");
    private AudioPlayerActivity player;

    /**
     * The name pattern puts the player class into each test's name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> players() {
        return Arrays.asList(new Object[]{Audioplayer_1616995641_395ab54ee6.class}, new Object[]{Audioplayer_1616995641_aa83811372.class});
    }

    public PlayerTest(Class<? extends AudioPlayerActivity> type) {
        this.type = type;
    }

    @Before
    public void setUp() throws Exception {
        // Row order matters: the tests tap 0 for the tagged file, 1 for the stream, 2 for the file
        // that is never created and 3 for the unreadable one.
        Playlist playlist = new Playlist("tracks", "Tracks");
        playlist.tracks.add(new AudioItem(tagged.getPath(), "Tagged", "A tagged file", "audio/mpeg"));
        playlist.tracks.add(new AudioItem("https://localhost/stream.mp3", "Stream", "A stream", "audio/mpeg"));
        playlist.tracks.add(new AudioItem(new File(app.getFilesDir(), "missing.mp3").getPath(), "Missing", "", "audio/mpeg"));
        playlist.tracks.add(new AudioItem(unreadable.getPath(), "Unreadable", "", "audio/mpeg"));
        new Playlist.PlaylistLoader(playlist).save(app, type.getSimpleName() + ".playlist");
        // createNewFile returns false for a file that already exists, so this also fails if either
        // file is left from before.
        assertTrue(tagged.createNewFile() && unreadable.createNewFile());
        ShadowMediaMetadataRetriever.addMetadata(tagged.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(tagged.getPath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(tagged.getPath(), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // Registered by data source rather than by key, so reading this path fails with the
        // message the unreadable-file check looks for.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable.getPath()), new IllegalArgumentException("no tags"));
        player = PlayerStart.launch(new Host(), new Intent(app, type));
    }

    private void tap(int position) {
        ListView list = PlayerStart.list(player);
        // No row view is passed; position and id are both the row index.
        list.performItemClick(null, position, position);
    }

    /**
     * A ProgressDialog is itself an AlertDialog, so the title must be matched to tell the info
     * dialog from the progress dialog shown first.
     */
    private AlertDialog awaitInfoDialog(String title) {
        new Host().runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The two player classes keep their last error in fields of different names; the parameters
     * only ever supply these two classes.
     */
    private String errorKept() {
        return player instanceof Audioplayer_1616995641_395ab54ee6
                ? ((Audioplayer_1616995641_395ab54ee6) player).lastErrorMessage
                : ((Audioplayer_1616995641_aa83811372) player).trackDataError;
    }

    @Test
    public void aTaggedFileShowsItsTags() {
        tap(0);
        // The progress dialog is up right after the tap, before the info arrives.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        String message = shadowOf(awaitInfoDialog("Tagged")).getMessage().toString();
        // Artist, album and year come from the registered tags, the fourth field is empty and the
        // last is the track's description.
        assertEquals(app.getString(R.string.track_info, "The Artist", "The Album", "1999", "", "A tagged file"), message);
    }

    @Test
    public void aStreamShowsTitleAndDescriptionOnly() {
        tap(1);
        String message = shadowOf(awaitInfoDialog("Stream")).getMessage().toString();
        // A URL has no registered tags, so only the description is filled in.
        assertEquals(app.getString(R.string.track_info, "", "", "", "", "A stream"), message);
    }

    @Test
    public void aMissingOrUnreadableFileIsReported() {
        for (int position : new int[]{2, 3}) {
            // Without this, the toast of the first pass would end the wait of the second at once.
            ShadowToast.reset();
            tap(position);
            new Host().runUntil(() -> app.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
            assertNotNull(errorKept());
            // The missing file's error names the file; the unreadable one carries the registered
            // exception's message.
            assertTrue(errorKept().contains(position == 2 ? "missing.mp3" : "no tags"));
            // The failed request is no longer held as pending.
            assertEquals(null, player.pendingInfoRequest);
        }
    }
}
