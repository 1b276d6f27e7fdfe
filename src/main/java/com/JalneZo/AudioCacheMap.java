/*
 * Holds per-URI CacheItem state in an access-ordered LinkedHashMap, so each read or write moves a
 * key to the tail and eviction walks from the head. Every setter goes through item(), which
 * creates a missing entry and may evict. Listeners are copied into a local before use, and
 * setStatus calls its listener outside the lock. save and load write and read the whole
 * LinkedHashMap with Java serialization, so CacheItem's fields are the file's format.
 */
package com.JalneZo;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache's items by key (the audio URI), at most capacity of them: past it the least
 * recently used item leaves the map and its file is deleted. Its methods may be called from the
 * services' worker threads.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    /**
     * With capacity 0, any item() call on EMPTY adds the entry and evict removes it again at once.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * volatile so a listener set on one thread is seen by the worker threads without taking the
     * lock.
     */
    public volatile CacheCallback.StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final int capacity;
    /**
     * The third argument, true, selects access order: get, and put or putAll on a key already
     * present, move that key to the tail, so the head is the least recently used.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int pCapacity, DeleteListener pDeleteListener) {
        capacity = pCapacity;
        deleteListener = pDeleteListener;
    }

    /** The item for the key, made when the map does not hold it yet. */
    private synchronized CacheItem item(String pKey) {
        CacheItem _item = items.get(pKey);
        if (_item == null) {
            _item = new CacheItem();
            items.put(pKey, _item);
            // evict runs only on insertion, the only time size grows; with capacity 10, the 11th
            // new key evicts the head, which may be a key nobody has touched for a long time.
            evict();
        }
        return _item;
    }

    private synchronized void evict() {
        // The iterator starts at the least recently used entry, and removing through it keeps the
        // walk valid; hasNext ends the loop once the map is empty.
        Iterator<Map.Entry<String, CacheItem>> _eldest = items.entrySet().iterator();
        while (items.size() > capacity && _eldest.hasNext()) {
            Map.Entry<String, CacheItem> _entry = _eldest.next();
            _eldest.remove();
            String _path = _entry.getValue().path;
            DeleteListener _listener = deleteListener;
            // An empty path means the item never got a file; such an entry leaves the map with no
            // delete and no callback, and the listener also hears nothing when the file is already
            // gone.
            if (_path.length() > 0 && new File(_path).exists()) {
                boolean _deleted = new File(_path).delete();
                if (_listener != null) {
                    _listener.onDeleteResult(_entry.getKey(), _path, _deleted);
                }
            }
        }
    }

    public void setStatus(String pKey, CacheItem.Status pStatus) {
        // item() takes the lock on its own; the listener is called after the block, so callbacks
        // run without holding the map's lock.
        CacheItem _item = item(pKey);
        CacheItem.Status _old;
        synchronized (this) {
            _old = _item.status;
            _item.status = pStatus;
        }
        CacheCallback.StatusListener _listener = statusListener;
        // Only a real change notifies: setting QUEUED twice fires once.
        if (_old != pStatus && _listener != null) {
            _listener.onStatusChanged(pKey, pStatus);
        }
    }

    public synchronized void setProgress(String pKey, int pProgress) {
        item(pKey).progress = pProgress;
    }

    public void setProgressAndStatus(String pKey, int pProgress, CacheItem.Status pStatus) {
        // Progress is stored before the status change is reported, so anything read from the
        // listener already sees it.
        setProgress(pKey, pProgress);
        setStatus(pKey, pStatus);
    }

    public synchronized void setSaved(String pKey, boolean pSaved) {
        item(pKey).saved = pSaved;
    }

    public synchronized void setPath(String pKey, String pPath) {
        item(pKey).path = pPath;
    }

    public synchronized boolean hasItem(String pKey) {
        return items.containsKey(pKey);
    }

    public synchronized boolean isCached(String pKey) {
        CacheItem _item = items.get(pKey);
        return _item != null && _item.saved;
    }

    public synchronized CacheItem getItem(String pKey) {
        CacheItem _item = items.get(pKey);
        // An unknown key gets a fresh CacheItem that is not added, so reading never grows the map
        // or evicts; reading a known key does count as use and moves it to the tail.
        return _item != null ? _item : CacheItem.empty();
    }

    public synchronized String getPath(String pKey) {
        return getItem(pKey).path;
    }

    /** Where the item plays from: its file when cached, else the key, its URI. */
    public synchronized String getLocation(String pKey) {
        // The locks are reentrant, so calling isCached and getPath under this lock is allowed, and
        // both read the same state.
        return isCached(pKey) ? getPath(pKey) : pKey;
    }

    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath();
    }

    /** A file in getDirectory() named from the key, valid for any URI. */
    public String createPath(String pKey) {
        // nameUUIDFromBytes gives a name-based UUID that is the same for the same bytes on every
        // run, so one URI always maps to one file name.
        return new File(getDirectory(), UUID.nameUUIDFromBytes(pKey.getBytes(StandardCharsets.UTF_8)).toString()).getPath();
    }

    /** Puts pOther's items into this map; on a key both hold, pOther's item wins. */
    public void merge(AudioCacheMap pOther) {
        // Holding pOther's lock keeps its items from changing while they are copied.
        synchronized (pOther) {
            synchronized (this) {
                // Keys already present are overwritten and moved to the tail in pOther's order;
                // evict then drops the oldest entries past capacity and deletes their files.
                items.putAll(pOther.items);
                evict();
            }
        }
    }

    /** Writes the items to the cache file pFileName in the app's files directory. */
    public synchronized void save(Context pContext, String pFileName) throws IOException {
        // MODE_PRIVATE replaces any earlier file of that name.
        try (ObjectOutputStream _out = new ObjectOutputStream(pContext.openFileOutput(pFileName, Context.MODE_PRIVATE))) {
            _out.writeObject(items);
        }
    }

    /** Reads the cache file pFileName; FileNotFoundException when there is none. */
    @SuppressWarnings("unchecked")
    public static AudioCacheMap load(Context pContext, String pFileName) throws IOException {
        // The capacity is not stored in the file, so a loaded map always takes the default.
        AudioCacheMap _map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        try (ObjectInputStream _in = new ObjectInputStream(pContext.openFileInput(pFileName))) {
            // Copying into the new access-ordered map keeps the saved order, so recency survives a
            // save and load. evict is not called here: a file holding more items than the capacity
            // loads whole, and the excess leaves at the next new key.
            _map.items.putAll((Map<String, CacheItem>) _in.readObject());
        } catch (ClassNotFoundException | ClassCastException e) {
            // A wrong class or shape of data becomes an IOException, so callers handle a single
            // failure type.
            throw new IOException(e);
        }
        return _map;
    }
}
