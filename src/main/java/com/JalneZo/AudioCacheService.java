/*
 * Keeps an in-memory audio cache map for the current cache file name, queues downloads into it,
 * persists it through separate loader and saver services, and reports each change as a local
 * broadcast. Work arrives either as intents in onStartCommand or as direct calls on the bound
 * instance. Downloads go to FileDownloader, whose broadcasts come back to FileDownloaderReceiver,
 * and loads and saves go to AudioCacheLoader and AudioCacheSaver, whose results come back to their
 * own receivers. Maps are kept in a static registry keyed by file name, which switchCacheFile and
 * the loader receiver read to adopt a file's map. activeDownloads and pendingDownloads decide when
 * the foreground notification is dropped and a save is triggered, while lastLoadedTime against
 * lastSavedTime decides whether a save is needed at all.
 */
package com.JalneZo;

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
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that holds the current audio cache map, starts downloads, saves and loads
 * cache files and relays cache events as local broadcasts.
 */
public class AudioCacheService extends Service implements CacheCallback {

/**
 * Also names the private SharedPreferences file that markNotFound writes to.
 */
private static final String TAG = "AudioCacheService";
/**
 * Initial capacity for every AudioCacheMap this service creates; getDefaultCapacity exposes the
 * same value.
 */
private static final int defaultCapacity = 1024;
	//The cache service can manage multiple caches, keyed by file name.
	private static Map<String,AudioCacheMap> cacheMaps;
	
	/**
	 * Stamped with the current time on every status change through statusDispatcher and after each
	 * completed load; hasUnsavedChanges compares it with lastSavedTime.
	 */
	private long lastLoadedTime;
	/**
	 * Written only when AudioCacheSaverReceiver confirms a save, and then set to savingStartedTime
	 * rather than to the time of the confirmation.
	 */
	private long lastSavedTime;
	/**
	 * Time at which startSaver launched the save in flight. Example: a save starts at 1000, a
	 * status change happens at 1500 and the confirmation arrives at 2000; lastSavedTime becomes
	 * 1000, so 1500 > 1000 still counts as unsaved.
	 */
	private long savingStartedTime;
	
	/**
	 * Name of the save in flight. startSaver refuses a second save for the same name while it is
	 * set. The saver receiver ignores results for other names and resets it to empty on any result
	 * for this name.
	 */
	private String savingFileName;

	/**
	 * Name of the load in flight; loadCache uses it to skip duplicate starts, and the loader
	 * receiver clears it when the load ends. onCreate and onDestroy reset it to empty.
	 */
	private String loadingFileName;
	/**
	 * File name that the current cacheMap belongs to, empty until switchCacheFile sets it.
	 * SAVE_CACHE and LOAD_CACHE fall back to it when no name is given, and each download is
	 * stamped with it so results can be routed back to the right map.
	 */
	String currentFileName = "";
	
	/**
	 * A load to start once the current save ends. Every saver result launches it through loadCache
	 * and then clears it, and loadCache also clears it when it starts that same name.
	 */
	private String pendingLoadFileName = "";

	/**
	 * Turns a delete result reported by a cache map into either a DELETED broadcast or an ERROR
	 * broadcast carrying a localized message. It is attached to every map this service creates or
	 * adopts.
	 */
	private AudioCacheMap.DeleteListener cacheMapListener = 
			new AudioCacheMap.DeleteListener() {
			@Override
			public final void onDeleteResult(String key,String path, boolean deleted) {
				if (deleted) {
					broadcastDeleted(key,path);
				} else {
					broadcastErrorMessage(key,getString(R.string.unable_to_delete_file,path));
				}
			}
	};

	/**
	 * Map for currentFileName. onDestroy sets it to null, which is why most accessors check it
	 * first.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(defaultCapacity, cacheMapListener);
	
	/**
	 * Each of the four receivers is created and registered in onCreate only while it is null, then
	 * unregistered and reset to null in onDestroy, so each is registered at most once per service
	 * lifetime.
	 */
	private FileDownloaderReceiver fileDownloaderReceiver;
	
	private AudioCacheSaverReceiver saverReceiver;
	
	private AudioCacheLoaderReceiver loaderReceiver;
	
	private AudioCacheUpdaterReceiver updaterReceiver;
	
	/**
	 * Goes up by one for each download that queueDownload starts and goes down on terminal
	 * download or updater results. It is clamped at zero, and reaching zero triggers saveIfNeeded
	 * and stopForeground.
	 */
	private int activeDownloads;

    /**
     * Keys that have a download in flight. The set is created lazily and reset to null whenever it
     * empties, so any reader must check for null, as isDownloadPending does.
     */
    private Set<String> pendingDownloads;
	
	private NotificationManager notificationManager;
	/**
	 * Built once by getNotificationBuilder and then reused, so progress updates change the text
	 * and bar of the same notification.
	 */
	private NotificationCompat.Builder notificationBuilder;
	
	/**
	 * Assigned in onCreate. Every broadcast method relies on it, so none of them may run before
	 * onCreate.
	 */
	LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Saves the current map under pFileName whether or not it has changed. startSaver silently
	 * drops an empty name, a null map and a repeat of the save already in flight.
	 */
	final void saveCache(String pFileName)
	{
		startSaver(pFileName, cacheMap);
	}
	
	/**
	 * Like the other item setters here, this does nothing once onDestroy has set cacheMap to null.
	 */
	public final void setItemProgress(String pKey, int pProgress)
	{
		if (cacheMap != null) {
			cacheMap.setProgress(pKey, pProgress);
		}
	}
	
	public final void setItemProgressStatus(String pKey, int pProgress, CacheItem.Status pStatus)
	{
		if (cacheMap != null) {
			cacheMap.setProgressAndStatus(pKey, pProgress, pStatus);
		}
	}
	
	/**
	 * Set the status of an item in the cache. This sets the status in memory.
	 * 
	 * This does *not* save the cache.
	 * 
	 * @param pKey
	 * @param pStatus
	 */
	public final void setItemStatus(String pKey, CacheItem.Status pStatus)
	{
		if (cacheMap != null) {
			cacheMap.setStatus(pKey, pStatus);
		}
	}
	
	/**
	 * Sends a DOWNLOADED broadcast with the key in FROM_URI and the file path in TO_PATH. The
	 * DELETED and ALREADY_IN_CACHE broadcasts use the same two extras.
	 */
	final void broadcastDownloaded(String pKey, String pPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.JalneZo.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.JalneZo.extra.FROM_URI",pKey);
		intent.putExtra("com.JalneZo.extra.TO_PATH", pPath);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Makes the map registered for pFileName the current one. If no map is registered, it creates
	 * a fresh map, registers it and starts loading it. With pMerge, the previous current map is
	 * merged into the adopted map, unless they are the same object. The adopted map gets this
	 * service's listeners so that its changes reach the broadcasts.
	 */
	final void switchCacheFile(String pFileName, boolean pMerge)
	{
		AudioCacheMap newMap = getCacheMap(pFileName);
		
		if (newMap == null)
		{
			//No map for this file name. Create a new one.
			cacheMap = new AudioCacheMap(defaultCapacity, cacheMapListener);
			// Status changes on the new map go through statusDispatcher, which stamps
			// lastLoadedTime and sends a broadcast.
			cacheMap.statusListener = statusDispatcher;
			
			//Register this new map for this filename
			registerCacheMap(pFileName, cacheMap);
			
			//Start loading the cache map.
			loadCache(pFileName);			
		} else {
			//We have a map for this filename, so make it the current one.
            newMap.deleteListener = cacheMapListener;
            newMap.statusListener = statusDispatcher;

			if (pMerge)
			{
				// Skips merging a map into itself, which happens when the registered map is
				// already the current one.
				if (cacheMap != null && newMap != cacheMap)
				{
                    newMap.merge(cacheMap);
				}
			}
			
			cacheMap = newMap;
		}		
		
		//The current filename is the new filename either way.
		currentFileName = pFileName;
		
		return;

	}
	
	/**
	 * Starts AudioCacheLoader for pFileName unless that name is already loading; null and empty
	 * names are ignored. AudioCacheLoaderReceiver handles the result and clears loadingFileName.
	 */
	final void loadCache(String pFileName)
	{
		if (pFileName != null && pFileName.length() > 0) {
			
			if (!pFileName.equals(loadingFileName)) {
				Intent i = new Intent(this,AudioCacheLoader.class);
				i.putExtra("com.JalneZo.extra.FILENAME", pFileName);
				// Set before startService so that a repeat call made in the meantime is recognised
				// as a duplicate.
				loadingFileName = pFileName;
				startService(i);
				// A deferred load for this same name is now under way, so the deferred request is
				// dropped.
				if (pFileName.equals(pendingLoadFileName))
				{
					pendingLoadFileName = "";
				}
			}
		}
	}
	
	final void broadcastDeleted(String pKey, String pPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.JalneZo.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.JalneZo.extra.FROM_URI",pKey);
		intent.putExtra("com.JalneZo.extra.TO_PATH", pPath);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	public final void setItemSaved(String pKey, boolean pSaved)
	{
		if (cacheMap != null) {
			cacheMap.setSaved(pKey, pSaved);
		}
	}
	
	/**
	 * Generic ERROR broadcast with an empty FILE extra and no message. It is used for save
	 * failures, for loader failures and for download errors that carry no message.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.JalneZo.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.JalneZo.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * The key travels in the FILE extra here, not in the FROM_URI extra that the download
	 * broadcasts use.
	 */
	final void broadcastErrorMessage(final String pKey, final String pMessage)
	{
		Intent intent = new Intent();
		intent.setAction("com.JalneZo.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.JalneZo.extra.ERROR_MESSAGE", pMessage);
		intent.putExtra("com.JalneZo.extra.FILE", pKey);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Returns false for a null key, and also while no downloads are tracked, because
	 * pendingDownloads is null then.
	 */
	final boolean isDownloadPending(String pKey)
	{
		if (pendingDownloads != null && pKey != null) {
			if (pendingDownloads.contains(pKey)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Queues pKey with no overwrite and no autoplay, and returns the result of queueDownload.
	 */
	public final boolean startDownload(String pKey)
	{
		return queueDownload(pKey, false, false, null);
	}

	/**
	 * Returns false and changes nothing when there is no map, the key is empty,
	 * ConnectivityChecker reports no connection, or the item is not marked cached. Otherwise it
	 * returns true, even though the deletion finishes later. If the file is already gone, the item
	 * is reset to unsaved and READY at once with no broadcast. An empty stored path also returns
	 * true with nothing changed.
	 */
	public final boolean deleteCachedFile(final String pKey)
	{
		if (cacheMap == null || pKey == null || pKey.length() <1 || !ConnectivityChecker.isConnected() || !cacheMap.isCached(pKey)) {
			return false;
		}
		
		final String _filePath = cacheMap.getPath(pKey);
		if(_filePath != null && _filePath.length() > 0)
		{
			if (new File(_filePath).exists()) {
				/*
					Delete the file *before* changing the status
					and change the status in the callback.
				 */
				new FileDeleter(new FileDeleter.DeleteCallback() {
					@Override
					public void onComplete(boolean pSuccess) {
						// State changes only after the file is gone, so a failed delete leaves the
						// item marked as saved and sends an error instead.
						if (pSuccess) {
							cacheMap.setSaved(pKey, false);
							cacheMap.setStatus(pKey, CacheItem.Status.READY);
							broadcastDeleted(pKey, _filePath);
						} else {
							broadcastErrorMessage(pKey, getString(R.string.unable_to_delete_file, _filePath));
						}
					}

				}
				).execute(_filePath);
			} else {
                cacheMap.setSaved(pKey, false);
                cacheMap.setStatus(pKey, CacheItem.Status.READY);
            }
		}

		return true;
	}
	
	/**
	 * Returns CacheItem.empty() instead of null when there is no map.
	 */
	public final CacheItem getCacheItem(String pKey)
	{
		if (cacheMap != null) {
			return cacheMap.getItem(pKey);
		}
		return CacheItem.empty();
	}
	
	public final boolean hasItem(String pKey)
	{
		if (cacheMap != null) {
			return cacheMap.hasItem(pKey);
		}		
		
		return false;
	}
	
	public final boolean isItemCached(String pKey)
	{
		if (cacheMap != null) {
			return cacheMap.isCached(pKey);
		}
		
		return false;
	}
	
	/**
	 * Returns an empty string instead of null when there is no map; getItemLocation follows the
	 * same rule.
	 */
	public final String getItemPath(String pKey)
	{
		if (cacheMap != null) {
			return cacheMap.getPath(pKey);
		}
		
		return "";
	}
	
	public final String getItemLocation(String pKey)
	{
		if (cacheMap != null) {
			return cacheMap.getLocation(pKey);
		}
		
		return "";
	}
	
	/**
	 * Sent both for an ordinary load of the current file and after a merge-and-delete, carrying
	 * the name of the file that was loaded.
	 */
	final void broadcastLoaded(String pFileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.JalneZo.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.JalneZo.extra.FILENAME", pFileName);
		localBroadcastManager.sendBroadcast(intent);
	}
		
	final void broadcastCancelled(String pFileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.JalneZo.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.JalneZo.extra.FILENAME", pFileName);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	static int getDefaultCapacity()
	{
		return defaultCapacity;
	}
	
	/**
	 * Registers the map for a file name; a null map removes that name's entry instead. Empty names
	 * are ignored. The registry is created on first use.
	 */
	public static void registerCacheMap(String pFileName, AudioCacheMap cacheMap) {
		if (pFileName != null && pFileName.length() > 0)
		{
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();
			}
			if (cacheMaps != null)
			{
				if (cacheMap != null) {
					cacheMaps.put(pFileName,cacheMap);
				} else {
					cacheMaps.remove(pFileName);
				}
			}
		}
	}
	
	/**
	 * Writes a boolean under a "notfound_" key followed by the file name into the TAG-named
	 * private preferences. apply writes in the background, and empty names are skipped.
	 */
	private static void markNotFound(Context pContext, String pFileName)
	{
		if (pFileName != null && pFileName.length() > 0) 
		{
			SharedPreferences preferences = pContext.getSharedPreferences(TAG, MODE_PRIVATE);
			
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + pFileName, true);
					editor.apply();
				}
			}
		}
		
	}

	/**
	 * Registers pMap under pFileName before starting AudioCacheSaver, so the map can be found by
	 * name through getCacheMap. ContextCompat.startForegroundService uses startForegroundService
	 * on Android O and later and startService on earlier releases.
	 */
	private void startSaver(String pFileName, AudioCacheMap pMap)
	{
		if (pFileName != null && pFileName.length() > 0) {
			if (pMap != null) {
				if (!pFileName.equals(savingFileName)) {
					Intent i = new Intent(this,AudioCacheSaver.class);
					registerCacheMap(pFileName, pMap);
					i.putExtra("com.JalneZo.extra.FILENAME", pFileName);
					savingFileName = pFileName;
					// Taken before the save starts; AudioCacheSaverReceiver copies it into
					// lastSavedTime when the save is confirmed.
					savingStartedTime = System.currentTimeMillis();
					ContextCompat.startForegroundService(this, i);
				}
			}
		}
	}
	
	/**
	 * Returns null for an empty name or before any map has been registered.
	 */
	public static AudioCacheMap getCacheMap(String pFileName)
	{
		if (pFileName != null && pFileName.length() > 0) {
			if (cacheMaps != null) {
				return cacheMaps.get(pFileName);
			}
		}
		return null;
	}

	/**
	 * Saves the current map under currentFileName only when hasUnsavedChanges is true. An empty
	 * currentFileName makes startSaver do nothing.
	 */
	private void saveIfNeeded()
	{
		if (hasUnsavedChanges()) {
			startSaver(currentFileName, cacheMap);
		}
	}
	
	private void broadcastAlreadyInCache(String pKey, String pPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.JalneZo.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.JalneZo.extra.FROM_URI",pKey);
		intent.putExtra("com.JalneZo.extra.TO_PATH", pPath);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * True after any load or status change newer than the start of the last save confirmed by
	 * AudioCacheSaverReceiver. A save that is started but not yet confirmed does not clear it.
	 */
	private boolean hasUnsavedChanges()
	{
		return (lastLoadedTime > lastSavedTime);
	}

    /**
     * Returning true makes the system call onRebind when clients bind again after all of them have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

	/**
	 * Each bind returns a new LocalBinder that wraps this service instance.
	 */
	@Override
	public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(AudioCacheService.this);
	}

	/**
	 * Counts one more active download and posts the shared notification as the foreground
	 * notification. It uses the same id as the progress updates in FileDownloaderReceiver, so
	 * those updates replace it.
	 */
	private void showForegroundNotification(Notification pNotification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification,pNotification);
	}

	/**
	 * Targets the "audio_cache" channel that onCreate creates on Android O and later. The builder
	 * is ongoing and alerts only once, so repeated updates stay silent.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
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
	 * An ArraySet holds each key only once, so repeated adds from queueDownload and from the
	 * DOWNLOADING broadcast do not create duplicates.
	 */
	private void addPendingDownload(String pKey){
	    if (pendingDownloads == null){
	        pendingDownloads = new ArraySet<>();
        }
	    pendingDownloads.add(pKey);
    }

    /**
     * Sets up the broadcast manager and the notification channel before registering receivers,
     * because the receivers' handlers use both.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Assigned before any call that reaches ConnectivityChecker.isConnected.
        ConnectivityChecker.applicationContext = getApplicationContext();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O onward. This channel is low importance,
        // shows no badge, no lights and no vibration, and is hidden on the lock screen.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

		// A null map or the shared EMPTY instance is replaced by a fresh map. Either way the
		// status dispatcher is attached afterwards.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
		{
			cacheMap = new AudioCacheMap(defaultCapacity, cacheMapListener);
		}
		cacheMap.statusListener = statusDispatcher;

        if (fileDownloaderReceiver == null)
        {
            // Covers the five FileDownloader result actions, all handled by
            // FileDownloaderReceiver.
            IntentFilter fileDownloaderReceiverFilter = new IntentFilter("com.JalneZo.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderReceiverFilter.addAction("com.JalneZo.FileDownloader.broadcast.DOWNLOADING");
            fileDownloaderReceiverFilter.addAction("com.JalneZo.FileDownloader.broadcast.PROGRESS");
            fileDownloaderReceiverFilter.addAction("com.JalneZo.FileDownloader.broadcast.CANCELLED");
            fileDownloaderReceiverFilter.addAction("com.JalneZo.FileDownloader.broadcast.ERROR");
            fileDownloaderReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderReceiverFilter);
            }
        }

        if (saverReceiver == null)
        {
        	IntentFilter saverReceiverFilter = new IntentFilter("com.JalneZo.AudioCacheSaver.broadcast.SAVED");
        	saverReceiverFilter.addAction("com.JalneZo.AudioCacheSaver.broadcast.CANCELLED");
        	saverReceiverFilter.addAction("com.JalneZo.AudioCacheSaver.broadcast.ERROR");
        	saverReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	saverReceiver = new AudioCacheSaverReceiver();
        	if (saverReceiver != null)
        	{
        		localBroadcastManager.registerReceiver(saverReceiver, saverReceiverFilter);
        		// Clears any stale save-in-flight name so the first save is not refused as a
        		// duplicate; the loader branch below does the same for loadingFileName.
        		savingFileName = "";
        	}
        }

        if (loaderReceiver == null)
        {
        	IntentFilter loaderReceiverFilter = new IntentFilter("com.JalneZo.AudioCacheLoader.broadcast.LOADED");
        	loaderReceiverFilter.addAction("com.JalneZo.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        	loaderReceiverFilter.addAction("com.JalneZo.AudioCacheLoader.broadcast.CANCELLED");
        	loaderReceiverFilter.addAction("com.JalneZo.AudioCacheLoader.broadcast.ERROR");
        	loaderReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	loaderReceiver = new AudioCacheLoaderReceiver();
        	if (loaderReceiver != null)
        	{
        		localBroadcastManager.registerReceiver(loaderReceiver, loaderReceiverFilter);
        		loadingFileName = "";
        	}
        }
        
        if (updaterReceiver == null)
        {
        	IntentFilter updaterReceiverFilter = new IntentFilter("com.JalneZo.AudioCacheUpdater.broadcast.SAVED");
        	updaterReceiverFilter.addAction("com.JalneZo.AudioCacheUpdater.broadcast.CANCELLED");
        	updaterReceiverFilter.addAction("com.JalneZo.AudioCacheUpdater.broadcast.ERROR");
        	updaterReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	updaterReceiver = new AudioCacheUpdaterReceiver();
        	if (updaterReceiver != null)
        	{
        		localBroadcastManager.registerReceiver(updaterReceiver, updaterReceiverFilter);
        	}
        }

    }
    
    /**
     * Receivers are unregistered first so that no further results change the map. saveIfNeeded
     * runs before cacheMap is set to null because it saves that map. The listeners are detached
     * because the map can stay in the static registry after this instance is gone.
     */
    @Override
    public void onDestroy()
    {    	
    	if (fileDownloaderReceiver != null)
    	{
    		localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
    		fileDownloaderReceiver = null;
    	}
    	
    	if (saverReceiver != null)
    	{
    		localBroadcastManager.unregisterReceiver(saverReceiver);
    		saverReceiver = null;
    		// Cleared before saveIfNeeded below, so a final save for the same name is not skipped
    		// as a duplicate.
    		savingFileName = "";
    	}
    	
    	if (loaderReceiver != null)
    	{
    		localBroadcastManager.unregisterReceiver(loaderReceiver);
    		loaderReceiver = null;
    		loadingFileName = "";
    	}
    	
    	if (updaterReceiver != null)
    	{
    		localBroadcastManager.unregisterReceiver(updaterReceiver);
    		updaterReceiver = null;    	
    	}

    	saveIfNeeded();
    	
    	if (cacheMap != null)
    	{
    		cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
    	}
        cacheMap = null;

    	super.onDestroy();
    }
    
    @Override
    public void onLowMemory()
    {
    	super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }
    
    /**
     * Dispatches on the intent action. START, SET_ITEM and unrecognized actions do nothing.
     * START_NOT_STICKY means the system does not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	final String _action = intent.getAction();

		String _fileName;

		if (_action.equals("com.JalneZo.AudioCache.action.START"))
		{
			//Nothing to do; starting the service is enough.
		}
		else if (_action.equals("com.JalneZo.AudioCache.action.SAVE_CACHE"))
		{
			_fileName = intent.getStringExtra("com.JalneZo.extra.FILENAME");

			if ((_fileName == null || _fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
				_fileName = currentFileName;
			}

			boolean _onlyIfChanged = intent.getBooleanExtra("com.JalneZo.extra.ONLY_IF_CHANGED", false);
			// Saves unconditionally when ONLY_IF_CHANGED is false, and only when hasUnsavedChanges
			// is true when it is set; && binds tighter than ||.
			if (_onlyIfChanged && hasUnsavedChanges() || !_onlyIfChanged) {
				saveCache(_fileName);
			}
		} 
		else if(_action.equals("com.JalneZo.AudioCache.action.LOAD_CACHE")) 
		{		
			_fileName = intent.getStringExtra("com.JalneZo.extra.FILENAME");
	
			if ((_fileName == null || _fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
				_fileName = currentFileName;
			}
	
			loadCache(_fileName);		

		} else if (_action.equals("com.JalneZo.AudioCache.action.SET_ITEM"))
		{
			//Not handled here.
		} else if (_action.equals("com.JalneZo.AudioCache.action.DOWNLOAD")) {

			String fromUri = intent.getStringExtra("com.JalneZo.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.JalneZo.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.JalneZo.extra.AUTOPLAY", false);
			// Optional PendingIntent that the receivers fire once the download completes, if
			// autoplay is set.
			PendingIntent autoPlayIntent = intent.getParcelableExtra("com.JalneZo.extra.AUTOPLAY_INTENT");

			queueDownload(fromUri,overwrite,autoPlay,autoPlayIntent);

		} else if (_action.equals("com.JalneZo.AudioCache.action.DELETE")) {
		    deleteCachedFile(intent.getStringExtra("com.JalneZo.extra.FROM_URI"));
        }

    	return Service.START_NOT_STICKY;
    }

    /**
     * Returns true when the key is already pending, when it is cached and its file exists (after
     * setting READY and broadcasting ALREADY_IN_CACHE), or when a download was started. Returns
     * false when there is no map, the key is empty, or no connection is reported.
     * pOverwriteExisting only bypasses the cached-file check; the downloader itself is always told
     * not to overwrite.
     */
    public final boolean queueDownload(String pKey, boolean pOverwriteExisting, boolean pAutoplay, PendingIntent pAutoplayIntent)
    {
		if (isDownloadPending(pKey)){
			return true;
		}
        boolean success = false;

        if (cacheMap != null && pKey != null && pKey.length() > 0)
        {
        	// Check whether the item is already in the cache.
        	if (!pOverwriteExisting && cacheMap.isCached(pKey))
        	{
        		// An entry marked cached whose file no longer exists falls through to a fresh
        		// download.
        		String _filePath = cacheMap.getPath(pKey);

        		File _file = new File(_filePath);
        		if (_file.exists()) {
        			cacheMap.setStatus(pKey, CacheItem.Status.READY);
        			broadcastAlreadyInCache(pKey, _filePath);
        			success = true;
        		} 
        	}

			if (!success && ConnectivityChecker.isConnected()) {
				cacheMap.setStatus(pKey, CacheItem.Status.QUEUED);

                File _downloadDirectory = new File(cacheMap.getDirectory());
                // The result of mkdirs is ignored; it returns false when the directory already
                // exists.
                _downloadDirectory.mkdirs();

				// The path is created and stored before the intent is built, so the TO_PATH extra
				// and later getPath lookups agree.
				String _filePath = cacheMap.createPath(pKey);
				cacheMap.setPath(pKey, _filePath);

                Intent downloadIntent = new Intent(this, FileDownloader.class);

                downloadIntent.putExtra("com.JalneZo.extra.FROM_URI", pKey);
                downloadIntent.putExtra("com.JalneZo.extra.TO_PATH", cacheMap.getPath(pKey));
                downloadIntent.putExtra("com.JalneZo.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.JalneZo.extra.AUTOPLAY", pAutoplay);
				// Lets FileDownloaderReceiver tell whether a result belongs to the map that is
				// current when the result arrives.
				downloadIntent.putExtra("com.JalneZo.extra.AUDIO_CACHE_FILENAME",currentFileName);
                //Stamp this download with the current time
                downloadIntent.putExtra("com.JalneZo.extra.TIMESTAMP",System.currentTimeMillis());

                if (pAutoplayIntent != null) {
                    downloadIntent.putExtra("com.JalneZo.extra.AUTOPLAY_INTENT", pAutoplayIntent);
                }
				downloadIntent.putExtra("com.JalneZo.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.JalneZo.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // Each started download raises activeDownloads by one. Terminal broadcasts for
                // pending keys lower it, and at zero the service saves and leaves the foreground.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(downloadIntent);
                success = true;
                // Marked pending only after the download has started. The isDownloadPending check
                // at the top of the method makes a repeat call return true without starting a
                // second download.
                addPendingDownload(pKey);
			}
        }

    	return success;
    }
    
	/**
	 * @return the cacheDirectory
	 */
	public final String getCacheDirectory() {
		if (cacheMap != null) {
			return cacheMap.getDirectory();
		}
		return "";
	}
	
    /**
     * Optional extra listener; statusDispatcher forwards every change to it whenever it is set.
     */
    private CacheCallback.StatusListener statusListener;
    
    /**
     * Relays status changes from the cache map as local broadcasts and to the
     * registered status listener.
     */
    private CacheCallback.StatusListener statusDispatcher = 
    		new CacheCallback.StatusListener() {
				@Override
				public final void onStatusChanged(String key, CacheItem.Status status) {
					// Every status change counts as an unsaved modification for hasUnsavedChanges.
					lastLoadedTime = System.currentTimeMillis();
			
					Intent intent = new Intent();
					intent.setAction("com.JalneZo.AudioCache.broadcast.STATUS_CHANGE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.JalneZo.extra.STATUS", status.name());
					intent.putExtra("com.JalneZo.extra.FILE",key);
					localBroadcastManager.sendBroadcast(intent);
					
					if (statusListener != null) {
						statusListener.onStatusChanged(key, status);
					}
				}
	};
	
	/**
	 * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
	 * stamped with another cache file. For a pending key, each terminal result removes the key,
	 * lowers activeDownloads and, at zero, saves if needed and leaves the foreground.
	 * Cancellations and errors for keys that are not pending change nothing.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context pContext, Intent pIntent) {

			final String _action = pIntent.getAction();

			if ("com.JalneZo.AudioCacheUpdater.broadcast.SAVED".equals(_action))
			{
				String _uriString = pIntent.getStringExtra("com.JalneZo.extra.KEY");				

				if (_uriString != null && _uriString.length() > 0)
				{
                    String _pathName = pIntent.getStringExtra("com.JalneZo.extra.PATH");
					boolean _autoplay = pIntent.getBooleanExtra("com.JalneZo.extra.AUTOPLAY", false);

					// With autoplay set, fires the caller's PendingIntent; a PendingIntent that
					// has been cancelled is ignored.
					if (_autoplay) {
						PendingIntent _pi = pIntent.getParcelableExtra("com.JalneZo.extra.AUTOPLAY_INTENT");
						if (_pi != null) {
							try {
								_pi.send();
							}
							catch (PendingIntent.CanceledException e) {
							}
						}
					}

					// A key that is not pending still gets a DOWNLOADED broadcast but leaves the
					// counters unchanged.
					if (AudioCacheService.this.isDownloadPending(_uriString)) {
                        AudioCacheService.this.pendingDownloads.remove(_uriString);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                        AudioCacheService.this.broadcastDownloaded(_uriString, _pathName);
                        AudioCacheService.this.activeDownloads--;
						if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfNeeded();
							AudioCacheService.this.stopForeground(true);
						}
                    } else {
                        AudioCacheService.this.broadcastDownloaded(_uriString,_pathName);
                    }
				}
			} else if ("com.JalneZo.AudioCacheUpdater.broadcast.CANCELLED".equals(_action)) {
                String _uriString = pIntent.getStringExtra("com.JalneZo.extra.KEY");

                if (_uriString != null && _uriString.length() > 0) {
                    if (AudioCacheService.this.isDownloadPending(_uriString)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(_uriString);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;

                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfNeeded();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }

            } else if ("com.JalneZo.AudioCacheUpdater.broadcast.ERROR".equals(_action)) {
                String _uriString = pIntent.getStringExtra("com.JalneZo.extra.KEY");

                if (_uriString != null && _uriString.length() > 0) {
                    if (AudioCacheService.this.isDownloadPending(_uriString)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(_uriString);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;

                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfNeeded();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
		}   	
    }
	
	/**
	 * Applies FileDownloader broadcasts to the current map. A result counts when it was stamped
	 * with currentFileName or when its key is in the current map. DOWNLOADED results stamped with
	 * another cache file are also handed to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context pContext, Intent pIntent) {

            final String _action = pIntent.getAction();

			String _audioCacheFileName = pIntent.getStringExtra("com.JalneZo.extra.AUDIO_CACHE_FILENAME");

			// Example: a download starts while "a" is current, and the service then switches to
			// "b". The stamp "a" no longer matches, so the current map is updated only if b's map
			// also holds the key.
			boolean _isCurrentFilename = (_audioCacheFileName != null && _audioCacheFileName.equals(currentFileName));

            if ("com.JalneZo.FileDownloader.broadcast.DOWNLOADING".equals(_action)) {
                String _uriString = pIntent.getStringExtra("com.JalneZo.extra.FROM_URI");

				if (_uriString != null && _uriString.length() > 0)
                {
					if (_isCurrentFilename || cacheMap.hasItem(_uriString))
					{
                        String _pathName = pIntent.getStringExtra("com.JalneZo.extra.TO_PATH");

                        cacheMap.setStatus(_uriString, CacheItem.Status.DOWNLOADING);
                        // Adds the key in case it was not already tracked, so its later terminal
                        // result lowers the counters.
                        addPendingDownload(_uriString);

                        Intent _downloadingIntent = new Intent();
                        _downloadingIntent.setAction("com.JalneZo.AudioCache.broadcast.DOWNLOADING");
                        _downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        _downloadingIntent.putExtra("com.JalneZo.extra.FROM_URI", _uriString);
                        _downloadingIntent.putExtra("com.JalneZo.extra.TO_PATH", _pathName);
                        localBroadcastManager.sendBroadcast(_downloadingIntent);
					}
                }

			}
				
            if ("com.JalneZo.FileDownloader.broadcast.DOWNLOADED".equals(_action))
            {
                String _uriString = pIntent.getStringExtra("com.JalneZo.extra.FROM_URI");

                if (_uriString != null && _uriString.length() > 0) {
					if (_isCurrentFilename || cacheMap.hasItem(_uriString)) 
					{
                        String _pathName = pIntent.getStringExtra("com.JalneZo.extra.TO_PATH");

                        cacheMap.setSaved(_uriString,true);
                        cacheMap.setStatus(_uriString,CacheItem.Status.DOWNLOADED);

                        if (pIntent.getBooleanExtra("com.JalneZo.extra.AUTOPLAY", false)) {
                            PendingIntent _pi = pIntent.getParcelableExtra("com.JalneZo.extra.AUTOPLAY_INTENT");
                            if (_pi != null) {
                                try {
                                    _pi.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

						// Decides whether this result lowers activeDownloads: it does so for
						// results stamped with the current file or for pending keys.
						boolean _downloadSwitchedOff = false;

                        if (_isCurrentFilename || isDownloadPending(_uriString)) {
                            _downloadSwitchedOff = true;
                        }

						if (pendingDownloads != null) {
                            pendingDownloads.remove(_uriString);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(_uriString, _pathName);

                        if (_downloadSwitchedOff) {
							activeDownloads--;
                            // Example: two downloads queued give activeDownloads 2. The first
                            // DOWNLOADED result brings it to 1, and the second brings it to 0,
                            // which calls saveIfNeeded and stopForeground(true), removing the
                            // notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                AudioCacheService.this.saveIfNeeded();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // Runs whenever the stamp differs, even if the block above already updated the
                    // current map because it held the key.
                    if (!_isCurrentFilename) {
                        //The download belongs to another cache file: let the updater record it there.
                        String _pathName = pIntent.getStringExtra("com.JalneZo.extra.TO_PATH");

                        if (_audioCacheFileName != null && _audioCacheFileName.length() > 0
                                && _uriString != null && _uriString.length() > 0
                                && _pathName != null && _pathName.length() > 0) {
							Intent _intent = new Intent(
									"com.JalneZo.AudioCacheUpdater.action.SET_DOWNLOADED",
									null,
									getApplicationContext(),
									AudioCacheUpdater.class);
							if (pIntent != null)
							{
								// Copies all of the downloader's extras, including the autoplay
								// ones, and then adds the updater's filename, KEY and PATH extras.
								// AudioCacheUpdaterReceiver handles the updater's results.
								_intent.putExtras(pIntent.getExtras());
							}
							_intent.putExtra("com.JalneZo.extra.AUDIO_CACHE_FILENAME", _audioCacheFileName);
							_intent.putExtra("com.JalneZo.extra.KEY", _uriString);
                            _intent.putExtra("com.JalneZo.extra.PATH", _pathName);
							ContextCompat.startForegroundService(AudioCacheService.this, _intent);
                        }
                    }
                }
            }

            if ("com.JalneZo.FileDownloader.broadcast.PROGRESS".equals(_action)) {
                //Update the notification with the download progress.
                String _uriString = pIntent.getStringExtra("com.JalneZo.extra.FROM_URI");

                if (_uriString != null && _uriString.length() > 0)
                {
					if (_isCurrentFilename || cacheMap.hasItem(_uriString))
					{
                        // Missing extras default to 0, and both values are cast to int for
                        // setProgress.
                        long progressBytes = pIntent.getLongExtra("com.JalneZo.extra.PROGRESS_BYTES", 0);
                        long totalBytes = pIntent.getLongExtra("com.JalneZo.extra.TOTAL_BYTES", 0);
                        String fileLabel = pIntent.getStringExtra("com.JalneZo.extra.TO_PATH");
                        if (fileLabel != null) {
                            // Leave off leading path info
                            int delimiterPosition = fileLabel.lastIndexOf('/');
                            if (delimiterPosition < 0) {
                                delimiterPosition = fileLabel.lastIndexOf('\\');
                            }
                            if (delimiterPosition >= 0) {
                                fileLabel = fileLabel.substring(delimiterPosition + 1);
                            }
                        } else {
                            fileLabel = "";
                        }


                        Notification notification = getNotificationBuilder().setContentText(fileLabel)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Uses the same id as the foreground notification, so this updates that
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
					}
                }
            }
			
            if ("com.JalneZo.FileDownloader.broadcast.CANCELLED".equals(_action)) {
                String _uriString = pIntent.getStringExtra("com.JalneZo.extra.FROM_URI");

                if (_uriString != null && _uriString.length() > 0) 
                {
					// Only the status update depends on the file stamp or on map membership. The
					// pending and counter bookkeeping below runs for any non-empty key.
					if (_isCurrentFilename || cacheMap.hasItem(_uriString))
					{
		            	cacheMap.setStatus(_uriString,CacheItem.Status.CANCELLED);
					}
						
						boolean _downloadSwitchedOff = false;
						
						if (_isCurrentFilename || isDownloadPending(_uriString)) {
							_downloadSwitchedOff = true;
						}

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(_uriString);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (_downloadSwitchedOff) {
    						activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                AudioCacheService.this.saveIfNeeded();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                }
            }
			
            if ("com.JalneZo.FileDownloader.broadcast.ERROR".equals(_action)) {
                String _uriString = pIntent.getStringExtra("com.JalneZo.extra.FROM_URI");

                if (_uriString != null && _uriString.length() > 0) 
                {
					// The ERROR status and broadcast apply only to the current file or to items of
					// the current map. The pending and counter bookkeeping below runs for any
					// non-empty key.
					if (_isCurrentFilename || cacheMap.hasItem(_uriString))
					{
						cacheMap.setStatus(_uriString, CacheItem.Status.ERROR);
						
						String _errorMessage = pIntent.getStringExtra("com.JalneZo.extra.ERROR_MESSAGE");

                        if (_errorMessage != null && _errorMessage.length() > 0) 
                        {
                            broadcastErrorMessage(_uriString, _errorMessage);
                        } else {
                            broadcastError();
                        }
					}

						boolean _downloadSwitchedOff = false;
						
						if (_isCurrentFilename || isDownloadPending(_uriString)) {
							_downloadSwitchedOff = true;
						}

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(_uriString);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
						
						if (_downloadSwitchedOff) {
							activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                AudioCacheService.this.saveIfNeeded();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                }
            }
        }
    }   
    
	/**
	 * Every result for the save in flight clears savingFileName and starts any deferred load.
	 * Results for any other file name are ignored.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		
		/**
		 * Handles the results of the AudioCacheSaver and starts any load that
		 * was waiting for the save to finish.
		 */
		@Override
		public void onReceive(Context pContext, Intent pIntent)
		{
			final String _action = pIntent.getAction();
			
			if ("com.JalneZo.AudioCacheSaver.broadcast.SAVED".equals(_action)) {
				
				String _fileName = pIntent.getStringExtra("com.JalneZo.extra.FILENAME");
				
				//Confirm that the cache saved was the one we were expecting.
				if (_fileName != null && _fileName.equals(savingFileName)) {
					
					// Stamped with the start of the save, so changes made while it ran still count as unsaved.
					lastSavedTime = savingStartedTime;
					
					Intent intent = new Intent();
					intent.setAction("com.JalneZo.AudioCache.broadcast.SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
	                intent.putExtra("com.JalneZo.extra.FILENAME", _fileName);
					localBroadcastManager.sendBroadcast(intent);
					
					//And forget we were saving it.
					savingFileName = "";

					//Now that we are done, check if we have any pending loads.
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
					{
						loadCache(pendingLoadFileName);
						// loadCache may already have cleared it, and clearing it again has no
						// effect.
						pendingLoadFileName = "";
					}

				}
			} else if ("com.JalneZo.AudioCacheSaver.broadcast.CANCELLED".equals(_action)) {

				String _fileName = pIntent.getStringExtra("com.JalneZo.extra.FILENAME");

				if (_fileName != null && _fileName.equals(savingFileName)) {
					// A cancelled save leaves lastSavedTime unchanged, so the changes still count
					// as unsaved.
					broadcastCancelled(_fileName);
					
					//And forget we were saving it.
					savingFileName = "";

					//Now that we are done, check if we have any pending loads.
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
					{
						loadCache(pendingLoadFileName);
						pendingLoadFileName = "";
					}

				}
			} else if ("com.JalneZo.AudioCacheSaver.broadcast.ERROR".equals(_action)) {

				String _fileName = pIntent.getStringExtra("com.JalneZo.extra.FILENAME");

				if (_fileName != null && _fileName.equals(savingFileName)) {
					// A failed save leaves lastSavedTime unchanged, so the next saveIfNeeded tries
					// the save again.
					broadcastError();

					//And forget we were saving it.
					savingFileName = "";

					//Now that we are done, check if we have any pending loads.
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
					{
						loadCache(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
		}	 	
	}   
    
	/**
	 * Handles AudioCacheLoader results. A plain load is adopted only if it is for currentFileName.
	 * A MERGE_AND_DELETE load folds the current map into the map loaded for another file, makes
	 * that map current under currentFileName, then deletes the loaded file and removes its name
	 * from the registry.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context pContext, Intent pIntent) {

			final String _action = pIntent.getAction();

			if ("com.JalneZo.AudioCacheLoader.broadcast.LOADED".equals(_action)) 
			{
				String _fileName = pIntent.getStringExtra("com.JalneZo.extra.FILENAME");

				if (_fileName != null && _fileName.length() > 0) {
						
					if (pIntent.getBooleanExtra("com.JalneZo.extra.MERGE_AND_DELETE", false)) 
					{
						//Merge the loaded map into the current one, then delete its file.
						if (_fileName != null && _fileName.length() > 0 && !_fileName.equals(currentFileName)) {

							// Looks up the loaded map under its own file name. If no map is
							// registered there, nothing happens and no broadcast is sent.
							AudioCacheMap unloadMap = getCacheMap(_fileName);

							if (unloadMap != null) 
							{
								if (unloadMap != null) {
                                    unloadMap.deleteListener = cacheMapListener;
                                    unloadMap.statusListener = statusDispatcher;
									if (unloadMap != cacheMap && cacheMap != null) {
                                        unloadMap.merge(cacheMap);
									}

									//Use the merged map under the current filename.
									cacheMap = unloadMap;

									// Registers the combined map under the current name, replacing
									// the previous entry.
									registerCacheMap(currentFileName, cacheMap);

								}
							
								//Delete the file the merged map was loaded from.
								File f = getFileStreamPath(_fileName);
								
								// getFileStreamPath resolves the name inside the app's private
								// files directory. The result of the delete is not acted upon.
								final String _filePath = f.getAbsolutePath();
								if (f.exists()) 
								{
									FileDeleter d = new FileDeleter(
										new FileDeleter.DeleteCallback() {													
											
											@Override
											public final void onComplete(boolean pSuccess) {
											
											}
										}
									);
									d.execute(_filePath);
								}
								// The name is flagged in preferences and then removed from the
								// registry, so getCacheMap returns null for it afterwards.
								markNotFound(AudioCacheService.this, _fileName);

                                if (_fileName != null && _fileName.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(_fileName);
                                    }
                                }

                                // Counts the merge as an unsaved change to the combined map.
                                lastLoadedTime = System.currentTimeMillis();
								
								broadcastLoaded(_fileName);								
							}
						}
						
						
					} else {
	                    //Check that this is the cache we were loading.
	                    if (_fileName.equals(currentFileName))
	                    {
	                    	// Only a load for the current name is adopted. switchCacheFile finds
	                    	// the loaded map in the registry and merges the in-memory map into it,
	                    	// unless both are the same object. A LOADED result for any other name
	                    	// changes nothing.
	                    	switchCacheFile(_fileName, true);

                            if (_fileName.equals(pendingLoadFileName))
                            {
                                pendingLoadFileName = "";
                            }

                            // Set after switchCacheFile, so the adopted map counts as changed
                            // until the next confirmed save.
                            lastLoadedTime = System.currentTimeMillis();
		                    broadcastLoaded(_fileName);
	 	
							loadingFileName = "";
	                    }
					}
				}
			} else if ("com.JalneZo.AudioCacheLoader.broadcast.CANCELLED".equals(_action)) 
            {
				String _fileName = pIntent.getStringExtra("com.JalneZo.extra.FILENAME");
                // Only a cancellation for the load in flight is reported; cancellations for other
                // names are dropped.
                if (_fileName != null && _fileName.equals(loadingFileName))
                {
                    broadcastCancelled(_fileName);
                    //And forget we were loading it.
                    loadingFileName = "";
                }
			} else if ("com.JalneZo.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(_action)) {
				String _fileName = pIntent.getStringExtra("com.JalneZo.extra.FILENAME");
				
				// For a merge load, a missing file is only flagged in preferences. No error is
				// broadcast and loadingFileName is left as it is.
				if (pIntent.getBooleanExtra("com.JalneZo.extra.MERGE_AND_DELETE", false)) {
                       markNotFound(AudioCacheService.this, _fileName);
				} else {
	                if (_fileName != null && _fileName.equals(loadingFileName))
	                {
	                    broadcastError();
	                    //And forget we were loading it.
	                    loadingFileName = "";
	                }
				}
				
			} else if ("com.JalneZo.AudioCacheLoader.broadcast.ERROR".equals(_action)) {
				String _fileName = pIntent.getStringExtra("com.JalneZo.extra.FILENAME");

				// Errors from merge loads are ignored; other loads report an error only when it
				// concerns the load in flight.
				if (!pIntent.getBooleanExtra("com.JalneZo.extra.MERGE_AND_DELETE", false)) 
				{
	                if (_fileName != null && _fileName.equals(loadingFileName))
	                {
	                    broadcastError();
	                    //And forget we were loading it.
	                    loadingFileName = "";
	                }
				}
				
			}
		}    	
	}

}
