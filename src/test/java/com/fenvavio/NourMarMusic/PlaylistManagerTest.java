package com.fenvavio.NourMarMusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private Services.Receiver receiver;

    @Before
    public void setUp() throws Exception {
        Services.resetBroadcasts();
        // The current playlist is static. Clear it so no test sees another's playlist.
        PlaylistManager.setCurrentPlaylist(null);
        receiver = new Services.Receiver(PlaylistManager.BROADCAST_PLAYLIST_LOADED, PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
                PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, PlaylistManager.BROADCAST_PLAYLIST_SAVED, PlaylistManager.BROADCAST_ERROR);
    }

    private static Playlist playlist() {
        // Every field gets a distinct value so the round trip can check each one separately.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("list-1", "Favourites");
        builder.metadata = "{\"genre\":\"oud\"}";
        builder.extras = "extras";
        builder.options = "shuffle";
        builder.settings = "repeat=1";
        // The four arrays run in parallel, one entry per track, giving two tracks.
        return builder.addTracks(new String[]{"a.mp3", "b.mp3"}, new String[]{"A", "B"},
                new String[]{"first", "second"}, new String[]{"audio", "stream"}).build();
    }

    private Intent intent(String action, String filename) {
        return new Intent(action, null, context, PlaylistManager.class).putExtra(PlaylistManager.EXTRA_FILENAME, filename);
    }

    private String status(Intent broadcast) {
        return broadcast.getStringExtra(PlaylistManager.EXTRA_STATUS);
    }

    private void save(Playlist playlist, String filename) throws Exception {
        PlaylistManager.setCurrentPlaylist(playlist);
        Services.start(intent(PlaylistManager.ACTION_SAVE, filename));
        receiver.await(PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        // Clear so a later await for SAVED cannot match this one.
        receiver.received.clear();
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        PlaylistManager.setCurrentPlaylist(playlist());
        Services.start(intent(PlaylistManager.ACTION_SAVE, "saved.json"));
        assertEquals("saved.json", receiver.await(PlaylistManager.BROADCAST_PLAYLIST_SAVED).getStringExtra(PlaylistManager.EXTRA_FILENAME));
        assertTrue(context.getFileStreamPath("saved.json").length() > 0);

        Services.start(intent(PlaylistManager.ACTION_SAVE, null));
        // A null file name must fail as ERROR_SAVING on BROADCAST_ERROR.
        assertEquals("ERROR_SAVING", status(receiver.await(PlaylistManager.BROADCAST_ERROR)));
    }

    @Test
    public void loadMakesTheSavedPlaylistCurrent() throws Exception {
        save(playlist(), "load.json");
        // Cleared so that LOADED proves the playlist came from the file.
        PlaylistManager.setCurrentPlaylist(null);

        Services.start(PlaylistManager.createLoadIntent(context, "load.json"));

        assertEquals("list-1", receiver.await(PlaylistManager.BROADCAST_PLAYLIST_LOADED).getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist current = PlaylistManager.getCurrentPlaylist();
        assertEquals("b.mp3", current.tracks.get(1).file);
        assertEquals(2, current.tracks.size());
        // The load also hands AudioService the very same instance.
        assertSame(current, AudioService.playlist);
    }

    @Test
    public void loadRefusesStaleMissingUnreadableAndUnnamedFiles() throws Exception {
        save(playlist(), "stale.json");
        // After 20 ms, a maximum age of 10 ms makes the file STALE, while 60000 ms still lets it
        // load.
        Thread.sleep(20);
        Services.start(intent(PlaylistManager.ACTION_LOAD, "stale.json").putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 10L));
        assertEquals("STALE", status(receiver.await(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED)));
        receiver.received.clear();

        Services.start(intent(PlaylistManager.ACTION_LOAD, "stale.json").putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 60000L));
        receiver.await(PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        receiver.received.clear();

        Services.start(PlaylistManager.createLoadIntent(context, "missing.json"));
        assertEquals("NOT_FOUND", status(receiver.await(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED)));
        receiver.received.clear();

        try (FileOutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes());
        }
        Services.start(PlaylistManager.createLoadIntent(context, "broken.json"));
        assertEquals("ERROR_LOADING", status(receiver.await(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED)));

        // An empty file name is reported on BROADCAST_ERROR, not on PLAYLIST_NOT_LOADED like the
        // cases above.
        Services.start(PlaylistManager.createLoadIntent(context, ""));
        assertEquals("ERROR_LOADING", status(receiver.await(PlaylistManager.BROADCAST_ERROR)));
    }

    @Test
    public void saveThenLoadKeepsEveryField() throws Exception {
        Playlist saved = playlist();
        // Saves and loads directly through PlaylistLoader, bypassing the service.
        new Playlist.PlaylistLoader(saved).save(context, "fields.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "fields.json");
        Playlist loaded = new Playlist(loader, context);

        assertEquals(Playlist.PlaylistLoader.LoadState.LOADED, loader.state);
        assertTrue(System.currentTimeMillis() - loader.timestamp < 60000);
        assertEquals(saved.id, loaded.id);
        assertEquals(saved.name, loaded.name);
        assertEquals(saved.metadata, loaded.metadata);
        assertEquals(saved.extras, loaded.extras);
        assertEquals(saved.options, loaded.options);
        assertEquals(saved.settings, loaded.settings);
        for (int i = 0; i < saved.tracks.size(); i++) {
            assertEquals(saved.tracks.get(i).file, loaded.tracks.get(i).file);
            assertEquals(saved.tracks.get(i).title, loaded.tracks.get(i).title);
            assertEquals(saved.tracks.get(i).description, loaded.tracks.get(i).description);
            assertEquals(saved.tracks.get(i).trackType, loaded.tracks.get(i).trackType);
        }
    }

    @Test
    public void expandReplacesTheCurrentPlaylistAndSavesIt() throws Exception {
        Playlist previous = playlist();
        PlaylistManager.setCurrentPlaylist(previous);
        // Gives AudioService a playlist so the test can check that expanding clears it.
        AudioService.notifyPlaylistLoaded(previous);
        // Framework string arrays give resource ids that resolve under Robolectric. Their entries
        // become the track files.
        String[] files = context.getResources().getStringArray(android.R.array.emailAddressTypes);

        Services.start(intent(PlaylistManager.ACTION_EXPAND, "expanded.json")
                .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, android.R.array.emailAddressTypes)
                .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, android.R.array.postalAddressTypes)
                .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, android.R.array.postalAddressTypes)
                .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, android.R.array.organizationTypes)
                .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));

        assertEquals("list-1", receiver.await(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED).getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist current = PlaylistManager.getCurrentPlaylist();
        // Expanding builds a new instance that keeps the name and settings.
        assertNotSame(previous, current);
        assertEquals("Favourites", current.name);
        assertEquals(previous.settings, current.settings);
        assertEquals(files.length, current.tracks.size());
        assertEquals(files[files.length - 1], current.tracks.get(files.length - 1).file);
        assertNull(AudioService.playlist);
        // With SAVE_AFTER_EXPANDING, SAVED is expected after EXPANDED, under the given file name.
        assertEquals("expanded.json", receiver.await(PlaylistManager.BROADCAST_PLAYLIST_SAVED).getStringExtra(PlaylistManager.EXTRA_FILENAME));
    }

    @Test
    public void expandWithoutACurrentPlaylistIsAnError() throws Exception {
        // setUp left no current playlist, so expanding must fail as ERROR_EXPANDING.
        Services.start(intent(PlaylistManager.ACTION_EXPAND, null)
                .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, android.R.array.emailAddressTypes));
        assertEquals("ERROR_EXPANDING", status(receiver.await(PlaylistManager.BROADCAST_ERROR)));
    }

    @Test
    public void cancelEndsTheLoad() throws Exception {
        save(playlist(), "cancel.json");
        ServiceController<PlaylistManager> controller = Robolectric.buildService(PlaylistManager.class).create();

        // CANCEL reaches the instance before the load does. The load that follows is expected to
        // end as CANCELLED_LOADING without LOADED.
        controller.withIntent(new Intent(PlaylistManager.ACTION_CANCEL, null, context, PlaylistManager.class)).startCommand(0, 1);
        controller.withIntent(PlaylistManager.createLoadIntent(context, "cancel.json")).startCommand(0, 2);

        assertEquals("CANCELLED_LOADING", status(receiver.await(PlaylistManager.BROADCAST_ERROR)));
        assertNull(receiver.find(PlaylistManager.BROADCAST_PLAYLIST_LOADED));
    }
}
