/*
 * Marks one audio URL as downloaded in a named cache file and saves that file, from a background
 * service that runs in the foreground. If AudioCacheService already holds a map under that name,
 * that map is changed in place. Otherwise the file is read, or a new empty map is used when the
 * file does not exist. The path, the downloaded flag and the DOWNLOADED status are set in that
 * order, and the map is written back. A local broadcast then reports SAVED with all of the
 * request's extras, or ERROR with only the key.
 */
package com.alvilia.djdangdutremixofflineterupdateekstrabonus;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: SET_DOWNLOADED marks
 * extra.KEY downloaded at extra.PATH in the file extra.AUDIO_CACHE_FILENAME and broadcasts SAVED
 * with the request's extras, or ERROR. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored, and nothing is broadcast for it.
        if (!"com.alvilia.djdangdutremixofflineterupdateekstrabonus.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.KEY");
        Intent localIntent = new Intent();
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            // Changing the registered map keeps it the same as the file written below; a map read
            // here lives only for this request.
            if (map == null) {
                try {
                    map = AudioCacheMap.readFile(this, fileName, AudioCacheService.getDefaultCacheSize());
                } catch (FileNotFoundException e) {
                    // A missing file is not an error here: the entry goes into a new map, and
                    // writeFile creates the file.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            map.setFilePath(key, intent.getStringExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.PATH"));
            map.setItemFlag(key, true);
            // setItemStatus also tells the map's status listener, if one is set, after releasing
            // the map's lock.
            map.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            map.writeFile(this, fileName);
            localIntent.setAction("com.alvilia.djdangdutremixofflineterupdateekstrabonus.AudioCacheUpdater.broadcast.SAVED");
            localIntent.putExtras(intent.getExtras());
        } catch (IOException e) {
            e.printStackTrace();
            // Malformed content from readFile ends here too, along with write failures.
            localIntent.setAction("com.alvilia.djdangdutremixofflineterupdateekstrabonus.AudioCacheUpdater.broadcast.ERROR");
            localIntent.putExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.KEY", key);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
