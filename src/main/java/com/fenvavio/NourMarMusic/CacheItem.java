package com.fenvavio.NourMarMusic;

/**
 * An entry of the audio cache: where its file is, whether the file is cached, and its download.
 */
public class CacheItem
{
    public enum DownloadState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public boolean cached;
    public DownloadState state = DownloadState.READY;
    public int progress;

    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
