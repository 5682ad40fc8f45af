/*
 * Runs playlist jobs on one background worker: loading a saved playlist, expanding the current
 * playlist from string-array resources, and saving a playlist to a file. Callers start it with
 * LOAD, EXPAND or SAVE intents. A CANCEL intent is handled at once in onStartCommand on the main
 * thread, which flags the instance and cancels the active loader or expander. Each step writes its
 * status both to a field and to shared preferences, so the static readStatus helpers let other
 * components poll progress. Results go out as local broadcasts, and a loaded or expanded playlist
 * becomes the static current playlist that later EXPAND and SAVE jobs use.
 */
package com.alvilia.djdangdutremixofflineterupdateekstrabonus;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles queued intents one at a time, in arrival order, on its worker thread;
 * CANCEL is the exception because it is acted on before it is queued.
 */
public class Audioplayer_1616995633_ee17fe55d8_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names are this prefix plus "action.X" or "broadcast.X"; the extra keys
     * are separate fixed strings that do not start with it.
     */
    public static String getPrefix() {
        return "com.alvilia.djdangdutremixofflineterupdateekstrabonus.Audioplayer_1616995633_ee17fe55d8.PlaylistManager.";
    }
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so it outlives each service instance; it is set by broadcastSuccess,
     * broadcastExpanded and setCurrentPlaylist, and read by the EXPAND and SAVE jobs.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread; it
     * stays UNKNOWN until this instance's first setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by CANCEL and never cleared, so afterwards every LOAD in the same instance reports
     * CANCELLED_LOADING and every EXPAND with a current playlist stops before expanding.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader from the latest load or save, so that CANCEL and onDestroy can mark it
     * cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audioplayer_1616995633_ee17fe55d8_PlaylistManager() {
        // The name labels the worker thread.
        super("Audioplayer_1616995633_ee17fe55d8_PlaylistManager");
        return;
    }

    /**
     * Reads the persisted status, so it reports the last status any instance wrote, even after the
     * service has stopped.
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status;
        status = Audioplayer_1616995633_ee17fe55d8_PlaylistManager.readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return Audioplayer_1616995633_ee17fe55d8_PlaylistManager.currentPlaylist;
    }

    /**
     * Lets other components choose the playlist that the next EXPAND or SAVE acts on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1616995633_ee17fe55d8_PlaylistManager.currentPlaylist = playlist;
        return;
    }

    /**
     * Each broadcastError call comes right after a setStatus, because the broadcast copies
     * this.status into its STATUS extra.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.putStatus("STATUS", status);
        return;
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs;

        prefs = this.getSharedPreferences("com.alvilia.djdangdutremixofflineterupdateekstrabonus.Audioplayer_1616995633_ee17fe55d8.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call from another component right
                // after this sees the new value. The enum name is stored so that readStatus can
                // map it back with valueOf.
                editor.commit();
            }
        }
    }

    /**
     * FILENAME and PLAYLIST_ID are added only when non-null, so receivers must allow either to be
     * missing: EXPAND errors carry the playlist id, and LOAD and SAVE errors carry the filename.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent statusIntent;

        statusIntent = new Intent();
        statusIntent.setAction(Audioplayer_1616995633_ee17fe55d8_PlaylistManager.getPrefix() + "broadcast.ERROR");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.PlaylistManager.extra.STATUS", this.status.name());
        if(filename != null) {
            statusIntent.putExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null) {
            statusIntent.putExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(statusIntent);
        return;
    }

    private void broadcastSaved(String filename) {
        Intent statusIntent;

        statusIntent = new Intent();
        statusIntent.setAction(Audioplayer_1616995633_ee17fe55d8_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(statusIntent);
        return;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onHandleIntent and the broadcast helpers run only after onCreate.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        return;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;

        if(intent != null) {

            action = intent.getAction();
            if((Audioplayer_1616995633_ee17fe55d8_PlaylistManager.getPrefix() + "action.LOAD").equals(action)) {
                Playlist playlist;

                this.setStatus(PlaylistStatus.LOADING);

                String filename;

                filename = intent.getStringExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.PlaylistManager.extra.FILENAME");

                long maxAgeMilliSecs;

                // Without this extra, a playlist older than one day counts as stale; loadIntent
                // passes 0, which turns the age check off.
                maxAgeMilliSecs = intent.getLongExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // An empty or absent filename fails at once with ERROR_LOADING, and no loader is
                // created.
                if(filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
                else {
                    playlist = this.load(filename, maxAgeMilliSecs);
                    // Checked after load returns because a CANCEL can arrive while load is
                    // running; any cancellation outranks the load result.
                    if(this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else { //complete
                        if(playlist != null) {
                            broadcastSuccess(playlist, filename);
                        }
                        else {
                            // A null result covers the stale, not-found and I/O-error cases;
                            // receivers tell them apart by the STATUS extra, such as STALE or
                            // NOT_FOUND.
                            Intent statusIntent;

                            statusIntent = new Intent();
                            statusIntent.setAction(Audioplayer_1616995633_ee17fe55d8_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            statusIntent.putExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.PlaylistManager.extra.STATUS", this.status.name());
                            statusIntent.putExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.PlaylistManager.extra.FILENAME", filename);
                            this.broadcastManager.sendBroadcast(statusIntent);
                        }
                    }
                }
            }
            else if((Audioplayer_1616995633_ee17fe55d8_PlaylistManager.getPrefix() + "action.EXPAND").equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);

                Playlist playlistToExpand, playlist;

                // EXPAND works on the shared current playlist, not on anything carried in the
                // intent; with no current playlist it reports ERROR_EXPANDING with neither id.
                playlistToExpand = Audioplayer_1616995633_ee17fe55d8_PlaylistManager.currentPlaylist;
                if(playlistToExpand != null) {
                    String playlistId;

                    playlistId = playlistToExpand.id;
                    int filesId, titlesId, descriptionsId, trackTypesId;

                    filesId = intent.getIntExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesId = intent.getIntExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsId = intent.getIntExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesId = intent.getIntExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename;

                    filename = intent.getStringExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.PlaylistManager.extra.FILENAME");
                    boolean toSave;

                    // An absent (null) filename still makes toSave true when the flag is set; save
                    // then rejects it with ERROR_SAVING after the expansion has already been
                    // broadcast.
                    toSave = !"".equals(filename) && intent.getBooleanExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // Checked first so that a CANCEL received before this job began skips the
                    // expansion entirely.
                    if(this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        playlist = null;
                        return;
                    }
                    else {
                        playlist = this.expandAll(playlistToExpand, filesId, titlesId, descriptionsId, trackTypesId);
                    }
                    // A CANCEL during addTracks or build marks the expander cancelled; checking it
                    // here keeps the result of a cancelled expansion from being published.
                    if(this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                    else {
                        if(playlist != null) {
                            this.setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told before broadcastExpanded replaces
                            // currentPlaylist, and the save below writes the expanded playlist
                            // rather than the earlier one.
                            AudioService.onPlaylistExpanded(playlist);
                            broadcastExpanded(playlist);
                            if(toSave) {
                                this.save(playlist, filename);
                                return;
                            }
                        }
                        else {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);

                            broadcastError(null, playlistId);
                        }
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if((Audioplayer_1616995633_ee17fe55d8_PlaylistManager.getPrefix() + "action.SAVE").equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);

                String filename;

                filename = intent.getStringExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.PlaylistManager.extra.FILENAME");
                // Saves whatever the static current playlist is at this moment; if there is none,
                // save reports ERROR_SAVING.
                this.save(Audioplayer_1616995633_ee17fe55d8_PlaylistManager.currentPlaylist, filename);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;

        if(intent != null) {
            action = intent.getAction();
            if((Audioplayer_1616995633_ee17fe55d8_PlaylistManager.getPrefix() + "action.CANCEL").equals(action)) {
                this.cancelled = true;

                if(this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; //cancel
                }
                if(this.expander != null) {
                    this.expander.cancel(); //cancel
                }
                // stopSelf with no start id stops the service even if intents are still queued,
                // and onDestroy then cancels any pending or running loader or expander.
                this.stopSelf();
            }
        }

        // The CANCEL intent is still passed to super and queued; onHandleIntent matches no action
        // for it and does nothing.
        return(super.onStartCommand(intent, flags, startId));
    }

    private void broadcastSuccess(Playlist playlist, String filename) {
        if(playlist != null) {
            Intent statusIntent;

            statusIntent = new Intent();

            statusIntent.setAction(Audioplayer_1616995633_ee17fe55d8_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The loaded playlist becomes the shared current playlist before the broadcast, so a
            // receiver that calls getCurrentPlaylist already sees it.
            Audioplayer_1616995633_ee17fe55d8_PlaylistManager.currentPlaylist = playlist;
            statusIntent.putExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.PlaylistManager.extra.FILENAME", filename);
            statusIntent.putExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(statusIntent);
        }
    }

    private void broadcastExpanded(Playlist playlist) {
        if(playlist != null) {
            Intent statusIntent;

            statusIntent = new Intent();

            statusIntent.setAction(Audioplayer_1616995633_ee17fe55d8_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            Audioplayer_1616995633_ee17fe55d8_PlaylistManager.currentPlaylist = playlist;
            statusIntent.putExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(statusIntent);
        }
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return(Audioplayer_1616995633_ee17fe55d8_PlaylistManager.readStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader created by save is left alone, so stopping the
        // service does not mark a write in progress as cancelled.
        if(this.status != PlaylistStatus.SAVING && this.loader != null) {

            if(this.loader.isPending() || this.loader.isRunning()) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; //cancel
            }
        }
        if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel(); //cancel
        }
        super.onDestroy();
    }

    private void save(Playlist playlist, String filename) {
        if((playlist == null) || (filename == null) || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
        else {
            this.setStatus(PlaylistStatus.SAVING);
            // Stored in the field so that a CANCEL can reach it. On IOException the status becomes
            // ERROR_SAVING and broadcast.ERROR carries the filename.
            this.loader = new Playlist.PlaylistLoader(playlist);

            if(this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    this.broadcastSaved(filename);
                }
                catch(IOException e) {
                    e.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(filename, null);
                }
            }
        }
    }

    private Playlist load(String filename, long maxAgeMilliSecs) {
        Playlist result;

        result = null;
        this.loader = new Playlist.PlaylistLoader();

        if(this.loader != null) {
            try {
                long now;

                // Taken before the load, so the time spent reading does not add to the playlist's
                // age.
                now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A cancelled or failed load leaves the status at LOADING and returns null;
                // onHandleIntent then reports a cancelled load as CANCELLED_LOADING.
                if(!this.loader.isCancelled() && !this.loader.hasFailed()) { //load was neither cancelled nor failed
                    long age;

                    age = now - this.loader.timestamp;
                    // Example: with the one-day default, a playlist saved 36 hours ago gives an
                    // age of 129600000, which is above 86400000, so the result is STALE and null.
                    // A timestamp later than now gives a negative age and is also stale. A max age
                    // of 0 or less skips this check.
                    if(maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) { //max age has expired
                        this.setStatus(PlaylistStatus.STALE);
                    }
                    else { //max age has not expired
                        result = this.loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            }
            catch(FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND without a stack trace, unlike other I/O
                // errors.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e)  {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return(result);
    }

    private Playlist expandAll(Playlist playlist, int filesId, int titlesId, int descriptionsId, int trackTypesId) {
        Playlist result;
        Resources resources;

        result = null;
        resources = this.getResources();
        if(resources != null) {
            // A new expander is made on each call and stored in the field so that CANCEL can reach
            // it. It takes the playlist's id, title and other metadata, then adds tracks from the
            // four string arrays.
            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            if(this.expander != null) {
                String[] files, titles, descriptions, trackTypes;

                // Each resource id comes from the EXPAND intent and is 0 when the extra is absent.
                files = resources.getStringArray(filesId);
                titles = resources.getStringArray(titlesId);
                descriptions = resources.getStringArray(descriptionsId);
                trackTypes = resources.getStringArray(trackTypesId);
                this.expander.author = playlist.author;
                this.expander.image = playlist.image;
                this.expander.description = playlist.description;
                this.expander.website = playlist.website;
                result = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
        }

        return(result);
    }

    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status;
        SharedPreferences prefs;

        // Stays UNKNOWN when no status has been persisted yet.
        status = PlaylistStatus.UNKNOWN;

        prefs = wrapper.getSharedPreferences("com.alvilia.djdangdutremixofflineterupdateekstrabonus.Audioplayer_1616995633_ee17fe55d8.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
         }

         return(status);
    }

    /**
     * Like the other helpers, this reads the persisted status, not an instance field.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status;

        status = Audioplayer_1616995633_ee17fe55d8_PlaylistManager.readStatus(wrapper);
        return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static Intent loadIntent(Context context, String filename) {
        Intent intent;

        intent = new Intent(Audioplayer_1616995633_ee17fe55d8_PlaylistManager.getPrefix() + "action.LOAD", null, context, Audioplayer_1616995633_ee17fe55d8_PlaylistManager.class);

        intent.putExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.PlaylistManager.extra.FILENAME", filename);
        // The long literal matters: getLongExtra finds only a value stored as a long. A max age of
        // 0 disables the staleness check, so any saved copy is accepted.
        intent.putExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return(intent);
    }
}
