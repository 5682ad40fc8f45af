/*
 * Loads one saved audio cache file in a background service and reports the outcome by local
 * broadcast. Each request names the file in its FILENAME extra, and AudioCacheMap.readFile parses
 * that file using the default cache size. On success the map is registered with AudioCacheService
 * under the same name. The reply action ends in LOADED, FILE_NOT_FOUND or ERROR. It carries the
 * file name and the request's MERGE_AND_DELETE flag, which is false when absent, so a receiver
 * knows which file the result is for and what to do next.
 */
package com.alvilia.djdangdutremixofflineterupdateekstrabonus;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by extra.FILENAME from the app's files folder, registers the map
 * with AudioCacheService and broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.FILENAME");
        // Stays LOADED only when reading and registering both finish without an exception, so a
        // map is registered exactly when LOADED is sent.
        String result = "LOADED";
        try {
            AudioCacheMap map = AudioCacheMap.readFile(this, fileName,
                    AudioCacheService.getDefaultCacheSize());
            AudioCacheService.registerCacheMap(fileName, map);
        } catch (FileNotFoundException e) {
            // FileNotFoundException extends IOException, so its catch must come first; this
            // reports a missing file apart from unreadable or malformed content, which readFile
            // turns into a plain IOException.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent localIntent = new Intent();
        localIntent.setAction("com.alvilia.djdangdutremixofflineterupdateekstrabonus.AudioCacheLoader.broadcast." + result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.FILENAME", fileName);
        localIntent.putExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
