/*
 * Both callbacks just replace the volatile field, so readers on any thread see the latest playlist
 * handed over.
 */
package com.JalneZo;

/**
 * Keeps the playlist that the PlaylistManager hands it as the one to play.
 */
public class AudioService {

    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist pPlaylist) {
        playlist = pPlaylist;
    }

    static void onPlaylistExpanded(Playlist pPlaylist) {
        playlist = pPlaylist;
    }
}
