package com.alvilia.djdangdutremixofflineterupdateekstrabonus;

/**
 * Stand-in for the app's playback service, which is not part of this project: it only keeps
 * the playlist that the PlaylistManagers last handed to it.
 */
public class AudioService {
    /**
     * volatile so a playlist set on a service thread is seen by other threads.
     */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
