/*
 * Base activity for a player screen that lists the titles of its playlist and shows information
 * for a tapped track. onCreate registers a receiver for its PlaylistManager's broadcasts and asks
 * that manager to load the playlist file. A loaded or expanded playlist is read back through
 * getCurrentPlaylist and shown. A not-loaded reply builds the playlist from four string arrays and
 * asks the manager to expand and save it. A tapped track goes to the subclass's showTrackInfo,
 * which fills the shared info fields directly or through loadTrackInfo and handleTrackData. Those
 * fields, trackInfoReady and pendingInfoRequest all feed dialog 2.
 */
package com.alvilia.djdangdutremixofflineterupdateekstrabonus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * What the two player activities share: a list of their playlist's tracks, which their own
 * PlaylistManager loads from a file or, on a fresh install, builds from their string arrays and
 * saves, and the track info dialog (2) with its progress dialog (3).
 */
public abstract class AudioPlayerActivity extends Activity implements AdapterView.OnItemClickListener {
    private static final String EXTRA = "com.alvilia.djdangdutremixofflineterupdateekstrabonus.PlaylistManager.extra.";

    /**
     * Text for dialog 2, filled by the subclasses' callbacks; updateInfoFields turns any null here
     * into an empty string.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    /**
     * Dialog 2 is only built while this is true.
     */
    boolean trackInfoReady;
    /**
     * The callback that handleTrackData hands track info to; it is null once a request has been
     * answered or has failed.
     */
    TrackCallback pendingInfoRequest;

    private final String playlistId;
    private final int titleResId;
    private final int[] trackArrayResIds;
    /**
     * Kept index for index with the adapter's titles, so a list position is also an index into
     * this list.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private BroadcastReceiver playlistReceiver;

    /**
     * trackArrayResIds: the string arrays of the files, titles, descriptions and track types.
     */
    AudioPlayerActivity(String playlistId, int titleResId, int... trackArrayResIds) {
        this.playlistId = playlistId;
        this.titleResId = titleResId;
        this.trackArrayResIds = trackArrayResIds;
    }

    /**
     * The action prefix of this player's PlaylistManager, ending in a dot.
     */
    abstract String getManagerPrefix();

    abstract Intent createLoadIntent(String filename);

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    String getPlaylistFileName() {
        return playlistId + ".playlist";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(titleResId);
        ListView listView = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        setContentView(listView);
        // LOADED and EXPANDED both redraw from the manager's current playlist; only the not-loaded
        // reply starts an expansion.
        playlistReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                    expandPlaylist();
                } else {
                    showPlaylist(getCurrentPlaylist());
                }
            }
        };
        IntentFilter filter = new IntentFilter(getManagerPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts, so the manager's reply is never sent before the
        // receiver exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent(getPlaylistFileName()));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; replies sent after this point do not reach this
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /**
     * Nothing was loaded: the player's own playlist is built from its arrays and saved.
     */
    private void expandPlaylist() {
        // The current playlist becomes an empty one with this player's id and title before the
        // manager is asked to fill it.
        setCurrentPlaylist(new Playlist(playlistId, getString(titleResId)));
        Intent intent = createLoadIntent(getPlaylistFileName()).setAction(getManagerPrefix() + "action.EXPAND");
        // trackArrayResIds must hold at least four ids in the order files, titles, descriptions,
        // track types; with fewer, this throws ArrayIndexOutOfBoundsException.
        intent.putExtra(EXTRA + "FILES_RES_ID", trackArrayResIds[0]);
        intent.putExtra(EXTRA + "TITLES_RES_ID", trackArrayResIds[1]);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", trackArrayResIds[2]);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", trackArrayResIds[3]);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showPlaylist(Playlist playlist) {
        // Both lists are cleared together so they stay aligned; a null playlist leaves the screen
        // empty.
        tracks.clear();
        adapter.clear();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
            for (AudioItem item : tracks) {
                adapter.add(item.title);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        showTrackInfo(tracks.get(position));
    }

    /**
     * An http(s) track's file is not fetched: only its title and description are shown.
     */
    abstract void showTrackInfo(AudioItem item);

    void loadTrackInfo(AudioItem item, TrackCallback request, TrackDataLoader.TrackListener listener) {
        // Cleared first, so dialog 2 cannot be built from the previous track's fields while this
        // one loads.
        trackInfoReady = false;
        showDialog(3);
        // Set before the load begins, so a result the loader delivers, even during load, finds
        // this request.
        pendingInfoRequest = request;
        new TrackDataLoader(listener).load(item.file);
    }

    static boolean isRemote(AudioItem item) {
        return item.file.startsWith("http://") || item.file.startsWith("https://");
    }

    /**
     * Hands the data's info to the pending request; with no data the load failed, and the request
     * is dropped for the error runnable.
     */
    static void handleTrackData(AudioPlayerActivity activity, TrackData trackData, Runnable onError) {
        if (trackData == null) {
            // Cleared before the error runnable runs, so any later data for this load finds no
            // request.
            clearPendingInfoRequest(activity);
            onError.run();
        } else if (activity.pendingInfoRequest != null) {
            // With data but no pending request, for example after a failure has already cleared
            // it, nothing happens.
            activity.pendingInfoRequest.onTrackInfo(trackData.info);
        }
    }

    static void clearPendingInfoRequest(AudioPlayerActivity activity) {
        activity.pendingInfoRequest = null;
    }

    static void updateInfoFields(AudioPlayerActivity activity) {
        // Replaces each null with an empty string, so no null reaches the formatting of
        // R.string.track_info in onCreateDialog.
        activity.infoTitle = activity.infoTitle != null ? activity.infoTitle : "";
        activity.infoArtist = activity.infoArtist != null ? activity.infoArtist : "";
        activity.infoAlbum = activity.infoAlbum != null ? activity.infoAlbum : "";
        activity.infoYear = activity.infoYear != null ? activity.infoYear : "";
        activity.infoComment = activity.infoComment != null ? activity.infoComment : "";
        activity.infoDescription = activity.infoDescription != null ? activity.infoDescription : "";
    }

    /**
     * Dialog 2 is built anew from the fields on the next showDialog(2).
     */
    static void prepareInfoDialog(AudioPlayerActivity activity) {
        // removeDialog drops the cached dialog, so the next showDialog(2) calls onCreateDialog
        // again with the current fields instead of reusing the old text.
        activity.removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // When trackInfoReady is false, id 2 falls through to the platform default.
        if (id == 2 && trackInfoReady) {
            return new AlertDialog.Builder(this)
                    .setTitle(infoTitle)
                    .setMessage(getString(R.string.track_info, infoArtist, infoAlbum, infoYear,
                            infoComment, infoDescription))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        // The indeterminate progress dialog opened by loadTrackInfo and removed by the subclasses'
        // callbacks.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.loading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }
}
