package com.mitatia.myapp;

/**
 * A plain stand-in for the player, which is not part of this code: the playlist manager tells it
 * which playlist to play, and it keeps that playlist.
 */
public final class AudioService {
    // The playlist that the player plays.
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
