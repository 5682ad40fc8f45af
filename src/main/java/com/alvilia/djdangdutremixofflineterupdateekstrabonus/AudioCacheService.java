/*
 * Keeps one current AudioCacheMap of cached audio items, keyed by download URL and tied to a named
 * cache file. It drives helper services: AudioCacheLoader reads cache files, AudioCacheSaver
 * writes them, FileDownloader fetches audio, and AudioCacheUpdater records downloads that belong
 * to another cache file. Results come back as local broadcasts to four receivers registered in
 * onCreate. Those receivers update the current map and re-announce the results as
 * AudioCache.broadcast.* events. A static registry links file names to maps so they can be
 * switched and merged, and savingFileName and loadingFileName mark the save and load in flight.
 * pendingFiles and activeDownloads decide when the foreground download notification ends and a
 * save of unsaved changes is started.
 */
package com.alvilia.djdangdutremixofflineterupdateekstrabonus;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheListener {
    /**
     * Static, so every instance and any caller of the public static methods share it. It stays
     * null until the first registerCacheMap call with a usable name, which is why getCacheMap
     * checks for null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Empty means no file is selected yet. setCurrentFile treats that case specially and keeps the
     * entries gathered so far, merging them into the first file chosen.
     */
    private String currentFileName = "";
    /**
     * When non-empty, the saver receiver loads this file once the running save ends, whether with
     * SAVED, CANCELLED or ERROR. loadFile and the LOADED branch reset it to empty once that load
     * is under way or done.
     */
    private String pendingFileName = "";
    /**
     * Name of the save in flight. startSaver will not start a second save of the same name while
     * it is set, and the saver receiver ignores results for any other name. It is null until
     * onCreate sets it to empty.
     */
    private String savingFileName;
    /**
     * Name of the load in flight. loadFile skips a repeat request for this name, and the
     * CANCELLED, FILE_NOT_FOUND and ERROR branches only act when the result names it.
     */
    private String loadingFileName;
    /**
     * Both timestamps are wall-clock milliseconds. Example: a status change at 1000 followed by a
     * SAVED result at 1500 leaves no unsaved changes; another change at 1600 makes
     * hasUnsavedChanges true again.
     */
    private long lastModifiedTime;
    private long lastSavedTime;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Attached to every map that becomes current. It turns a map's delete result into a DELETED
     * broadcast, or into an ERROR broadcast that carries the failed path.
     */
    private AudioCacheMap.DeleteListener mapListener =
            new AudioCacheMap.DeleteListener() {
                @Override
                public final void onDeleteResult(String key, String path, boolean success) {
                    if (success) {
                        broadcastDeleted(key, path);
                    } else {
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                    }
                }
            };
    /**
     * Every item status change in the current map passes through here. The time stamp marks the
     * map as changed, and the broadcast carries the status as its enum name. The optional listener
     * is told last.
     */
    private AudioCacheListener.StatusListener statusListener = new AudioCacheListener.StatusListener() {
        @Override
        public final void onStatusChanged(String fileName, CacheItem.CacheStatus status) {
            lastModifiedTime = System.currentTimeMillis();
            Intent localIntent = new Intent();
            localIntent.setAction("com.alvilia.djdangdutremixofflineterupdateekstrabonus.AudioCache.broadcast.STATUS_CHANGE");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.STATUS", status.name());
            localIntent.putExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.FILE", fileName);
            localBroadcastManager.sendBroadcast(localIntent);
            if (listener != null) {
                listener.onStatusChanged(fileName, status);
            }
        }
    };

    /**
     * Runs at construction, before onCreate. onCreate keeps this map and only attaches the status
     * listener, so status changes before onCreate are not time-stamped.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
    /**
     * Set in onCreate; every broadcast helper below assumes onCreate has already run.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of outstanding downloads that hold the foreground notification. Each result handler
     * that decrements it resets it to zero if it would go below, and at zero it starts a save if
     * needed and drops the notification.
     */
    private int activeDownloads;
    /**
     * URLs with a download started here or reported as DOWNLOADING. Every removal sets the field
     * back to null once the set is empty, so readers must handle null.
     */
    private Set<String> pendingFiles;

    /**
     * When non-null, receives each status change after the STATUS_CHANGE broadcast has been sent.
     */
    private AudioCacheListener.StatusListener listener;

    /**
     * Size handed to every AudioCacheMap this service creates, both in field initializers and in
     * selectFile.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    private void showForegroundNotification(Notification notification) {
        // Every download that startDownload hands to the downloader adds one here. The count only
        // falls when a downloader or updater result for a counted URL arrives.
        activeDownloads++;
        // Uses the same notification id that the PROGRESS handler later passes to notify, so
        // progress updates replace this notification rather than adding another.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Null or empty names are ignored. A null map removes the name instead of storing it, since
     * ConcurrentHashMap accepts neither null keys nor null values.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (map != null)
                    cacheMaps.put(fileName, map);
                else
                    cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, for an unknown name, or before any map has been
     * registered.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        AudioCacheMap cacheMap = null;
        if (fileName != null && fileName.length() > 0 && cacheMaps != null)
            cacheMap = cacheMaps.get(fileName);
        return cacheMap;
    }

    /**
     * Writes notfound_<fileName> = true into the private "AudioCacheService" preferences.
     * mergeAndDeleteFile reads the same key and skips any name marked this way. apply() writes
     * asynchronously, and nothing in this class clears the flag.
     */
    private static void markFileNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    String key = "notfound_" + fileName;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The saver is given only the file name, so the map is registered under that name first. A
     * request for the name already being saved is dropped until a result for it resets
     * savingFileName.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (map != null && !fileName.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCacheMap(fileName, map);
                intent.putExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.FILENAME", fileName);
                savingFileName = fileName;
                // ContextCompat starts a foreground service on Android O and later and a plain
                // service before that.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * With no registered map, a map becomes current straight away and a load is started. It is
     * empty unless merge is set, in which case it keeps the entries collected so far.
     * When the LOADED result for this file arrives, the receiver calls this again with merge set.
     * At that point it takes whatever map is registered under the name and folds the in-memory
     * entries into it.
     */
    private void selectFile(String fileName, boolean merge) {
        // A registered map wins over the current one, so switching back to a file selected earlier
        // reuses its map without a new load.
        AudioCacheMap map = getCacheMap(fileName);
        if (map == null) {
            if (!merge) {
                currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
            }
            currentMap.statusListener = statusListener;
            // Registering before loadFile means the LOADED receiver's later call to
            // selectFile(fileName, true) finds a map under this name.
            registerCacheMap(fileName, currentMap);
            loadFile(fileName);
        } else {
            // A map taken from the registry may have been created elsewhere, so both listeners are
            // attached again before it becomes current.
            map.deleteListener = mapListener;
            map.statusListener = statusListener;
            if (merge) {
                // mergeFrom is skipped when the registered map is already the current one; that
                // would merge a map into itself.
                if (currentMap != null && map != currentMap) {
                    map.mergeFrom(currentMap);
                }
            }
            currentMap = map;
        }
        currentFileName = fileName;
    }

    /**
     * Saves under currentFileName only when a status change happened after the last acknowledged
     * save. With no file selected, startSaver ignores the empty name.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, currentMap);
        }
    }

    private void broadcastAlreadyInCache(String url, String filePath) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.alvilia.djdangdutremixofflineterupdateekstrabonus.AudioCache.broadcast.ALREADY_IN_CACHE");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.FROM_URI", url);
        localIntent.putExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    private boolean hasUnsavedChanges() {
        return (lastModifiedTime > lastSavedTime);
    }

    /**
     * Built once and reused, so later PROGRESS updates change only the text and progress of the
     * same builder. The "audio_cache" channel it names is created in onCreate on Android O and
     * later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Both startDownload and the DOWNLOADING handler call this. Since pendingFiles is a set,
     * adding the same URL twice leaves one entry.
     */
    private void trackDownload(String url) {
        if (pendingFiles == null) {
            pendingFiles = new android.support.v4.util.ArraySet<>();
        }
        pendingFiles.add(url);
    }

    /**
     * Always saves the current map, even when fileName is not the current file name. The
     * SAVE_CACHE action can pass such a name.
     */
    private void saveCacheFile(String fileName) {
        startSaver(fileName, currentMap);
    }

    /**
     * Uses startService rather than a foreground start. loadingFileName stays set until a loader
     * result for this name clears it.
     */
    final void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(intent);
                // A file that was waiting for a save to finish is no longer pending once its own
                // load has started.
                if (fileName.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * This and the other item setters are no-ops once onDestroy has set currentMap to null. Any
     * status change they cause goes through statusListener.
     */
    public final void setItemSize(String key, int size) {
        if (currentMap != null) {
            currentMap.setItemSize(key, size);
        }
    }

    public final void setItemSizeAndStatus(String key, int size, CacheItem.CacheStatus status) {
        if (currentMap != null) {
            currentMap.setItemSizeAndStatus(key, size, status);
        }
    }

    public final void setItemStatus(String key, CacheItem.CacheStatus status) {
        if (currentMap != null) {
            currentMap.setItemStatus(key, status);
        }
    }

    final void broadcastDownloaded(String url, String filePath) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.alvilia.djdangdutremixofflineterupdateekstrabonus.AudioCache.broadcast.DOWNLOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.FROM_URI", url);
        localIntent.putExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    public final void setItemFlag(String key, boolean flag) {
        if (currentMap != null) {
            currentMap.setItemFlag(key, flag);
        }
    }

    /**
     * Returns true when the URL is already pending, already cached on disk, or newly queued.
     * Returns false with no map, a null or empty URL, or no network. Example: a first call for url
     * U while online sets U to QUEUED, raises activeDownloads from 0 to 1, starts FileDownloader
     * and adds U to pendingFiles.
     */
    public final boolean startDownload(String url, boolean overwrite, boolean autoPlay, PendingIntent autoPlayPendingIntent) {
        // A repeat request for a pending URL returns before the counter is raised, so one download
        // never holds the notification twice.
        if (isPending(url)) {
            return true;
        }
        if (currentMap != null && url != null && url.length() > 0) {
            // The shortcut needs both the map's downloaded state and the file on disk. If the file
            // has been removed, the code falls through and downloads it again.
            if (!overwrite && currentMap.isDownloaded(url)) {
                String cacheFile = currentMap.getFilePath(url);
                File file = new File(cacheFile);
                if (file.exists()) {
                    // Setting READY goes through statusListener, so even a cache hit marks the map
                    // as changed.
                    currentMap.setItemStatus(url, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(url, cacheFile);
                    return true;
                }
            }
            // Without a connection nothing is queued and the method returns false, leaving the
            // item's status as it was.
            if (NetworkUtils.isConnected()) {
                currentMap.setItemStatus(url, CacheItem.CacheStatus.QUEUED);
                String cacheDirectory = currentMap.getCacheDirectory();
                File dir = new File(cacheDirectory);
                // The result of mkdirs is not checked. It only ensures the cache directory exists
                // before the downloader writes into it.
                dir.mkdirs();
                // The map computes the temp path and then stores it on the item, so the item
                // records where the partial file lives.
                String tempPath = currentMap.getTempPath(url);
                currentMap.setTempPath(url, tempPath);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.FROM_URI", url);
                // TO_PATH is the final cache path from the map, while the temp path stays in the
                // map only.
                downloadIntent.putExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.TO_PATH", currentMap.getFilePath(url));
                downloadIntent.putExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.AUTOPLAY", autoPlay);
                // Tagging the download with the current cache file name lets
                // FileDownloaderReceiver tell results for the current file (active) from those
                // that must go to AudioCacheUpdater.
                downloadIntent.putExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayPendingIntent != null) {
                    downloadIntent.putExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                }
                downloadIntent.putExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.UNACCEPTABLE_MIME_TYPES",
                        mimeTypes);
                // The notification is raised and counted before the downloader is started. Its
                // text is cleared because the shared builder may still hold the name of the
                // previous download.
                showForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                // The URL is tracked only after the start call, so isPending stays false until
                // then.
                startService(downloadIntent);
                trackDownload(url);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an empty string when there is no current map.
     */
    public final String getCacheDirectory() {
        String cacheDir = "";
        if (currentMap != null) {
            cacheDir = currentMap.getCacheDirectory();
        }
        return cacheDir;
    }

    /**
     * Sent both by mapListener and by deleteCachedFile's callback after a successful delete.
     */
    final void broadcastDeleted(String url, String path) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.alvilia.djdangdutremixofflineterupdateekstrabonus.AudioCache.broadcast.DELETED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.FROM_URI", url);
        localIntent.putExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Carries an empty FILE extra and no ERROR_MESSAGE, unlike broadcastErrorMessage.
     */
    final void broadcastError() {
        Intent localIntent = new Intent();
        localIntent.setAction("com.alvilia.djdangdutremixofflineterupdateekstrabonus.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.FILE", "");
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * fileName must be non-null, since length() is called on it first. The loader is started with
     * MERGE_AND_DELETE set, and the LOADED branch of AudioCacheLoaderReceiver then does the merge
     * and the delete.
     */
    public final void mergeAndDeleteFile(String fileName) {
        if (fileName.length() > 0) {
            boolean fileNotFound = false;

            if (fileName.length() > 0) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService",
                        Context.MODE_PRIVATE);
                if (preferences != null) {
                    String key = "notfound_" + fileName;
                    fileNotFound = preferences.getBoolean(key, false);
                }
            }

            // A name marked by markFileNotFound is skipped, so a file that is missing or already
            // merged is not loaded again.
            if (!fileNotFound) {
                // The current file is never merged into itself.
                if (!fileName.equals(currentFileName)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.FILENAME", fileName);
                    intent.putExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Sends the same ERROR action as broadcastError, but with the message and the file or key it
     * concerns.
     */
    final void broadcastErrorMessage(String fileName, String error) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.alvilia.djdangdutremixofflineterupdateekstrabonus.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.ERROR_MESSAGE", error);
        localIntent.putExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * fileName must be non-null. Example: with currentFileName empty, setCurrentFile("a") keeps
     * the in-memory entries, registers them under "a" and loads "a". A later setCurrentFile("b")
     * registers the map under "a", saves it, and then selects "b" with a fresh or registered map.
     */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (currentMap != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                // The first selection merges, so entries gathered before any file was chosen are
                // kept.
                if (currentFileName == null || currentFileName.length() <= 0) {
                    selectFile(fileName, true);
                    return;
                }
                // The outgoing map stays registered under its old name, so switching back finds it
                // through getCacheMap without reloading.
                registerCacheMap(currentFileName, currentMap);
                saveCacheFile(currentFileName);
            }
            // Also reached when currentMap is null, which happens after onDestroy; in that case no
            // save of the previous file is attempted.
            selectFile(fileName, false);
        }
    }

    /**
     * Returns false for a null URL or when nothing is pending.
     */
    final boolean isPending(String url) {
        boolean pending = false;
        if (pendingFiles != null && url != null) {
            pending = pendingFiles.contains(url);
        }
        return pending;
    }

    public final boolean downloadFile(String url) {
        return startDownload(url, false, false, null);
    }

    /**
     * Only asks FileDownloader to cancel. The status change and the counter decrement happen when
     * its CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String url) {
        if (currentMap != null && url != null && url.length() > 0) {
            CacheItem.CacheStatus status = currentMap.getItemStatus(url);
            // Items in any other status, including ones that are already finished, are left alone.
            if (status == CacheItem.CacheStatus.QUEUED ||
                    status == CacheItem.CacheStatus.DOWNLOADING) {
                // The cancel intent carries the current file name, so the resulting CANCELLED
                // broadcast counts as active.
                Intent cancelIntent = new Intent("com.alvilia.djdangdutremixofflineterupdateekstrabonus.FileDownloader.action.CANCEL",
                        null, getApplicationContext(),
                        FileDownloader.class);
                cancelIntent.putExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.FROM_URI", url);
                cancelIntent.putExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true whenever the item is marked downloaded while online, even if its path is empty
     * or the file is already gone. It returns false offline, for a null or empty URL, or for an
     * item that is not downloaded.
     */
    public final boolean deleteCachedFile(String url) {
        boolean queued = false;
        if (currentMap != null && url != null) {
            if (url.length() > 0) {
                // A network connection is required here even though the delete itself is local.
                if (NetworkUtils.isConnected()) {
                    // Items not marked downloaded are left untouched and the method returns false.
                    if (currentMap.isDownloaded(url)) {
                        final String path = currentMap.getFilePath(url);
                        if (path != null && path.length() > 0) {
                            File file = new File(path);
                            if (file.exists()) {
                                FileDeleteTask deleteTask = new FileDeleteTask(
                                        new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public final void onDeleted(boolean success) {
                                                if (success) {
                                                    // The callback runs after the delete finishes, so it
                                                    // changes whichever map is current at that time, if any.
                                                    setItemFlag(url, false);
                                                    setItemStatus(url, CacheItem.CacheStatus.READY);
                                                    broadcastDeleted(url, path);
                                                } else {
                                                    broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                                                }
                                            }
                                        });

                                deleteTask.execute(path);
                            } else {
                                // When the file is already missing, the item is reset the same way
                                // as after a successful delete, but no DELETED broadcast is sent.
                                currentMap.setItemFlag(url, false);
                                currentMap.setItemStatus(url, CacheItem.CacheStatus.READY);
                            }
                        }
                        queued = true;
                    }
                }
            }
        }
        return queued;
    }

    /**
     * Without a current map, a new empty item is returned; otherwise the map's own result is
     * passed through.
     */
    public final CacheItem getCacheItem(String url) {
        CacheItem item = null;
        if (currentMap != null) {
            item = currentMap.getCacheItem(url);
        } else {
            // Reached only after onDestroy has cleared currentMap, or if the field is otherwise
            // null.
            item = CacheItem.createEmpty();
        }
        return item;
    }

    /**
     * This method and the following getters fall back to false or an empty string when there is no
     * current map.
     */
    public final boolean containsFile(String filePath) {
        boolean contains = false;
        if (currentMap != null) {
            contains = currentMap.containsFile(filePath);
        }
        return contains;
    }

    public final boolean isDownloaded(String filePath) {
        boolean downloaded = false;
        if (currentMap != null) {
            downloaded = currentMap.isDownloaded(filePath);
        }
        return downloaded;
    }

    public final String getFilePath(String key) {
        String path = "";
        if (currentMap != null) {
            path = currentMap.getFilePath(key);
        }
        return path;
    }

    public final String getFileName(String key) {
        String filename = "";
        if (currentMap != null) {
            filename = currentMap.getFileName(key);
        }
        return filename;
    }

    /**
     * Sent after a LOADED result selects the current file, and after a successful
     * merge-and-delete.
     */
    final void broadcastLoaded(String fileName) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.alvilia.djdangdutremixofflineterupdateekstrabonus.AudioCache.broadcast.LOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Sent by the saver receiver and the loader receiver for a cancel that matches the save or
     * load in flight.
     */
    final void broadcastCancelled(String fileName) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.alvilia.djdangdutremixofflineterupdateekstrabonus.AudioCache.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this service instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any receiver is registered or any broadcast helper runs.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on, and the download notification names
        // this channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // The channel is low importance, hidden on the lock screen, and shows no badge, lights
            // or vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map, or the shared AudioCacheMap.EMPTY_MAP, with a fresh one before
        // the status listener is attached.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY_MAP) {
            currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
        }
        // Attaching the listener here makes status changes on the initial map time-stamp and
        // broadcast.
        currentMap.statusListener = statusListener;
        // Each receiver is registered only when its field is null, so a second onCreate on the
        // same object does not register it twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alvilia.djdangdutremixofflineterupdateekstrabonus.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.alvilia.djdangdutremixofflineterupdateekstrabonus.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.alvilia.djdangdutremixofflineterupdateekstrabonus.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.alvilia.djdangdutremixofflineterupdateekstrabonus.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.alvilia.djdangdutremixofflineterupdateekstrabonus.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alvilia.djdangdutremixofflineterupdateekstrabonus.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.alvilia.djdangdutremixofflineterupdateekstrabonus.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.alvilia.djdangdutremixofflineterupdateekstrabonus.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Registering the saver receiver is also where savingFileName moves from null to
                // empty; the loader block does the same for loadingFileName.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alvilia.djdangdutremixofflineterupdateekstrabonus.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.alvilia.djdangdutremixofflineterupdateekstrabonus.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.alvilia.djdangdutremixofflineterupdateekstrabonus.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.alvilia.djdangdutremixofflineterupdateekstrabonus.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alvilia.djdangdutremixofflineterupdateekstrabonus.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.alvilia.djdangdutremixofflineterupdateekstrabonus.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.alvilia.djdangdutremixofflineterupdateekstrabonus.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered before the final save, so this instance does not see that save's
     * result.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before currentMap is nulled, because startSaver registers and saves the current
        // map.
        saveIfChanged();
        if (currentMap != null) {
            // Detaching the listeners stops a map still held in the static registry from calling
            // back into this destroyed service.
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        // With currentMap null, the public methods become no-ops and startDownload returns false.
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Assumes a non-null intent with an action; START_NOT_STICKY means the system does not
        // restart the service with a null intent. Unknown actions fall through and change nothing.
        String action = intent.getAction();
        if (action.equals("com.alvilia.djdangdutremixofflineterupdateekstrabonus.AudioCache.action.START")) {
            // Nothing to do for this action
        } else if (action.equals("com.alvilia.djdangdutremixofflineterupdateekstrabonus.AudioCache.action.SAVE_CACHE")) {
            String key = intent.getStringExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current file. If no file is selected
            // either, startSaver or loadFile ignores the empty name.
            if ((key == null || key.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
                key = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save runs only when there are unsaved changes. Without
            // it, the save always runs, subject to startSaver's own checks.
            boolean onlyIfChanged = intent.getBooleanExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCacheFile(key);
            }
        } else if (action.equals("com.alvilia.djdangdutremixofflineterupdateekstrabonus.AudioCache.action.LOAD_CACHE")) {
            String key = intent.getStringExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.FILENAME");
            if ((key == null || key.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
                key = currentFileName;
            }
            // A null key, with no current file to fall back on, is ignored by loadFile.
            loadFile(key);
        } else if (action.equals("com.alvilia.djdangdutremixofflineterupdateekstrabonus.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action
        } else if (action.equals("com.alvilia.djdangdutremixofflineterupdateekstrabonus.AudioCache.action.DOWNLOAD")) {
            String fromUrl = intent.getStringExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.AUTOPLAY_INTENT");
            // The return value is dropped, so a failed start, for example when offline, produces
            // no broadcast from here.
            startDownload(fromUrl, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.alvilia.djdangdutremixofflineterupdateekstrabonus.AudioCache.action.DELETE")) {
            String fromUrl = intent.getStringExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.FROM_URI");
            deleteCachedFile(fromUrl);
        }

        // Not sticky: after the process is killed, the system does not recreate the service just
        // to redeliver commands.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * Handles results from AudioCacheSaver. Each branch acts only when the result's FILENAME
     * matches savingFileName, so results for stale or unknown names are ignored. Each matching
     * branch clears savingFileName and then starts any pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.alvilia.djdangdutremixofflineterupdateekstrabonus.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.FILENAME");
                // A null FILENAME never matches, because savingFileName is compared only after the
                // null check.
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Only this acknowledgement moves lastSavedTime. A save that is cancelled or
                    // fails leaves the map counted as unsaved.
                    lastSavedTime = System.currentTimeMillis();
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.alvilia.djdangdutremixofflineterupdateekstrabonus.AudioCache.broadcast.SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(localIntent);
                    savingFileName = "";

                    // The pending file's load starts only after the save has ended, so the saved
                    // data and the load do not overlap.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.alvilia.djdangdutremixofflineterupdateekstrabonus.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // A cancelled save is re-announced with the file name; a failed save sends
                    // only a generic error.
                    broadcastCancelled(fileName);
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.alvilia.djdangdutremixofflineterupdateekstrabonus.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheLoader. A result with MERGE_AND_DELETE comes from
     * mergeAndDeleteFile; any other result concerns the current file or the load in flight.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.alvilia.djdangdutremixofflineterupdateekstrabonus.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.MERGE_AND_DELETE", false);
                    // Example: with "a" current, mergeAndDeleteFile("old") loads "old". Here the
                    // map registered under "old" takes in the current entries and becomes current
                    // under "a". The "old" file is then deleted, marked not found and
                    // unregistered.
                    if (mergeAndDelete) {
                        boolean merged = false;
                        if (fileName.length() > 0) {
                            // Guards against merging the current file into itself, in case it
                            // became current after the request was sent.
                            if (!fileName.equals(currentFileName)) {
                                // If no map is registered under the loaded name, merged stays
                                // false and nothing is broadcast.
                                AudioCacheMap mapToMerge = getCacheMap(fileName);
                                if (mapToMerge != null) {
                                    if (mapToMerge != null) {
                                        mapToMerge.deleteListener = mapListener;
                                        mapToMerge.statusListener = statusListener;
                                        // mergeFrom is skipped when the two maps are the same
                                        // object or when there is no current map.
                                        if (mapToMerge != currentMap && currentMap != null) {
                                            mapToMerge.mergeFrom(currentMap);
                                        }
                                        // The map that was merged into replaces the current map,
                                        // so the current file now holds both sets of entries.
                                        currentMap = mapToMerge;
                                        registerCacheMap(currentFileName, currentMap);
                                    }
                                    // The loaded file is looked up in the app's private files
                                    // directory by its bare name. The delete result is not used.
                                    File cacheFile = getFileStreamPath(fileName);
                                    String filePath = cacheFile.getAbsolutePath();
                                    if (cacheFile.exists()) {
                                        FileDeleteTask deleteTask = new FileDeleteTask(
                                                new FileDeleteTask.DeleteCallback() {
                                                    @Override
                                                    public final void onDeleted(boolean success) {
                                                    }
                                                });
                                        deleteTask.execute(filePath);
                                    }
                                    // Marking the name stops mergeAndDeleteFile from trying the
                                    // same file again.
                                    markFileNotFound(AudioCacheService.this, fileName);
                                    if (cacheMaps != null) {
                                        // Removes only the old name; the merged map stays
                                        // registered under currentFileName.
                                        cacheMaps.remove(fileName);
                                    }
                                    merged = true;
                                }
                            }
                        }
                        if (merged) {
                            // Stamping the time makes the merged map count as unsaved, so the next
                            // saveIfChanged writes it.
                            lastModifiedTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // Merge mode takes the map registered under this name and merges in the
                        // entries collected while the load ran.
                        selectFile(fileName, true);
                        if (fileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        // The loaded map differs from what was last saved, so it is marked as
                        // changed.
                        lastModifiedTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // Clearing the in-flight name allows a later loadFile of the same name.
                        loadingFileName = "";

                    }
                }
            } else if ("com.alvilia.djdangdutremixofflineterupdateekstrabonus.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.FILENAME");
                // Only a cancel for the load in flight is re-announced, and that load's name is
                // cleared.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.alvilia.djdangdutremixofflineterupdateekstrabonus.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.MERGE_AND_DELETE", false);
                // A missing file during merge-and-delete is only marked, so it is not retried; no
                // error is broadcast.
                if (mergeAndDelete) {
                    markFileNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    // A missing current cache file is reported as a generic error.
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.alvilia.djdangdutremixofflineterupdateekstrabonus.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader results. A result is active when it is tagged with the current file
     * name; otherwise it is handled only if the current map already knows the URL. A DOWNLOADED
     * result that is not active is also passed to AudioCacheUpdater for the file it is tagged
     * with.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean active = false;
            // The tag is the currentFileName that startDownload or cancelDownload put into the
            // intent. Results for a file that has since been switched out are not active.
            String fileName = intent.getStringExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.AUDIO_CACHE_FILENAME");
            if (fileName != null && fileName.equals(currentFileName)) {
                active = true;
            }
            if ("com.alvilia.djdangdutremixofflineterupdateekstrabonus.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // containsFile is evaluated only when the result is not active.
                    boolean contains = active || currentMap.containsFile(fromUri);
                    if (contains) {
                        String filePath = intent.getStringExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.TO_PATH");
                        currentMap.setItemStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        // Downloads first seen through this broadcast are also added to
                        // pendingFiles, so their later results pass the isPending check.
                        trackDownload(fromUri);
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.alvilia.djdangdutremixofflineterupdateekstrabonus.AudioCache.broadcast.DOWNLOADING");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.FROM_URI", fromUri);
                        localIntent.putExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.TO_PATH", filePath);
                        localBroadcastManager.sendBroadcast(localIntent);
                    }
                }
            }
            if ("com.alvilia.djdangdutremixofflineterupdateekstrabonus.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean contains = active || currentMap.containsFile(fromUri);
                    if (contains) {
                        String filePath = intent.getStringExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.TO_PATH");
                        // The flag is set before the status, so listeners that react to DOWNLOADED
                        // see the item flagged.
                        currentMap.setItemFlag(fromUri, true);
                        currentMap.setItemStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.AUTOPLAY", false);
                        // An autoplay PendingIntent that has been cancelled is ignored without any
                        // broadcast.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the URL is removed from pendingFiles, because removing
                        // it first would make isPending false.
                        boolean shouldDecrement = active || isPending(fromUri);
                        if (pendingFiles != null) {
                            // Unlike the CANCELLED and ERROR branches, the URL is removed from
                            // pendingFiles whether or not the counter is decremented.
                            pendingFiles.remove(fromUri);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }
                        broadcastDownloaded(fromUri, filePath);

                        // Example: two downloads raise the count to 2. The first DOWNLOADED result
                        // drops it to 1 and the notification stays. The second drops it to 0,
                        // which starts a save if needed and removes the notification.
                        if (shouldDecrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Also runs when the URL was found in the current map but the result is tagged
                    // with another file, so both maps can end up recording the download.
                    if (!active) {
                        // The download belongs to another cache file, so let the updater record it there
                        String filePath = intent.getStringExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty()) {
                            if (fromUri != null && !fromUri.isEmpty()) {
                                if (filePath != null && !filePath.isEmpty()) {
                                    // Copies all of the downloader's extras, including AUTOPLAY
                                    // and AUTOPLAY_INTENT, then sets the target file name and adds
                                    // KEY and PATH.
                                    Intent saveUrlIntent = new Intent("com.alvilia.djdangdutremixofflineterupdateekstrabonus.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        saveUrlIntent.putExtras(intent.getExtras());
                                    }
                                    saveUrlIntent.putExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.AUDIO_CACHE_FILENAME", fileName);
                                    saveUrlIntent.putExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.KEY", fromUri);
                                    saveUrlIntent.putExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.PATH", filePath);
                                    // Started as a foreground service, the same way startSaver
                                    // starts AudioCacheSaver.
                                    ContextCompat.startForegroundService(AudioCacheService.this, saveUrlIntent);
                                }
                            }
                        }
                    }
                }
            } else if ("com.alvilia.djdangdutremixofflineterupdateekstrabonus.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean contains = active || currentMap.containsFile(fromUri);
                    if (contains) {
                        // Both counts default to 0 when the downloader leaves them out.
                        long progressBytes = intent.getLongExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.TOTAL_BYTES", 0L);
                        String displayName = "";
                        String destinationPath = intent.getStringExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.TO_PATH");
                        // Without a TO_PATH, the notification text stays empty.
                        if (destinationPath != null) {
                            displayName = destinationPath;
                            // Example: "/data/cache/song.mp3" becomes "song.mp3". A backslash is
                            // searched only when the path has no '/'.
                            int index = displayName.lastIndexOf('/');
                            if (index < 0) {
                                index = displayName.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                displayName = displayName.substring(index + 1);
                            }
                        }
                        // The long byte counts are cast to int for setProgress, and the bar is
                        // shown as determinate.
                        Notification notification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Uses the foreground notification's id, so this updates it in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.alvilia.djdangdutremixofflineterupdateekstrabonus.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean contains = active || currentMap.containsFile(fromUri);
                    if (contains) {
                        // The item is marked CANCELLED even when the download was never counted
                        // here.
                        currentMap.setItemStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        boolean shouldDecrement = active || isPending(fromUri);
                        if (shouldDecrement) {
                            // Here the URL leaves pendingFiles only when the counter is also
                            // decremented.
                            if (pendingFiles != null) {
                                pendingFiles.remove(fromUri);
                                if (pendingFiles.isEmpty()) {
                                    pendingFiles = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.alvilia.djdangdutremixofflineterupdateekstrabonus.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean contains = active || currentMap.containsFile(fromUri);
                    if (contains) {
                        currentMap.setItemStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        // The downloader's message is sent in the FILE extra of a new ERROR
                        // broadcast. Without a message, the generic error is sent.
                        String error = intent.getStringExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            Intent localIntent = new Intent();
                            localIntent.setAction("com.alvilia.djdangdutremixofflineterupdateekstrabonus.AudioCache.broadcast.ERROR");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            localIntent.putExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.FILE", error);
                            localBroadcastManager.sendBroadcast(localIntent);
                        } else {
                            broadcastError();
                        }
                        // Same counting rule as for CANCELLED: active results or pending URLs
                        // release one slot of the notification.
                        boolean shouldDecrement = active || isPending(fromUri);
                        if (shouldDecrement) {
                            if (pendingFiles != null) {
                                pendingFiles.remove(fromUri);
                                if (pendingFiles.isEmpty()) {
                                    pendingFiles = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads for cache files other than
     * the current one. Only keys still in pendingFiles decrement activeDownloads; a SAVED result
     * announces DOWNLOADED either way.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Autoplay is read from the updater's result, which is how an autoplay request reaches
            // the player for a download tagged with another file.
            if ("com.alvilia.djdangdutremixofflineterupdateekstrabonus.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.KEY");
                if (key != null && key.length() > 0) {
                    String filePath = intent.getStringExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A key that was already removed, for example by the DOWNLOADED branch that
                    // forwarded it, is not counted a second time.
                    boolean shouldDecrement = isPending(key);
                    if (shouldDecrement) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(key);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }

                        // Broadcast after the key is removed and before the counter changes, so
                        // listeners see the URL as no longer pending.
                        broadcastDownloaded(key, filePath);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Keys that are not pending still produce a DOWNLOADED broadcast, but they
                        // do not affect the counter.
                        broadcastDownloaded(key, filePath);
                    }
                }
            } else if ("com.alvilia.djdangdutremixofflineterupdateekstrabonus.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Cancelled or failed updates produce no broadcast. They only release the
                    // pending key and its slot of the notification.
                    boolean shouldDecrement = isPending(key);
                    if (shouldDecrement) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(key);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }
                        // Same floor-at-zero rule as the downloader branches: reaching zero starts
                        // a save if needed and removes the notification.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.alvilia.djdangdutremixofflineterupdateekstrabonus.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean shouldDecrement = isPending(key);
                    if (shouldDecrement) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(key);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
