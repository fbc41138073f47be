package com.fenvavio.NourMarMusic;

/**
 * What the audio cache tells its clients.
 */
public interface AudioCacheApi
{
    interface ItemStatusListener
    {
        void onStatusChanged(String key, CacheItem.DownloadState state);
    }
}
