package com.fenvavio.NourMarMusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * The action and extra strings are written out in full, so a rename on the service side makes
     * these tests fail.
     */
    private static final String DOWNLOADED = "com.fenvavio.NourMarMusic.AudioCache.broadcast.DOWNLOADED";
    private static final String ALREADY_IN_CACHE = "com.fenvavio.NourMarMusic.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String DELETED = "com.fenvavio.NourMarMusic.AudioCache.broadcast.DELETED";
    private static final String SAVED = "com.fenvavio.NourMarMusic.AudioCache.broadcast.SAVED";
    private static final String LOADED = "com.fenvavio.NourMarMusic.AudioCache.broadcast.LOADED";
    private static final String ERROR = "com.fenvavio.NourMarMusic.AudioCache.broadcast.ERROR";
    private static final String UPDATER_SAVED = "com.fenvavio.NourMarMusic.AudioCacheUpdater.broadcast.SAVED";
    private static final String FROM_URI = "com.fenvavio.NourMarMusic.extra.FROM_URI";
    private static final String FILENAME = "com.fenvavio.NourMarMusic.extra.FILENAME";

    private final Context context = RuntimeEnvironment.getApplication();
    private TestServer server;
    private String url;
    private Services.Receiver receiver;

    @Before
    public void setUp() throws Exception
    {
        Services.resetBroadcasts();
        server = new TestServer();
        url = server.url("/song.mp3");
        // Register after resetBroadcasts so the receiver sits on the fresh LocalBroadcastManager
        // and never sees earlier tests' broadcasts.
        receiver = new Services.Receiver(DOWNLOADED, ALREADY_IN_CACHE, DELETED, SAVED, LOADED, ERROR, UPDATER_SAVED);
    }

    @After
    public void tearDown()
    {
        // close also counts down the server's release latch, so no handler is left waiting.
        server.close();
    }

    private Intent intent(String action)
    {
        // For example, "DOWNLOAD" becomes "com.fenvavio.NourMarMusic.AudioCache.action.DOWNLOAD".
        return new Intent("com.fenvavio.NourMarMusic.AudioCache.action." + action, null, context, AudioCacheService.class);
    }

    private AudioCacheService start(Intent intent)
    {
        // This only creates the service and sends start id 1. Work the service hands to other
        // services waits for Services.runStartedServices.
        return Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1).get();
    }

    /**
     * Downloads url once, then clears the received broadcasts so later awaits match only what
     * follows.
     */
    private AudioCacheService downloaded() throws Exception
    {
        AudioCacheService service = start(intent("DOWNLOAD").putExtra(FROM_URI, url));
        // The download is done by services that this one starts, so run them before DOWNLOADED can
        // arrive.
        Services.runStartedServices();
        receiver.await(DOWNLOADED);
        receiver.received.clear();
        return service;
    }

    @Test
    public void downloadCachesTheFileAndSendsTheAutoplayIntent() throws Exception
    {
        PendingIntent autoplay = PendingIntent.getBroadcast(context, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        AudioCacheService service = start(intent("DOWNLOAD").putExtra(FROM_URI, url)
            .putExtra("com.fenvavio.NourMarMusic.extra.AUTOPLAY", true)
            .putExtra("com.fenvavio.NourMarMusic.extra.AUTOPLAY_INTENT", autoplay));
        Services.runStartedServices();

        assertEquals(url, receiver.await(DOWNLOADED).getStringExtra(FROM_URI));
        assertTrue(service.isCached(url));
        File file = new File(service.getCachePath(url));
        assertEquals(service.getCacheDirectory(), file.getParent());
        assertArrayEquals(TestServer.SONG, Files.readAllBytes(file.toPath()));
        // The autoplay PendingIntent is sent as an application broadcast, not a local one, so look
        // for it in the shadow's list of sent broadcasts.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
            .anyMatch(sent -> "test.AUTOPLAY".equals(sent.getAction())));

        // A second DOWNLOAD of the same url, with start id 2 and no started services run, must
        // answer ALREADY_IN_CACHE with the cached path and leave the foreground.
        service.onStartCommand(intent("DOWNLOAD").putExtra(FROM_URI, url), 0, 2);
        assertEquals(file.getPath(), receiver.await(ALREADY_IN_CACHE).getStringExtra("com.fenvavio.NourMarMusic.extra.TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception
    {
        AudioCacheService service = downloaded();
        File file = new File(service.getCachePath(url));

        // No started services are run here, so the test expects DELETED and the file removal
        // without them.
        service.onStartCommand(intent("DELETE").putExtra(FROM_URI, url), 0, 2);

        assertEquals(url, receiver.await(DELETED).getStringExtra(FROM_URI));
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void savedCacheIsLoadedWhenAClientSwitchesToIt() throws Exception
    {
        AudioCacheService service = downloaded();
        service.onStartCommand(intent("SAVE_CACHE").putExtra(FILENAME, "saved-cache"), 0, 2);
        Services.runStartedServices();
        assertEquals("saved-cache", receiver.await(SAVED).getStringExtra(FILENAME));
        assertTrue(context.getFileStreamPath("saved-cache").exists());

        AudioCacheService.putCache("saved-cache", null);
        // Built without a start intent and reached only through its binder, the way a client
        // reaches the service.
        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        @SuppressWarnings("unchecked") AudioCacheService client =
            ((ServiceBinder<AudioCacheService>) restarted.onBind(new Intent(context, AudioCacheService.class))).getService();
        client.switchCache("saved-cache", false);
        Services.runStartedServices();
        assertEquals("saved-cache", receiver.await(LOADED).getStringExtra(FILENAME));
        assertTrue(client.isCached(url));
        assertEquals(service.getCachePath(url), client.getCachePath(url));

        receiver.received.clear();
        // LOAD_CACHE without FILENAME is expected to reload the cache the client switched to,
        // "saved-cache".
        client.onStartCommand(intent("LOAD_CACHE"), 0, 1);
        Services.runStartedServices();
        assertEquals("saved-cache", receiver.await(LOADED).getStringExtra(FILENAME));

        AudioCacheService other = start(intent("LOAD_CACHE").putExtra(FILENAME, "saved-cache"));
        Services.runStartedServices();
        // The LOADED broadcast from the step above is still in the received list, so awaiting
        // LOADED would return at once. Poll the cache itself instead.
        Services.await(() -> other.isCached(url));

        // An unknown cache file name must end in an ERROR broadcast.
        client.onStartCommand(intent("LOAD_CACHE").putExtra(FILENAME, "no-such-cache"), 0, 2);
        Services.runStartedServices();
        receiver.await(ERROR);
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception
    {
        AudioCacheService service = start(intent("START"));
        service.switchCache("first-cache", false);
        Services.runStartedServices();
        // The download is queued while "first-cache" is current. The switch below happens before
        // it runs, so the result must be recorded in "first-cache" and no longer tracked here.
        service.onStartCommand(intent("DOWNLOAD").putExtra(FROM_URI, url), 0, 2);
        service.switchCache("second-cache", false);

        Services.runStartedServices();

        // UPDATER_SAVED names the cache file the finished download was written into.
        assertEquals("first-cache", receiver.await(UPDATER_SAVED).getStringExtra("com.fenvavio.NourMarMusic.extra.AUDIO_CACHE_FILENAME"));
        assertEquals(url, receiver.await(DOWNLOADED).getStringExtra(FROM_URI));
        AudioCacheMap first = AudioCacheMap.load(context, "first-cache");
        assertTrue(first.isCached(url));
        assertEquals(CacheItem.DownloadState.DOWNLOADED, first.getItem(url).state);
        assertFalse(service.isTracked(url));
    }

    @Test
    public void boundClientReadsTheCache() throws Exception
    {
        AudioCacheService service = downloaded();
        @SuppressWarnings("unchecked") AudioCacheService client =
            ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(context, AudioCacheService.class))).getService();

        assertTrue(client.isCached(url));
        assertEquals("song.mp3", client.getFileName(url));
        assertEquals(client.getCachePath(url), client.getItem(url).path);
        assertEquals(CacheItem.DownloadState.DOWNLOADED, client.getItem(url).state);
    }

    @Test
    public void pastItsCapacityTheMapDropsTheOldestEntryAndDeletesItsFile() throws Exception
    {
        List<String> deleted = new ArrayList<>();
        // Capacity 2. The listener gets key, path and success for each dropped entry.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        File oldest = new File(context.getFilesDir(), "oldest.mp3");
        Files.write(oldest.toPath(), TestServer.SONG);
        map.setPath("oldest", oldest.getPath());
        map.setCached("oldest", true);
        // "second" is only queued and has no file. Adding "third" makes three entries, one past
        // capacity, so "oldest" is dropped.
        map.setState("second", CacheItem.DownloadState.QUEUED);

        map.setState("third", CacheItem.DownloadState.QUEUED);

        // The eviction listener may run off the test thread, so poll for it.
        Services.await(() -> !deleted.isEmpty());
        assertEquals(Arrays.asList("oldest true"), deleted);
        assertFalse(oldest.exists());
        assertFalse(map.contains("oldest"));
        assertTrue(map.contains("second"));
    }

    @Test
    public void mergeFromTakesOnlyTheEntriesThisMapLacks()
    {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath("a", "/mine/a.mp3");
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setPath("a", "/other/a.mp3");
        other.setPath("b", "/other/b.mp3");

        // For the key both maps hold ("a"), this map keeps its own path. Only "b" is copied.
        map.mergeFrom(other);

        assertEquals("/mine/a.mp3", map.getPath("a"));
        assertEquals("/other/b.mp3", map.getPath("b"));
    }
}
