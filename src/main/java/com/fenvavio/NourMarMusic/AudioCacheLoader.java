/*
 * Loads the audio cache file named by the intent's FILENAME extra on the IntentService worker
 * thread and hands the map to AudioCacheService.putCache under that name. It then sends a local
 * broadcast whose action is LOADED, FILE_NOT_FOUND or ERROR, carrying the filename and the
 * incoming MERGE_AND_DELETE flag (false when absent).
 */
package com.fenvavio.NourMarMusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an audio cache file of the app's private files into memory, where AudioCacheService takes it.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.fenvavio.NourMarMusic.extra.FILENAME");
        String action = "com.fenvavio.NourMarMusic.AudioCacheLoader.broadcast.LOADED";
        try
        {
            // putCache runs only when load returns, so after a failure nothing is stored for the
            // filename.
            AudioCacheService.putCache(filename, AudioCacheMap.load(this, filename));
        }
        catch (FileNotFoundException e)
        {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first;
            // this reports a missing file apart from an unreadable one.
            action = "com.fenvavio.NourMarMusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
            e.printStackTrace();
            action = "com.fenvavio.NourMarMusic.AudioCacheLoader.broadcast.ERROR";
        }

        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.fenvavio.NourMarMusic.extra.FILENAME", filename);
        broadcastIntent.putExtra("com.fenvavio.NourMarMusic.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.fenvavio.NourMarMusic.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
