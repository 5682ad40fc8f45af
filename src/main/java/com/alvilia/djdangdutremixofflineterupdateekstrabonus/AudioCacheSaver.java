/*
 * Saves an in-memory audio cache map to the app's private files from a background service. The map
 * must already be registered with AudioCacheService under the file name given in the FILENAME
 * extra. An unregistered name or a failed write yields ERROR; a completed write yields SAVED. The
 * result is sent as a local broadcast with the file name. The service runs in the foreground with
 * a download-done notification, and AudioCacheUpdater reuses the same helper.
 */
package com.alvilia.djdangdutremixofflineterupdateekstrabonus;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under extra.FILENAME to that file and
 * broadcasts SAVED or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Done in onCreate, so the service is in the foreground before any intent is handled.
        startForeground(this);
    }

    /**
     * Puts a service that writes a cache file in the foreground.
     */
    static void startForeground(Service service) {
        // Both cache-writing services post under this one notification id on the audio_cache
        // channel.
        service.startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // Starts as ERROR, so only a completed write turns it into SAVED.
        String result = "ERROR";
        if (map != null) {
            try {
                map.writeFile(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent localIntent = new Intent();
        localIntent.setAction("com.alvilia.djdangdutremixofflineterupdateekstrabonus.AudioCacheSaver.broadcast." + result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.alvilia.djdangdutremixofflineterupdateekstrabonus.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
