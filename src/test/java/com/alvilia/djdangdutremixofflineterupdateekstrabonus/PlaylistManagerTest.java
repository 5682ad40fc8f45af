/*
 * Runs the same job tests against each of the three playlist manager services. The constructor
 * binds the chosen class's static helpers and its action and broadcast prefix to the functional
 * fields, so every test reads the same whichever class is under test. A request is an intent that
 * Host delivers to the service, and its result is seen through the local broadcasts collected by
 * the listener registered in the constructor. The outcome is checked both from a broadcast's
 * STATUS extra and from the status the manager stores, read back through readStatus.
 */
package com.alvilia.djdangdutremixofflineterupdateekstrabonus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * The jobs of the three PlaylistManager services, run over each.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys are the same for all three managers, while action and broadcast names take each
     * manager's own prefix.
     */
    private static final String EXTRA = "com.alvilia.djdangdutremixofflineterupdateekstrabonus.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Field initializers run before the constructor body, so this Host clears the broadcast
     * manager before the listener below registers on it.
     */
    private final Host host = new Host();
    private final Class<? extends Service> manager;
    private final String prefix;
    private final Supplier<Playlist> current;
    private final Consumer<Playlist> setCurrent;
    private final Intent loadIntent;
    private final Function<Application, PlaylistStatus> statusReader;
    private final List<Predicate<Application>> isExpandingLoadingSaving;
    private final List<Intent> received;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Each id selects a case in the constructor; any other id falls through to the default
        // case.
        return Arrays.asList(new Object[]{"395ab54ee6"}, new Object[]{"aa83811372"}, new Object[]{"ee17fe55d8"});
    }

    public PlaylistManagerTest(String id) {
        switch (id) {
            case "395ab54ee6":
                manager = Audioplayer_1616995641_395ab54ee6_PlaylistManager.class;
                // The prefix must end in one separator character, since the helpers test drops the
                // last character to get the preferences name.
                prefix = Audioplayer_1616995641_395ab54ee6_PlaylistManager.getPrefsPrefix();
                current = Audioplayer_1616995641_395ab54ee6_PlaylistManager::getCurrentPlaylist;
                statusReader = Audioplayer_1616995641_395ab54ee6_PlaylistManager::readStatus;
                setCurrent = Audioplayer_1616995641_395ab54ee6_PlaylistManager::setCurrentPlaylist;
                // Targets the same file name that action() puts in its FILENAME extra.
                loadIntent = Audioplayer_1616995641_395ab54ee6_PlaylistManager.createLoadIntent(app, "list.playlist");
                // Order matters: the helpers test reads index 0 as expanding only, 1 as loading or
                // expanding and 2 as saving or expanding.
                isExpandingLoadingSaving = Arrays.asList(Audioplayer_1616995641_395ab54ee6_PlaylistManager::isExpanding,
                        Audioplayer_1616995641_395ab54ee6_PlaylistManager::isLoadingOrExpanding,
                        Audioplayer_1616995641_395ab54ee6_PlaylistManager::isSavingOrExpanding);
                break;
            case "aa83811372":
                manager = Audioplayer_1616995641_aa83811372_PlaylistManager.class;
                // This class gives the bare preference name, so the separator is appended to match
                // the other two.
                prefix = Audioplayer_1616995641_aa83811372_PlaylistManager.getPreferenceName() + ".";
                current = Audioplayer_1616995641_aa83811372_PlaylistManager::getCurrentPlaylist;
                statusReader = Audioplayer_1616995641_aa83811372_PlaylistManager::readStatus;
                setCurrent = Audioplayer_1616995641_aa83811372_PlaylistManager::setCurrentPlaylist;
                loadIntent = Audioplayer_1616995641_aa83811372_PlaylistManager.createLoadIntent(app, "list.playlist");
                isExpandingLoadingSaving = Arrays.asList(Audioplayer_1616995641_aa83811372_PlaylistManager::isExpanding,
                        Audioplayer_1616995641_aa83811372_PlaylistManager::isLoadingOrExpanding,
                        Audioplayer_1616995641_aa83811372_PlaylistManager::isSavingOrExpanding);
                break;
            default:
                manager = Audioplayer_1616995633_ee17fe55d8_PlaylistManager.class;
                prefix = Audioplayer_1616995633_ee17fe55d8_PlaylistManager.getPrefix();
                current = Audioplayer_1616995633_ee17fe55d8_PlaylistManager::getCurrentPlaylist;
                statusReader = Audioplayer_1616995633_ee17fe55d8_PlaylistManager::readStatus;
                setCurrent = Audioplayer_1616995633_ee17fe55d8_PlaylistManager::setCurrentPlaylist;
                loadIntent = Audioplayer_1616995633_ee17fe55d8_PlaylistManager.loadIntent(app, "list.playlist");
                isExpandingLoadingSaving = Arrays.asList(Audioplayer_1616995633_ee17fe55d8_PlaylistManager::isExpanding,
                        Audioplayer_1616995633_ee17fe55d8_PlaylistManager::isLoadingOrExpanding,
                        Audioplayer_1616995633_ee17fe55d8_PlaylistManager::isSavingOrExpanding);
        }
        // One listener for all five outcomes; received is shared by every request in the test.
        received = Host.listen(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
    }

    private Intent action(String name) {
        // An explicit intent to the manager class, so Host can find the service by component name.
        return new Intent(prefix + "action." + name, null, app, manager).putExtra(EXTRA + "FILENAME", "list.playlist");
    }

    private long count(String broadcast) {
        return received.stream().filter(i -> i.getAction().equals(prefix + "broadcast." + broadcast)).count();
    }

    /**
     * Starts the request and returns the next broadcast of the given name.
     */
    private Intent request(Intent intent, String broadcast) {
        // Taking the count first keeps a broadcast from an earlier request from ending the wait.
        long before = count(broadcast);
        host.start(intent);
        host.runUntil(() -> count(broadcast) > before);
        // Returns the latest match; runUntil has already ensured there is at least one.
        return received.stream().filter(i -> i.getAction().equals(prefix + "broadcast." + broadcast))
                .reduce((a, b) -> b).get();
    }

    private String status(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    /**
     * Carries a description, an image and one track so the tests can see that metadata survives
     * saving, loading and expanding.
     */
    private static Playlist playlist() {
        Playlist playlist = new Playlist("list", "List");
        playlist.description = "Described";
        playlist.image = "cover.png";
        playlist.tracks.add(new AudioItem("/music/one.mp3", "One", "First", "audio/mpeg"));
        return playlist;
    }

    /**
     * Replaces the playlist file with raw content to make a load fail.
     */
    private void write(byte[] content) throws Exception {
        try (FileOutputStream out = app.openFileOutput("list.playlist", Context.MODE_PRIVATE)) {
            out.write(content);
        }
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        setCurrent.accept(playlist());
        request(action("SAVE"), "PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, readStatus());
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "list.playlist");
        assertEquals("One", loader.getPlaylist(app).tracks.get(0).title);

        // With no current playlist there is nothing to save, so the reply is an ERROR broadcast
        // rather than PLAYLIST_SAVED.
        setCurrent.accept(null);
        assertEquals("ERROR_SAVING", status(request(action("SAVE"), "ERROR")));
    }

    @Test
    public void loadReportsFreshStaleMissingAndUnreadableFiles() throws Exception {
        new Playlist.PlaylistLoader(playlist()).save(app, "list.playlist");
        // Clearing the current playlist means the checked values can only have come from the file.
        setCurrent.accept(null);
        request(loadIntent, "PLAYLIST_LOADED");
        assertEquals(PlaylistStatus.FRESH, readStatus());
        assertEquals("Described", current.get().description);
        assertEquals("First", current.get().tracks.get(0).description);

        // Waiting 5 ms makes the file at least 5 ms old, past the 1 ms maximum age, so it is
        // reported as STALE rather than loaded.
        Thread.sleep(5);
        assertEquals("STALE", status(request(action("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L), "PLAYLIST_NOT_LOADED")));
        // Text that can be read but holds no playlist is reported the same way as unreadable
        // bytes.
        write("{}".getBytes());
        assertEquals("ERROR_LOADING", status(request(loadIntent, "PLAYLIST_NOT_LOADED")));
        write(new byte[]{(byte) 0xff, (byte) 0xfe});
        assertEquals("ERROR_LOADING", status(request(loadIntent, "PLAYLIST_NOT_LOADED")));
        app.deleteFile("list.playlist");
        assertEquals("NOT_FOUND", status(request(loadIntent, "PLAYLIST_NOT_LOADED")));
    }

    @Test
    public void expandBuildsTracksFromArraysKeepingTheMetadata() {
        setCurrent.accept(playlist());
        // The extras name four string array resources; with SAVE_AFTER_EXPANDING the job ends in
        // PLAYLIST_SAVED, and one PLAYLIST_EXPANDED must have come before it.
        request(action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.player_395ab54ee6_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.player_395ab54ee6_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.player_395ab54ee6_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.player_395ab54ee6_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true), "PLAYLIST_SAVED");
        assertEquals(1, count("PLAYLIST_EXPANDED"));
        assertEquals(PlaylistStatus.SAVED, readStatus());
        Playlist expanded = current.get();
        assertEquals(3, expanded.tracks.size());
        // The third track takes the third entry of the titles array, while the id, description and
        // image below stay those of the playlist that was expanded.
        assertEquals(app.getResources().getStringArray(R.array.player_395ab54ee6_titles)[2], expanded.tracks.get(2).title);
        assertEquals("list", expanded.id);
        assertEquals("Described", expanded.description);
        assertEquals("cover.png", expanded.image);
        // Expanding also hands the result to AudioService.
        assertEquals(expanded, AudioService.playlist);

        setCurrent.accept(null);
        // With no current playlist the expand fails before any array is read, so no resource
        // extras are given.
        assertEquals("ERROR_EXPANDING", status(request(action("EXPAND"), "ERROR")));
    }

    @Test
    public void aCancelledInstanceCancelsLaterLoadsAndExpands() throws Exception {
        new Playlist.PlaylistLoader(playlist()).save(app, "list.playlist");
        setCurrent.accept(playlist());
        // Host.start runs the command at once and CANCEL sends no broadcast to wait for, so the
        // cancel is in place before the load is started.
        host.start(action("CANCEL"));
        assertEquals("CANCELLED_LOADING", status(request(loadIntent, "ERROR")));
        assertEquals("CANCELLED_EXPANDING", status(request(action("EXPAND"), "ERROR")));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus());
        // The file was valid, yet no load succeeded after the cancel.
        assertEquals(0, count("PLAYLIST_LOADED"));
    }

    private PlaylistStatus readStatus() {
        return statusReader.apply(app);
    }

    @Test
    public void helpersReportTheStoredStatusToOtherComponents() {
        // Nothing has been stored yet at the start of a test, which reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, readStatus());
        // For example, a prefix of "name." gives the preferences file "name".
        String prefs = prefix.substring(0, prefix.length() - 1);
        // Stores the status by its enum name; commit writes it before the next read.
        app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDING").commit();
        assertEquals(PlaylistStatus.EXPANDING, readStatus());
        for (Predicate<Application> helper : isExpandingLoadingSaving) {
            assertTrue(helper.test(app));
        }
        app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", "LOADING").commit();
        // While loading, only the loading-or-expanding helper is true.
        assertFalse(isExpandingLoadingSaving.get(0).test(app));
        assertTrue(isExpandingLoadingSaving.get(1).test(app));
        assertFalse(isExpandingLoadingSaving.get(2).test(app));
    }
}
