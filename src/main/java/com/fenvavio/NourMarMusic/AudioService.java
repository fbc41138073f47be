// Plain stand-in for the app's audio player service, which is not in this code: it keeps only what
// PlaylistManager tells it, the playlist it was told was loaded, and lets go of it when told that
// an expansion replaced it.
package com.fenvavio.NourMarMusic;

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
