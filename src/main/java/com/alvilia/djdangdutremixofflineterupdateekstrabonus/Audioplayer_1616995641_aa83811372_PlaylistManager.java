/*
 * Runs playlist work on the IntentService worker thread: a LOAD request reads a playlist file
 * through Playlist.PlaylistLoader, an EXPAND request builds a larger playlist from the current one
 * plus track arrays held in resources, and a SAVE request writes a playlist to a file. Each step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so other
 * components can poll it through readStatus and the is...() helpers. Results go out as local
 * broadcasts. The static currentPlaylist carries a loaded or expanded playlist from one request to
 * the next, so EXPAND and SAVE need an earlier LOAD or setCurrentPlaylist call. CANCEL is acted on
 * in onStartCommand on the main thread, because queued intents only reach onHandleIntent one at a
 * time.
 */
package com.alvilia.djdangdutremixofflineterupdateekstrabonus;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1616995641_aa83811372_PlaylistManager extends IntentService {

    /**
     * SharedPreferences file shared by saveStatus and readStatus, and handed to other code through
     * getPreferenceName.
     */
    private static final String PREFS_NAME = "com.alvilia.djdangdutremixofflineterupdateekstrabonus.Audioplayer_1616995641_aa83811372.PlaylistManager";
    // Preference key under which the current status is stored
    private static final String STATUS = "STATUS";
    /**
     * Age limit a LOAD intent falls back to when it has no MAX_AGE_MILLISECS extra: 24 h × 3600 s
     * × 1000 ms = 86,400,000 ms.
     */
    private static final long MILLISEC_IN_DAY = 86400000L;

    /**
     * Request actions that onHandleIntent switches on; CANCEL is also checked earlier in
     * onStartCommand.
     */
    private static final String LOAD = "com.alvilia.djdangdutremixofflineterupdateekstrabonus.Audioplayer_1616995641_aa83811372.PlaylistManager.action.LOAD";
    private static final String EXPAND = "com.alvilia.djdangdutremixofflineterupdateekstrabonus.Audioplayer_1616995641_aa83811372.PlaylistManager.action.EXPAND";
    private static final String SAVE = "com.alvilia.djdangdutremixofflineterupdateekstrabonus.Audioplayer_1616995641_aa83811372.PlaylistManager.action.SAVE";
    private static final String CANCEL = "com.alvilia.djdangdutremixofflineterupdateekstrabonus.Audioplayer_1616995641_aa83811372.PlaylistManager.action.CANCEL";

    /**
     * Result actions, sent through LocalBroadcastManager, so only receivers registered in this
     * app's process get them.
     */
    private static final String PLAYLIST_LOADED = "com.alvilia.djdangdutremixofflineterupdateekstrabonus.Audioplayer_1616995641_aa83811372.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.alvilia.djdangdutremixofflineterupdateekstrabonus.Audioplayer_1616995641_aa83811372.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = "com.alvilia.djdangdutremixofflineterupdateekstrabonus.Audioplayer_1616995641_aa83811372.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = "com.alvilia.djdangdutremixofflineterupdateekstrabonus.Audioplayer_1616995641_aa83811372.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR = "com.alvilia.djdangdutremixofflineterupdateekstrabonus.Audioplayer_1616995641_aa83811372.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys; FILENAME and PLAYLIST_ID appear both in request intents and in result
     * broadcasts.
     */
    private static final String FILENAME = "com.alvilia.djdangdutremixofflineterupdateekstrabonus.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_MILLISECS = "com.alvilia.djdangdutremixofflineterupdateekstrabonus.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.alvilia.djdangdutremixofflineterupdateekstrabonus.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID = "com.alvilia.djdangdutremixofflineterupdateekstrabonus.PlaylistManager.extra.PLAYLIST_ID";
    private static final String FILES_RES_ID = "com.alvilia.djdangdutremixofflineterupdateekstrabonus.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = "com.alvilia.djdangdutremixofflineterupdateekstrabonus.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = "com.alvilia.djdangdutremixofflineterupdateekstrabonus.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = "com.alvilia.djdangdutremixofflineterupdateekstrabonus.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING = "com.alvilia.djdangdutremixofflineterupdateekstrabonus.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Set in onCreate; every broadcast method depends on it being set before any intent is
     * handled.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, so volatile
     * makes the write visible. Nothing resets it, so once set it stays set for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced for each load or save; kept in a field so onStartCommand and onDestroy can mark the
     * running job cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so it outlives a single service instance; written by a successful LOAD or EXPAND and
     * by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1616995641_aa83811372_PlaylistManager() {
        super("Audioplayer_1616995641_aa83811372_PlaylistManager");
    }

    /**
     * Builds a LOAD request with a max age of 0, which loadPlaylist treats as "accept a file of
     * any age".
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD, null, context, Audioplayer_1616995641_aa83811372_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the loader finishes without being cancelled or failing and the
     * file is fresh enough; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING,
     * or leaves it at LOADING when the loader reports cancellation or failure without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not add to
                // the file's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long lastModified = playlistLoader.timestamp;
                    // Example: a timestamp 3,600,000 ms before now with the one-day default gives
                    // an age of one hour, which is fresh; a timestamp after now gives a negative
                    // age, which counts as stale unless the limit is 0 or less.
                    long fileAge = now - lastModified;

                    // A limit of 0 or less skips the age test entirely.
                    if (maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis)) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, so receivers can tell it apart from a read
                // error through EXTRA_STATUS.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Keeps the in-memory and persisted status in step; broadcastError reads the field, so callers
     * set the status first.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    /**
     * commit() writes synchronously on the calling worker thread, so readStatus in another
     * component sees the new value as soon as this returns.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored. The stored text goes through valueOf, which
     * throws IllegalArgumentException if it names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        String status = PlaylistStatus.UNKNOWN.name();
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                status = prefs.getString(STATUS, status);
                return PlaylistStatus.valueOf(status);
            }
        }

        return PlaylistStatus.UNKNOWN;
    }

    public static String getPreferenceName() {
        return PREFS_NAME;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted value, so they report the last status written, even after
     * the service has stopped, until another request changes it.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once per service instance, before any intent reaches onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save is left to finish; only a pending or running load is marked cancelled by setting
        // its state directly.
        if (status != PlaylistStatus.SAVING) {
            // playlistLoader: Cancel unless we're in the middle of saving
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        // playlistExpander: Cancel if it hasn't already been completed.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (CANCEL.equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // stopSelf() without a start id asks the service to stop even if other intents are
                // still queued.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (LOAD.equals(action)) {
                // LOADING is stored before validation, so pollers see the request as busy at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME);
                // createLoadIntent always sets 0 here, so the one-day default only applies to
                // intents built elsewhere.
                final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, MILLISEC_IN_DAY);

                // A null or empty name ends with ERROR_LOADING; the error broadcast then has no
                // FILENAME extra when the name was null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Any of three cancellation signals discards the result, even a playlist
                // loadPlaylist already returned.
                if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on success, so a failed load leaves
                            // the previous playlist for EXPAND and SAVE.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(FILENAME, filename);
                            broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Carries the status name, for example STALE or NOT_FOUND, so receivers
                        // can tell why nothing was loaded.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    }
                } else {
                    // Cancellation overwrites whatever status loadPlaylist stored.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if (EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy keeps the playlist fixed while the expander is built, even if
                // setCurrentPlaylist runs on another thread.
                final Playlist currentPlaylistInternal = currentPlaylist;
                Playlist playlist = null;
                String playlistId = null;

                if (currentPlaylistInternal != null) {
                    playlistId = currentPlaylistInternal.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // Missing resource ids read as 0.
                final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                final String expandedPlaylistFilename = intent.getStringExtra(FILENAME);
                // Saving needs the extra set to true and a filename other than the empty string; a
                // null filename passes this test and savePlaylist then stores ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(expandedPlaylistFilename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (currentPlaylistInternal != null) {
                    Resources resources = getResources();

                    if (resources != null) {
                        // The expander starts from the current playlist's id and title and copies
                        // its description, author, image and category before the four arrays are
                        // added.
                        playlistExpander = new Playlist.PlaylistExpander(currentPlaylistInternal.id, currentPlaylistInternal.title);

                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.description = currentPlaylistInternal.description;
                            playlistExpander.author = currentPlaylistInternal.author;
                            playlistExpander.image = currentPlaylistInternal.image;
                            playlistExpander.category = currentPlaylistInternal.category;
                            playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Catches a CANCEL that arrived while the tracks were being added.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService, the broadcast and currentPlaylist all get the expanded result.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Saving runs within this same worker call, so the status moves from EXPANDED
                    // to SAVING and then SAVED or ERROR_SAVING after PLAYLIST_EXPANDED is sent.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, expandedPlaylistFilename);
                    }

                    return;
                } else {
                    // Reached when no playlist was built, for example when getResources() returned
                    // null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else if (SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; savePlaylist checks it for null.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,  intent.getStringExtra(FILENAME));
            } else if (CANCEL.equals(action)) {
                // onStartCommand() takes care of this
                return;
            }
        }
    }

    /**
     * Checks its inputs, then saves through a PlaylistLoader that wraps the playlist. Storing it
     * in playlistLoader while the status is SAVING keeps onDestroy from cancelling it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);

        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
    }

    /**
     * Tells receivers which file was written.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the status field, so callers set the failure status before calling; FILENAME and
     * PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(String filename, String playListId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(FILENAME, filename);
        }

        if (playListId != null) {
            intent.putExtra(PLAYLIST_ID, playListId);
        }

        broadcastManager.sendBroadcast(intent);
    }
}
