/*
 * Holds a playlist's id, name, setting strings and tracks in final fields. PlaylistBuilder gathers
 * tracks and builds a playlist with its own copy of the list. PlaylistLoader writes a playlist as
 * one JSON object with a save timestamp and reads it back through a PlaylistBuilder. Both helpers
 * keep a volatile state that another thread may set to CANCELLED, and their loops check it between
 * steps, so a cancelled load or build stops early and produces no playlist.
 */
package com.fenvavio.NourMarMusic;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, name, settings and tracks.
 */
public class Playlist {

    public final String id;
    public final String name;
    public final String metadata;
    public final String extras;
    public final String options;
    public final String settings;
    public final List<Track> tracks;

    public static final class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    private Playlist(String id, String name, String metadata, String extras, String options, String settings, List<Track> tracks) {
        this.id = id;
        this.name = name;
        this.metadata = metadata;
        this.extras = extras;
        this.options = options;
        this.settings = settings;
        this.tracks = tracks;
    }

    /**
     * Creates the playlist that the loader has loaded.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // The loader must already hold a playlist, either from a successful load or from the
        // constructor that takes one; the new playlist shares its fields and track list, and
        // context is not used.
        this(loader.playlist.id, loader.playlist.name, loader.playlist.metadata, loader.playlist.extras,
                loader.playlist.options, loader.playlist.settings, loader.playlist.tracks);
    }

    /**
     * Saves a playlist to, and loads one from, a file in the app's private files.
     */
    public static class PlaylistLoader {

        public enum LoadState { PENDING, RUNNING, LOADED, CANCELLED, FAILED }

        /**
         * Volatile so that a CANCELLED state set from another thread is seen by the thread running
         * load.
         */
        public volatile LoadState state = LoadState.PENDING;
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public void load(Context context, String filename) throws IOException {
            // A cancelled loader returns at once, leaving state CANCELLED and the playlist
            // unchanged.
            if (isCancelled()) {
                return;
            }
            state = LoadState.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                // The check follows each read, so a chunk read after cancellation is dropped
                // before the method returns.
                while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // id, tracks and each track's file are required, so their absence throws; the
                // other fields fall back to null.
                PlaylistBuilder builder = new PlaylistBuilder(json.getString("id"), json.optString("name", null));
                builder.metadata = json.optString("metadata", null);
                builder.extras = json.optString("extras", null);
                builder.options = json.optString("options", null);
                builder.settings = json.optString("settings", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    builder.tracks.add(new Track(track.getString("file"), track.optString("title", null),
                            track.optString("description", null), track.optString("trackType", null)));
                }
                if (isCancelled()) {
                    return;
                }
                playlist = builder.build();
                // The timestamp is the time of the save that wrote the file, in milliseconds since
                // the epoch.
                timestamp = json.getLong("timestamp");
                state = LoadState.LOADED;
            } catch (JSONException e) {
                // Only a JSONException sets FAILED; an IOException while reading passes out with
                // state left RUNNING.
                state = LoadState.FAILED;
                throw new IOException("Unreadable playlist " + filename, e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                // Android's JSONObject.put removes the key for a null value, so null fields are
                // left out and the null fallbacks in load restore them.
                json.put("name", playlist.name);
                json.put("metadata", playlist.metadata);
                json.put("extras", playlist.extras);
                json.put("options", playlist.options);
                json.put("settings", playlist.settings);
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    JSONObject item = new JSONObject();
                    item.put("file", track.file);
                    item.put("title", track.title);
                    item.put("description", track.description);
                    item.put("trackType", track.trackType);
                    tracks.put(item);
                }
                json.put("tracks", tracks);
                // The save time is kept on the loader as well as in the file.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (JSONException e) {
                throw new IOException("Unable to write playlist " + filename, e);
            }
        }
    }

    /**
     * Builds a playlist from its settings and the tracks added to it.
     */
    public static class PlaylistBuilder {

        public enum BuildState { PENDING, RUNNING, BUILT, CANCELLED }

        /**
         * Volatile so that cancel called from another thread stops addTracks between tracks and
         * makes build return null.
         */
        public volatile BuildState state = BuildState.PENDING;
        public String metadata;
        public String extras;
        public String options;
        public String settings;
        private final String id;
        private final String name;
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancelled builder adds nothing and returns itself, so chained calls still work;
            // otherwise state becomes RUNNING.
            if (isCancelled()) {
                return this;
            }
            state = BuildState.RUNNING;
            // The length of files sets the track count; titles, descriptions and track types may
            // be null or shorter, so three files with one title give the second and third tracks a
            // null title.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], item(titles, i), item(descriptions, i), item(trackTypes, i)));
            }
            return this;
        }

        private static String item(String[] array, int index) {
            return array != null && index < array.length ? array[index] : null;
        }

        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            state = BuildState.BUILT;
            // The tracks are copied, so later addTracks calls do not change a playlist already
            // built.
            return new Playlist(id, name, metadata, extras, options, settings, new ArrayList<>(tracks));
        }

        public void cancel() {
            state = BuildState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuildState.CANCELLED;
        }
    }
}
