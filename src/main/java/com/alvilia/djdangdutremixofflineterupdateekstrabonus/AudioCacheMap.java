/*
 * Keeps per-URL download state for audio files in a size-bounded, least-recently-used map and
 * saves it as JSON in the app's private files. Item access goes through getOrAdd or items.get
 * under this object's lock, and each such access moves the item to the newest end of the order.
 * When a put takes the map past cacheSize, the oldest item is evicted; if it is marked downloaded,
 * its file on disk is deleted and deleteListener gets the result. Status changes reach
 * statusListener after the lock is released. readFile and writeFile convert between the map and a
 * JSON object keyed by URL.
 */
package com.alvilia.djdangdutremixofflineterupdateekstrabonus;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by audio URL. It holds at most cacheSize items: adding
 * one more drops the least recently used item and deletes its downloaded file.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    /**
     * Built with cacheSize 0, so any item put into it is evicted by that same put.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    /**
     * Told only by setItemStatus and setItemSizeAndStatus; when null, status changes reach no one.
     */
    public AudioCacheListener.StatusListener statusListener;
    public DeleteListener deleteListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int cacheSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument true orders entries by access, so get and put move a key to the end
        // and the eldest entry is the least recently used; removeEldestEntry runs after every put.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Example with cacheSize 2: adding a third key makes size() 3, so the least
                // recently used key is removed and the map is back to 2 items.
                if (size() <= cacheSize) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                // Only items marked downloaded have a file to delete; the path is the item's own
                // filePath, or, when that is empty, the music folder plus the URL's file name.
                if (item.downloaded) {
                    String path = getFilePath(eldest.getKey(), item);
                    boolean success = new File(path).delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onDeleteResult(eldest.getKey(), path, success);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Stores an empty item for a key not seen before, so every setter also works on new keys; that
     * put may evict the eldest item.
     */
    private CacheItem getOrAdd(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.createEmpty();
            items.put(key, item);
        }
        return item;
    }

    private void notifyStatus(String key, CacheItem.CacheStatus status) {
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    /**
     * Locks this map and then other; entries are put in other's iteration order, each put can
     * evict the eldest once cacheSize is exceeded, and the item objects end up shared by both
     * maps.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    public synchronized void setItemSize(String key, int size) {
        getOrAdd(key).size = size;
    }

    /**
     * The item changes under the lock, but the listener is called after the lock is released, so
     * it runs without holding this map.
     */
    public void setItemSizeAndStatus(String key, int size, CacheItem.CacheStatus status) {
        synchronized (this) {
            CacheItem item = getOrAdd(key);
            item.size = size;
            item.status = status;
        }
        notifyStatus(key, status);
    }

    public void setItemStatus(String key, CacheItem.CacheStatus status) {
        synchronized (this) {
            getOrAdd(key).status = status;
        }
        notifyStatus(key, status);
    }

    public synchronized void setItemFlag(String key, boolean flag) {
        getOrAdd(key).downloaded = flag;
    }

    public synchronized void setFilePath(String key, String path) {
        getOrAdd(key).filePath = path;
    }

    public synchronized void setTempPath(String key, String path) {
        getOrAdd(key).tempPath = path;
    }

    /**
     * An unknown key reads as READY and is not added to the map.
     */
    public synchronized CacheItem.CacheStatus getItemStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.CacheStatus.READY;
    }

    /**
     * For an unknown key a new empty item is returned without being stored, so changes made to it
     * never reach the map.
     */
    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.createEmpty();
    }

    /**
     * containsKey does not count as an access, so this check leaves the least-recently-used order
     * unchanged, unlike the getters that call items.get.
     */
    public synchronized boolean containsFile(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public String getCacheDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
                .getAbsolutePath();
    }

    /**
     * The last path segment of the URL, without its query: "http://host/a/song.mp3?x=1" gives
     * "song.mp3".
     */
    public String getFileName(String key) {
        String name = key != null ? Uri.parse(key).getLastPathSegment() : null;
        return name != null ? name : "";
    }

    /**
     * The lookup counts as an access and moves the item to the newest end.
     */
    public synchronized String getFilePath(String key) {
        return getFilePath(key, items.get(key));
    }

    private String getFilePath(String key, CacheItem item) {
        if (item != null && item.filePath.length() > 0) {
            return item.filePath;
        }
        return new File(getCacheDirectory(), getFileName(key)).getAbsolutePath();
    }

    /**
     * Built from the resolved file path, not from the item's tempPath field: a path ending in
     * song.mp3 gives song.mp3.tmp.
     */
    public String getTempPath(String key) {
        return getFilePath(key) + ".tmp";
    }

    /**
     * Reads a map written by writeFile from the app's files folder.
     */
    static AudioCacheMap readFile(Context context, String fileName, int cacheSize)
            throws IOException {
        // The whole file is read into memory before parsing.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (FileInputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the file, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        // No delete listener is set. If the file has more than cacheSize entries, earlier entries
        // are evicted as later ones are put, and an evicted downloaded item still has its file
        // deleted.
        AudioCacheMap map = new AudioCacheMap(cacheSize, null);
        try {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject entry = json.getJSONObject(key);
                CacheItem item = CacheItem.createEmpty();
                // path, size and downloaded are optional and default to an empty string, 0 and
                // false; status is required and must name a CacheStatus constant.
                item.filePath = entry.optString("path");
                item.size = entry.optInt("size");
                item.status = CacheItem.CacheStatus.valueOf(entry.getString("status"));
                item.downloaded = entry.optBoolean("downloaded");
                map.items.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            // A missing status and an unknown status name both end here, so callers see bad
            // content as an IOException, just like a read failure.
            throw new IOException("Not an audio cache file: " + fileName, e);
        }
        return map;
    }

    /**
     * Writes each item with the four fields readFile expects; holding the lock keeps items from
     * changing during the copy, and iterating does not change the access order.
     */
    synchronized void writeFile(Context context, String fileName) throws IOException {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject()
                        .put("path", item.filePath)
                        .put("size", item.size)
                        .put("status", item.status.name())
                        .put("downloaded", item.downloaded));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces any earlier content of the file.
        try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
