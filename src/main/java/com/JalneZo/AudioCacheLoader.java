/*
 * Each request is handled on the IntentService's worker thread, one at a time. The result comes
 * back only as a local broadcast, so receivers tell outcomes apart by the action's suffix and tell
 * requests apart by FILENAME.
 */
package com.JalneZo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map, registers it under that name and broadcasts
 * LOADED; FILE_NOT_FOUND when there is no such file, ERROR when it can't be read.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent pIntent) {
        String _fileName = pIntent.getStringExtra("com.JalneZo.extra.FILENAME");
        String _result = "LOADED";
        try {
            // registerCacheMap runs only when load returns normally, so a failed read never
            // registers anything.
            AudioCacheService.registerCacheMap(_fileName, AudioCacheMap.load(this, _fileName));
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so this catch has to come first
            // for a missing file to be reported apart from a read error.
            _result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            _result = "ERROR";
        }
        Intent _intent = new Intent("com.JalneZo.AudioCacheLoader.broadcast." + _result);
        _intent.addCategory(Intent.CATEGORY_DEFAULT);
        _intent.putExtra("com.JalneZo.extra.FILENAME", _fileName);
        // The flag is copied only when the request carried it, so a receiver can use hasExtra to
        // tell it was absent rather than false.
        if (pIntent.hasExtra("com.JalneZo.extra.MERGE_AND_DELETE")) {
            _intent.putExtra("com.JalneZo.extra.MERGE_AND_DELETE", pIntent.getBooleanExtra("com.JalneZo.extra.MERGE_AND_DELETE", false));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(_intent);
    }
}
