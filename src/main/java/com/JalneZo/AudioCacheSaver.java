/*
 * Each save runs on the worker thread under a foreground notification, and the outcome goes out as
 * a local broadcast. The map is looked up by file name in AudioCacheService's registry, so an
 * unregistered name gives ERROR without touching the file. startForeground is shared with
 * AudioCacheUpdater.
 */
package com.JalneZo;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that cache file, then broadcasts SAVED, or ERROR
 * when it can't.
 */
public class AudioCacheSaver extends IntentService {

    private static final int FOREGROUND_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The cache-file services are started as foreground services, so they show a notification. */
    static void startForeground(Service pService) {
        // Both services pass FOREGROUND_ID, so they replace one notification instead of stacking
        // two; on Android 8 and later the "audio_cache" channel must exist for the notification to
        // show.
        pService.startForeground(FOREGROUND_ID, new NotificationCompat.Builder(pService, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent pIntent) {
        startForeground(this);
        String _fileName = pIntent.getStringExtra("com.JalneZo.extra.FILENAME");
        AudioCacheMap _map = AudioCacheService.getCacheMap(_fileName);
        // Starts as ERROR, so a missing map and a failed save both end in the same broadcast.
        String _result = "ERROR";
        if (_map != null) {
            try {
                _map.save(this, _fileName);
                _result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent _intent = new Intent("com.JalneZo.AudioCacheSaver.broadcast." + _result);
        _intent.addCategory(Intent.CATEGORY_DEFAULT);
        _intent.putExtra("com.JalneZo.extra.FILENAME", _fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(_intent);
        // true also removes the notification.
        stopForeground(true);
    }
}
