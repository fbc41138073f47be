/*
 * Keeps the audio cache entries in a LinkedHashMap in insertion order, so updating an existing key
 * never moves it and the first entry is the oldest. Setters go through obtain, which creates a
 * missing entry and adds it through put; put drops the oldest entries past capacity and deletes
 * their cached files on a FileDeleteTask. Every method but getDirectory and createPath is
 * synchronized on the map, and statusListener is called while that lock is held. save and load
 * keep the entries in order as a JSON array in the app's private files.
 */
package com.fenvavio.NourMarMusic;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of the audio cache by key (the audio URL), at most capacity of them: past it the
 * oldest entry is dropped and its file deleted. It is saved to, and loaded from, a file in the
 * app's private files.
 */
public class AudioCacheMap
{
    /**
     * With capacity 0, put drops each new entry at once, so setters on EMPTY change an item that
     * is not kept and reads give defaults.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface FileDeleteListener
    {
        void onFileDeleted(String key, String path, boolean success);
    }

    public AudioCacheApi.ItemStatusListener statusListener;
    public FileDeleteListener deleteListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, FileDeleteListener deleteListener)
    {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String key)
    {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        // A missing key gets a fresh default item that is not stored, so writes to it are lost;
        // setters use obtain instead.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String key)
    {
        return getItem(key).cached;
    }

    public synchronized void setCached(String key, boolean cached)
    {
        obtain(key).cached = cached;
    }

    public synchronized String getPath(String key)
    {
        return getItem(key).path;
    }

    public synchronized void setPath(String key, String path)
    {
        obtain(key).path = path;
    }

    public synchronized String getFileName(String key)
    {
        // An unknown key has an empty path, which gives an empty name.
        return new File(getPath(key)).getName();
    }

    public String getDirectory()
    {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "NourMarMusic").getAbsolutePath();
    }

    public String createPath(String key)
    {
        // URLUtil guesses the file name from the URL key; no entry is created.
        return new File(getDirectory(), URLUtil.guessFileName(key, null, null)).getAbsolutePath();
    }

    public synchronized void setState(String key, CacheItem.DownloadState state)
    {
        setProgressAndState(key, obtain(key).progress, state);
    }

    public synchronized void setProgress(String key, int progress)
    {
        obtain(key).progress = progress;
    }

    public synchronized void setProgressAndState(String key, int progress, CacheItem.DownloadState state)
    {
        CacheItem item = obtain(key);
        item.progress = progress;
        // Progress is stored on every call, but the listener fires only when the state actually
        // changes.
        if (item.state == state) return;
        item.state = state;
        if (statusListener != null) statusListener.onStatusChanged(key, state);
    }

    /**
     * Takes the other map's entries that this one lacks.
     */
    public synchronized void mergeFrom(AudioCacheMap other)
    {
        // Iterates a copy of the other map's entries; the CacheItem objects themselves end up
        // shared by both maps, and adding them may evict this map's oldest entries.
        for (Map.Entry<String, CacheItem> entry : new LinkedHashMap<>(other.items).entrySet())
        {
            if (!items.containsKey(entry.getKey())) put(entry.getKey(), entry.getValue());
        }
    }

    private CacheItem obtain(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    private void put(String key, CacheItem item)
    {
        items.put(key, item);
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        // The new entry is last, so eviction removes older entries first: with capacity 2 holding
        // a and b, putting c removes a and stops at size 2.
        while (items.size() > capacity && oldest.hasNext())
        {
            Map.Entry<String, CacheItem> entry = oldest.next();
            oldest.remove();
            final String droppedKey = entry.getKey();
            final String path = entry.getValue().path;
            // Only a cached entry with a path has a file to delete; deleteListener is read when
            // the task completes, on the main thread.
            if (entry.getValue().cached && path.length() > 0)
            {
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
                {
                    @Override
                    public void onComplete(boolean result)
                    {
                        if (deleteListener != null) deleteListener.onFileDeleted(droppedKey, path, result);
                    }
                }).execute(path);
            }
        }
    }

    public synchronized void save(Context context, String filename) throws IOException
    {
        try
        {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                CacheItem item = entry.getValue();
                // Entries are written in map order, so the puts in load restore the same eviction
                // order.
                array.put(new JSONObject().put("key", entry.getKey()).put("path", item.path)
                    .put("cached", item.cached).put("state", item.state.name()).put("progress", item.progress));
            }
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
            {
                out.write(array.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        catch (JSONException e)
        {
            throw new IOException("Unable to write audio cache " + filename, e);
        }
    }

    public static AudioCacheMap load(Context context, String filename) throws IOException
    {
        // The loaded map has the default capacity and no delete listener; if the file holds more
        // entries than that, the oldest are evicted as they are put and their cached files
        // deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        // A missing file makes openFileInput throw FileNotFoundException, which passes out
        // unwrapped so callers can tell it apart.
        try (InputStream in = context.openFileInput(filename))
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) bytes.write(buffer, 0, count);

            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++)
            {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.path = object.getString("path");
                item.cached = object.getBoolean("cached");
                item.state = CacheItem.DownloadState.valueOf(object.getString("state"));
                item.progress = object.getInt("progress");
                map.put(object.getString("key"), item);
            }
        }
        catch (JSONException | IllegalArgumentException e)
        {
            // Malformed JSON, a missing field, or an unknown state name (valueOf throws
            // IllegalArgumentException) all become an IOException.
            throw new IOException("Unreadable audio cache " + filename, e);
        }
        return map;
    }
}
