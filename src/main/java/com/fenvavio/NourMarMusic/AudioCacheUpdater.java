/*
 * Handles only the SET_DOWNLOADED action: it takes the map that AudioCacheService.getCache gives
 * for the AUDIO_CACHE_FILENAME extra, or else loads it from that file, or else starts an empty
 * one. It then marks KEY as cached at PATH in state DOWNLOADED and saves the map back. Any other
 * action is ignored with no broadcast; otherwise a SAVED or ERROR broadcast follows.
 */
package com.fenvavio.NourMarMusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in an audio cache file other than the current one.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.createNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (!"com.fenvavio.NourMarMusic.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;

        String filename = intent.getStringExtra("com.fenvavio.NourMarMusic.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.fenvavio.NourMarMusic.extra.KEY");
        String path = intent.getStringExtra("com.fenvavio.NourMarMusic.extra.PATH");
        String action = "com.fenvavio.NourMarMusic.AudioCacheUpdater.broadcast.SAVED";
        try
        {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null)
            {
                try
                {
                    map = AudioCacheMap.load(this, filename);
                }
                catch (FileNotFoundException e)
                {
                    // A missing file is not an error here: the entry goes into a new map of
                    // default capacity, and save then creates the file.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
            }
            // Each setter goes through obtain, so the first creates the entry and may evict the
            // oldest one; setState keeps the stored progress.
            map.setPath(key, path);
            map.setCached(key, true);
            map.setState(key, CacheItem.DownloadState.DOWNLOADED);
            map.save(this, filename);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            action = "com.fenvavio.NourMarMusic.AudioCacheUpdater.broadcast.ERROR";
        }

        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast repeats every extra of the request, so receivers can tell which key was
        // recorded.
        broadcastIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
