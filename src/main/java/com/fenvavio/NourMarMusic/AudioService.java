package com.fenvavio.NourMarMusic;

/**
 * The app's audio player service is not in this code; only what PlaylistManager tells it is:
 * the playlist it was told was loaded, which it lets go of when told that an expansion replaced it.
 */
public class AudioService {

    static volatile Playlist playlist;

    static void notifyPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void notifyPlaylistExpanded(Playlist previous) {
        if (playlist == previous) {
            playlist = null;
        }
    }
}
