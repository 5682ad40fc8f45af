/*
 * Runs playlist jobs (load from a file, expand from resource arrays, save to a file, cancel) one
 * at a time on a background worker thread. Each job records its progress in the `status` field and
 * persists it to private shared preferences. Other components can therefore query the state
 * through the static helpers without binding. Results go out as in-process broadcasts whose action
 * names start with `getPrefsPrefix()`. A successful load or expand also becomes the static current
 * playlist, which a later save writes out. Cancellation is handled on the main thread in
 * `onStartCommand`, which sets flags that the worker thread checks after its blocking calls.
 */
package com.alvilia.djdangdutremixofflineterupdateekstrabonus;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * `onHandleIntent` runs on the `IntentService` worker thread, while `onStartCommand` and
 * `onDestroy` run on the main thread, so the fields shared between them are `volatile`.
 */
public class Audioplayer_1616995641_395ab54ee6_PlaylistManager extends IntentService {


    // Intent actions
    private final static String ACTION_LOAD =
            "com.alvilia.djdangdutremixofflineterupdateekstrabonus.Audioplayer_1616995641_395ab54ee6.PlaylistManager.action.LOAD";
    private final static String ACTION_SAVE =
            "com.alvilia.djdangdutremixofflineterupdateekstrabonus.Audioplayer_1616995641_395ab54ee6.PlaylistManager.action.SAVE";
    private final static String ACTION_EXPAND =
            "com.alvilia.djdangdutremixofflineterupdateekstrabonus.Audioplayer_1616995641_395ab54ee6.PlaylistManager.action.EXPAND";
    /**
     * Only `onStartCommand` acts on this action; by the time `onHandleIntent` sees it, the cancel
     * flags are already set.
     */
    private final static String ACTION_CANCEL =
            "com.alvilia.djdangdutremixofflineterupdateekstrabonus.Audioplayer_1616995641_395ab54ee6.PlaylistManager.action.CANCEL";

    // Intent parameters
    private final static String EXTRA_FILENAME =
            "com.alvilia.djdangdutremixofflineterupdateekstrabonus.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_FILES_RES_ID =
            "com.alvilia.djdangdutremixofflineterupdateekstrabonus.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID =
            "com.alvilia.djdangdutremixofflineterupdateekstrabonus.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID =
            "com.alvilia.djdangdutremixofflineterupdateekstrabonus.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID =
            "com.alvilia.djdangdutremixofflineterupdateekstrabonus.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING =
            "com.alvilia.djdangdutremixofflineterupdateekstrabonus.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * A value of zero or less turns off the freshness check. When the extra is absent,
     * `DEFAULT_MAX_AGE_MILLISECS` applies.
     */
    private final static String EXTRA_MAX_AGE_MILLISECS =
            "com.alvilia.djdangdutremixofflineterupdateekstrabonus.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Carries the `PlaylistStatus` name in error and not-loaded broadcasts, so receivers learn why
     * a job ended.
     */
    private final static String EXTRA_STATUS =
            "com.alvilia.djdangdutremixofflineterupdateekstrabonus.PlaylistManager.extra.STATUS";
    private final static String EXTRA_PLAYLIST_ID =
            "com.alvilia.djdangdutremixofflineterupdateekstrabonus.PlaylistManager.extra.PLAYLIST_ID";

    // Shared preferences file name
    private static final String PREFS_NAME =
            "com.alvilia.djdangdutremixofflineterupdateekstrabonus.Audioplayer_1616995641_395ab54ee6.PlaylistManager";

    // Stored preference keys
    private static final String PREF_KEY_STATUS = "STATUS";

    // Default values
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L; // 1 day

    // Current playlist held in memory
    private static Playlist currentPlaylist = null;

    // Local broadcaster.
    private android.support.v4.content.LocalBroadcastManager broadcaster = null;

    /**
     * In-memory copy of the last status; `updateStatus` keeps it in step with the persisted value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never reset in this class, so every later load or expand
     * handled by the same service instance reports as cancelled.
     */
    private volatile boolean cancelled;

    // Loader and expander instances.
    private volatile Playlist.PlaylistLoader loader = null;
    /**
     * Kept in a field so that a cancel on the main thread can reach an expansion in progress. It
     * also stays set after the expansion ends, and a later load checks it.
     */
    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * `IntentService` uses this name for its worker thread.
     */
    public Audioplayer_1616995641_395ab54ee6_PlaylistManager() {
        super("Audioplayer_1616995641_395ab54ee6_PlaylistManager");
    }


    // Factory method to create load intent.
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit component intent, so only this service receives it.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1616995641_395ab54ee6_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 means any stored playlist counts as fresh, whatever its timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist only when it is fresh. Otherwise it returns null, and the status
     * shows why: STALE, NOT_FOUND or ERROR_LOADING. If the loader was cancelled, the status stays
     * LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        // If within max age, load and return the playlist
        // if not, then update status to STALE

        Playlist playlist = null;

        // Create a loader instance.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {
                // Load now!
                long now = System.currentTimeMillis();
                // `FileNotFoundException` is a subclass of `IOException`, so the catch clauses
                // must keep their order: the narrower one comes first or NOT_FOUND would never be
                // set.
                loader.load(this, filename);
                // A load that fails without throwing also returns null and leaves the status
                // unchanged.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // The age is measured from the time taken before `load` ran. Example: a
                    // timestamp saved 2 hours ago gives 7,200,000 ms, which is within the one-day
                    // default of 86,400,000 ms, so the result is FRESH.
                    final long age = now - loader.timestamp;
                    // A timestamp in the future gives a negative age and counts as STALE unless
                    // the age check is turned off.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // `AudioService` gets the playlist before any broadcast is sent; the
                        // broadcast itself happens later in `onHandleIntent`.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    // Read the stored status from shared preferences.
    static PlaylistStatus readStatus(ContextWrapper context) {
        // If the key was never written, the result is UNKNOWN.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            final String statusName = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            // `valueOf` throws `IllegalArgumentException` if the stored name is not a constant of
            // `PlaylistStatus`.
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Every broadcast action is this prefix plus a suffix such as "broadcast.ERROR", so receivers
     * must register for exactly those strings.
     */
    public static String getPrefsPrefix() {
        return "com.alvilia.djdangdutremixofflineterupdateekstrabonus.Audioplayer_1616995641_395ab54ee6.PlaylistManager.";
    }

    /**
     * Static, so the value is shared by every service instance and caller in the process, and it
     * is lost when the process ends.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename is still passed to `broadcastError`, which omits the extra when
        // it is null.
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Setting SAVING again here also makes `onDestroy` leave this save running instead of
        // cancelling the loader.
        updateStatus(PlaylistStatus.SAVING);
        // The save goes through the `loader` field, so `onDestroy` and a cancel intent see this
        // instance rather than an earlier loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                // Save now!
                loader.save(this, filename);
                // SAVED is reached only when `save` returns without an `IOException`.
                updateStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    // Update status.
    private void updateStatus(PlaylistStatus aStatus) {
        status = aStatus;
        // The field and the preference are updated together, so broadcasts and the static readers
        // agree.
        writeStatus(PREF_KEY_STATUS, status);
    }

    // Broadcast locally that a playlist has been saved.
    private void broadcastSaved(String filename) {
        Intent intentPlaylistSaved = new Intent();
        intentPlaylistSaved
                .setAction(getPrefsPrefix() + "broadcast.PLAYLIST_SAVED");
        intentPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
        intentPlaylistSaved.putExtra(EXTRA_FILENAME, filename);
        // `broadcaster` is assigned in `onCreate`, which `IntentService` calls before any intent
        // is handled. `LocalBroadcastManager` delivers only to receivers in this process.
        broadcaster.sendBroadcast(intentPlaylistSaved);
    }

    // Write a status value to Shared Preferences.
    private void writeStatus(String keyStatus, PlaylistStatus aStatus) {
        final SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(keyStatus, aStatus.name());
                // `commit` writes synchronously, so `readStatus` from another thread sees the new
                // status once `updateStatus` returns.
                editor.commit();
            }
        }
    }

    // Broadcast locally that an error occurred.
    private void broadcastError(String filename, String playlistId) {
        Intent intentError = new Intent();
        intentError
                .setAction(getPrefsPrefix() + "broadcast.ERROR");
        intentError.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the field, so callers must call `updateStatus` before `broadcastError` for the
        // broadcast to carry the right status.
        intentError.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intentError.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intentError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intentError);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so any component with a context can ask without a
     * reference to the service. EXPANDING counts as busy for both the loading check and the saving
     * check.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

  @Override
  public void onCreate() {
        super.onCreate();
        // Get the local broadcaster.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

    @Override
    public void onDestroy() {
        // Skips the cancel during SAVING so that a save is not cut short. A loading loader is
        // stopped by setting its state directly.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

	    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // Set before the filename is checked, so a missing filename moves from LOADING to
                // ERROR_LOADING.
                updateStatus(PlaylistStatus.LOADING);

                Playlist playlist = null;

                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);

                // `createLoadIntent` always puts 0 here, so the one-day default applies only to
                // intents built some other way.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty filename stops the job before any loader is created.
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Load the playlist, updating status appropriately.
                playlist = loadPlaylist(filename, maxAgeMillis);

                // If cancelled, report the cancellation instead of the result.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    // The expander check can trip because of an expansion cancelled earlier in
                    // this instance, since the field keeps its last value.
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null playlist covers the STALE, NOT_FOUND, ERROR_LOADING and failed-load
                // cases; `broadcastNotLoaded` passes on whichever status remains.
                if (playlist != null) {
                    // Broadcast that a playlist has been loaded.
                    broadcastLoaded(playlist, filename);
                } else {
                    // Broadcast that no playlist has been loaded.
                    broadcastNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                // Expansion builds on `currentPlaylist`, so a load or an earlier expand must have
                // set it first.
                updateStatus(PlaylistStatus.EXPANDING);

                // The current playlist at the point when expansion begins.
                final Playlist initialPlaylist = currentPlaylist;

                String initialPlaylistId = null;

                if (initialPlaylist != null) {
                    initialPlaylistId = initialPlaylist.id;
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist playlist = null;

                // Callers must supply all four resource ids. The default 0 is not a valid resource
                // id, and `getStringArray` throws `Resources.NotFoundException` for it.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                        0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                        0);
                final int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent
                        .getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                // Only an empty filename turns saving off here. A null filename passes this check,
                // and `savePlaylist` then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Checked before any resources are read, so a cancel that arrived earlier skips
                // the work entirely.
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, initialPlaylist.id);
                    return;
                } else if (initialPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before the build starts so that `onStartCommand` and
                        // `onDestroy` can cancel it. It receives the initial playlist's id and
                        // title.
                        this.expander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.title);
                        if (expander != null) {

                            final String[] filePaths = resources
                                    .getStringArray(filesResId);
                            final String[] titles = resources
                                    .getStringArray(titlesResId);
                            final String[] descriptions = resources
                                    .getStringArray(
                                            descriptionsResId);
                            final String[] trackTypes = resources
                                    .getStringArray(trackTypesResId);

                            // Carries the initial playlist's metadata over to the expanded one, so
                            // only the tracks change.
                            expander.description = initialPlaylist.description;
                            expander.category = initialPlaylist.category;
                            expander.image = initialPlaylist.image;
                            expander.extras = initialPlaylist.extras;

                            // Build the expanded playlist.
                            playlist = expander
                                    .addTracks(filePaths, titles,
                                            descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // Catches a cancel that arrived while `addTracks` or `build` was running; in that
                // case the result is discarded and not broadcast.
                if (expander != null && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, initialPlaylistId);
                    return;
                }

                if (playlist != null) {
                    // EXPANDED is recorded and broadcast before any save, so receivers see
                    // EXPANDED first, then SAVING and SAVED or ERROR_SAVING.
                    updateStatus(PlaylistStatus.EXPANDED);
                    // AudioService and the broadcast both get the new playlist.
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastExpanded(playlist);
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, initialPlaylistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static current playlist is; if none has been loaded or
                // expanded, this ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation takes place in onStartCommand.
            }
        }

    }

    // Broadcast locally that a playlist has been loaded.
    private void broadcastLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intentPlaylistLoaded = new Intent();
            intentPlaylistLoaded
                    .setAction(getPrefsPrefix() + "broadcast.PLAYLIST_LOADED");
            intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is set before the broadcast is sent, so a receiver that calls
            // `getCurrentPlaylist` gets the new one.
            setCurrentPlaylist(playlist);
            intentPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
            intentPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intentPlaylistLoaded);
        }
    }

    // Broadcast locally that a playlist was not loaded.
    private void broadcastNotLoaded(String filename) {
        Intent intentPlaylistNotLoaded = new Intent();
        intentPlaylistNotLoaded
                .setAction(getPrefsPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        // The status here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING after a failed load that
        // threw nothing.
        intentPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
        intentPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intentPlaylistNotLoaded);
    }

    // Broadcast locally that a playlist has been expanded.
    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intentPlaylistExpanded = new Intent();
            intentPlaylistExpanded
                    .setAction(getPrefsPrefix() + "broadcast.PLAYLIST_EXPANDED");
            intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaces the current playlist, so a later save intent writes the expanded version.
            setCurrentPlaylist(playlist);
            intentPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intentPlaylistExpanded);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while a
        // load or expand is still blocking the worker thread.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // Marks a running or pending loader as CANCELLED directly through its `state`
                    // field, which `isCancelled` reports when `onHandleIntent` checks it.
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Requests that the service stop; `onDestroy` then repeats the cancel for any
                // loader or expander still running or pending.
                stopSelf();
            }
        }
        // The superclass still queues the intent, including a cancel, which `onHandleIntent` then
        // ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
