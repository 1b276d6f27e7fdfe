/*
 * The target map is taken from the registry, else loaded from its file, else started empty. The
 * key is then marked as a saved DOWNLOADED item at PATH, and the whole map is written back.
 * Checking the registry first means a map already open under that name gets the change too.
 */
package com.JalneZo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME, which is not
 * the current one, then broadcasts SAVED with the request's extras, or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent pIntent) {
        AudioCacheSaver.startForeground(this);
        String _fileName = pIntent.getStringExtra("com.JalneZo.extra.AUDIO_CACHE_FILENAME");
        String _key = pIntent.getStringExtra("com.JalneZo.extra.KEY");
        String _result = "SAVED";
        try {
            AudioCacheMap _map = AudioCacheService.getCacheMap(_fileName);
            if (_map == null) {
                try {
                    _map = AudioCacheMap.load(this, _fileName);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error here: the first download for a file name
                    // creates that file.
                    _map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
            }
            _map.setPath(_key, pIntent.getStringExtra("com.JalneZo.extra.PATH"));
            _map.setSaved(_key, true);
            // This can call the map's statusListener; a map loaded or made here has none, because
            // its listeners start out null.
            _map.setStatus(_key, CacheItem.Status.DOWNLOADED);
            // Any failure in the load or the save ends as ERROR; nothing is written to disk before
            // this call.
            _map.save(this, _fileName);
        } catch (IOException e) {
            e.printStackTrace();
            _result = "ERROR";
        }
        // The request's extras go back: KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT among them.
        Intent _intent = new Intent("com.JalneZo.AudioCacheUpdater.broadcast." + _result).putExtras(pIntent);
        _intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(_intent);
        stopForeground(true);
    }
}
