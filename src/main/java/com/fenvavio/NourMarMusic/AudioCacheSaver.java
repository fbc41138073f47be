/*
 * As a foreground IntentService, looks up the in-memory map that AudioCacheService.getCache
 * returns for the intent's FILENAME extra, writes it with AudioCacheMap.save and reports the
 * outcome by a local broadcast carrying the filename. The action starts as ERROR and becomes SAVED
 * only when a map was found and saved.
 */
package com.fenvavio.NourMarMusic;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the audio cache held in memory under a filename to that file in the app's private files.
 */
public class AudioCacheSaver extends IntentService
{
    static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * AudioCacheUpdater also shows this notification, under the same NOTIFICATION_ID; it uses the
     * "audio_cache" channel.
     */
    static Notification createNotification(Context context)
    {
        return new NotificationCompat.Builder(context, "audio_cache")
            .setCategory(Notification.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .build();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // startForeground is called as soon as the service is created, before any intent is
        // handled.
        startForeground(NOTIFICATION_ID, createNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.fenvavio.NourMarMusic.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String action = "com.fenvavio.NourMarMusic.AudioCacheSaver.broadcast.ERROR";
        if (map != null)
        {
            try
            {
                map.save(this, filename);
                action = "com.fenvavio.NourMarMusic.AudioCacheSaver.broadcast.SAVED";
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.fenvavio.NourMarMusic.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
