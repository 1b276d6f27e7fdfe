/*
 * Runs playlist work on a background worker thread, one queued intent at a time: LOAD reads a
 * playlist file into a Playlist, EXPAND rebuilds the current playlist with tracks from
 * string-array resources and can then save it, and SAVE writes the current playlist to a file. The
 * static currentPlaylist links these steps, so EXPAND and SAVE act on whatever the last successful
 * LOAD or EXPAND stored there. Every status change goes through setStatus, which keeps it both in
 * a field and in private SharedPreferences, so static helpers such as readStatus can query it from
 * other components. Results go out as local broadcasts carrying a file name, status name or
 * playlist id, and a CANCEL intent is handled in onStartCommand on arrival by flagging the running
 * loader or builder as cancelled.
 */
package com.JalneZo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1593865257_f3a839b26b_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.JalneZo.Audioplayer_1593865257_f3a839b26b.PlaylistManager";
    private static final String BROADCAST_ACTION_PREFIX = "com.JalneZo.Audioplayer_1593865257_f3a839b26b.PlaylistManager.broadcast";

    /**
     * Preferences file that holds the last status under STATUS_KEY; setStatus writes it and
     * readStatus reads it, so both must use this same name.
     */
    private static final String STATUS_PREFS_NAME = "com.JalneZo.Audioplayer_1593865257_f3a839b26b.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

    /**
     * Set only by onStartCommand on the main thread and checked by the worker between steps;
     * nothing resets it, so it lasts for the life of this service instance.
     */
    private volatile boolean cancelled;


    /**
     * Static so the playlist outlives this service instance: an IntentService stops once its queue
     * is empty, yet a later EXPAND or SAVE still needs the playlist from an earlier LOAD.
     */
    private static Playlist currentPlaylist;

    /**
     * Holds the Storage of the running load or save, so onStartCommand and onDestroy can mark it
     * CANCELLED from the main thread.
     */
    private volatile Playlist.Storage loader;


    /**
     * Builder of the running EXPAND, kept in a field for the same cross-thread cancellation.
     */
    private volatile Playlist.Builder expander;

    public Audioplayer_1593865257_f3a839b26b_PlaylistManager()
    {
        super("Audioplayer_1593865257_f3a839b26b_PlaylistManager");
    }

    /**
     * Sets a max age of 0, which loadPlaylist treats as no age limit; an intent without this extra
     * gets a one-day limit from onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent("com.JalneZo.Audioplayer_1593865257_f3a839b26b.PlaylistManager.action.LOAD", null, context, com.JalneZo.Audioplayer_1593865257_f3a839b26b_PlaylistManager.class);
        intent.putExtra("com.JalneZo.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.JalneZo.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }



    /**
     * Returns null on cancellation, FAILED state, staleness, a missing file or an I/O error;
     * cancellation and FAILED leave the status unchanged. The age check applies only when
     * maxAgeMillis is positive: with a limit of 86400000 ms, a file stamped 90000000 ms ago is
     * STALE, and so is one stamped in the future (negative age).
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        loader = new Playlist.Storage();
        if (loader == null)
        {
            return null;
        }
        Playlist playlist;
        try
        {
            // The clock is read before loading, so time spent reading the file does not count
            // toward its age.
            long now = System.currentTimeMillis();
            loader.load(this, fileName);
            if (loader.isCancelled() || loader.state == Playlist.Storage.State.FAILED)
            {
                return null;
            }
            long age = now - loader.timestamp;
            if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
            {
                setStatus(PlaylistManagerStatus.STALE);
                return null;
            }

            playlist =  new Playlist(loader, this, (byte)0);

            setStatus(PlaylistManagerStatus.FRESH);
            // AudioService learns of the new playlist here, before onHandleIntent broadcasts
            // PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException filenotfoundexception)
        {
            setStatus(PlaylistManagerStatus.NOT_FOUND);
            return null;
        }
        catch (IOException ioexception)
        {
            ioexception.printStackTrace();
            setStatus(PlaylistManagerStatus.ERROR_LOADING);
            return null;
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status was saved yet; valueOf throws IllegalArgumentException if the
     * stored string names no PlaylistManagerStatus constant.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper ctx)
    {
        PlaylistManagerStatus statusOfPlaylistManager = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences sharedpreferences = ctx.getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);

        if (sharedpreferences != null && sharedpreferences.contains(STATUS_KEY))
            statusOfPlaylistManager = PlaylistManagerStatus.valueOf(sharedpreferences.getString(STATUS_KEY, PlaylistManagerStatus.UNKNOWN.name()));
        return statusOfPlaylistManager;
    }


    /**
     * Appending "action.LOAD" to this result gives exactly the LOAD action string that
     * onHandleIntent matches.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    /**
     * Replaces the shared playlist that later EXPAND and SAVE intents act on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Callers set the status first, so the STATUS extra names the cause of the failure; file name
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String fName, String pId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS, status.name());
        if (fName != null)
            intent.putExtra(FILENAME, fName);
        if (pId != null)
            intent.putExtra(PLAYLIST_ID, pId);
        broadcaster.sendBroadcast(intent);
    }

    private static final String ERROR = BROADCAST_ACTION_PREFIX + ".ERROR";


    /**
     * These extra keys are also written out inline elsewhere in this class, so each pair of
     * spellings must stay identical.
     */
    private static final String FILENAME = "com.JalneZo.PlaylistManager.extra.FILENAME";

    private static final String PLAYLIST_ID = "com.JalneZo.PlaylistManager.extra.PLAYLIST_ID";


    private void broadcastPlaylistSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.JalneZo.Audioplayer_1593865257_f3a839b26b.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.JalneZo.PlaylistManager.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * These helpers read the persisted status instead of the field, so any component with a
     * ContextWrapper can call them, even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper ctx)
    {
        return readStatus(ctx) == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx)
    {
        PlaylistManagerStatus current = readStatus(ctx);
        return current == PlaylistManagerStatus.LOADING || current == PlaylistManagerStatus.EXPANDING;
    }

    private static final String STATUS = "com.JalneZo.PlaylistManager.extra.STATUS";

    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
        PlaylistManagerStatus current = readStatus(ctx);
        return current == PlaylistManagerStatus.SAVING || current == PlaylistManagerStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Set before any intent is handled, because every broadcast path dereferences broadcaster.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A load still PENDING or RUNNING is marked CANCELLED, except while SAVING, so the shared
        // loader field is not used to interrupt a save; a running expand is cancelled as well.
        if (status != PlaylistManagerStatus.SAVING && loader != null && (loader.state == Playlist.Storage.State.PENDING || loader.state == Playlist.Storage.State.RUNNING))
            loader.state = Playlist.Storage.State.CANCELLED;
        if (expander != null && (expander.state == Playlist.Builder.State.PENDING || expander.state == Playlist.Builder.State.RUNNING))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.JalneZo.Audioplayer_1593865257_f3a839b26b.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistManagerStatus.LOADING);
                String fileName = intent.getStringExtra("com.JalneZo.PlaylistManager.extra.FILENAME");
                // A LOAD intent without this extra gets a one-day limit.
                long maxAgeMillis = intent.getLongExtra("com.JalneZo.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (fileName == null || "".equals(fileName))
                {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

                // Checked after loading and before the result, so a cancelled load reports
                // CANCELLED_LOADING even if a playlist came back; a builder left in the field by
                // an earlier EXPAND in this instance counts too.
                if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // The STATUS extra is whatever loadPlaylist set (STALE, NOT_FOUND or
                // ERROR_LOADING), or still LOADING when the storage reported FAILED.
                if(playlist == null)
                {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.JalneZo.Audioplayer_1593865257_f3a839b26b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    notLoadedIntent.putExtra("com.JalneZo.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.JalneZo.PlaylistManager.extra.FILENAME", fileName);
                    broadcaster.sendBroadcast(notLoadedIntent);
                    return;
                }
                if (playlist != null)
                {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.JalneZo.Audioplayer_1593865257_f3a839b26b.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    // Stored before the broadcast, so receivers that call getCurrentPlaylist see
                    // the new playlist.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra("com.JalneZo.PlaylistManager.extra.FILENAME", fileName);
                    loadedIntent.putExtra("com.JalneZo.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcaster.sendBroadcast(loadedIntent);
                }
                return;
            } else
            if ("com.JalneZo.Audioplayer_1593865257_f3a839b26b.PlaylistManager.action.EXPAND".equals(action))
            {
                // EXPAND needs a current playlist and fails with ERROR_EXPANDING without one; the
                // four resource-id extras default to 0, so callers must supply valid array ids.
                setStatus(PlaylistManagerStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist == null)
                {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                int filesResId = intent.getIntExtra("com.JalneZo.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.JalneZo.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.JalneZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.JalneZo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("com.JalneZo.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding = false;
                // Only the empty string blocks the flag; a null file name still reads it, and
                // savePlaylist then rejects it with ERROR_SAVING.
                if (!"".equals(fileName))
                {
                    saveAfterExpanding = intent.getBooleanExtra("com.JalneZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
                Playlist expanded = null;
                if (cancelled)
                {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        expander = new Playlist.Builder(playlist.id, playlist.name);
                        if (expander != null)
                        {
                            String files[] = resources.getStringArray(filesResId);
                            String titles[] = resources.getStringArray(titlesResId);
                            String descriptions[] = resources.getStringArray(descriptionsResId);
                            String trackTypes[] = resources.getStringArray(trackTypesResId);
                            // The metadata comes from the current playlist, while the tracks come
                            // only from the four resource arrays.
                            expander.title = playlist.title;
                            expander.description = playlist.description;
                            expander.subtitle = playlist.subtitle;
                            expander.artwork = playlist.artwork;
                            expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after building because onStartCommand can cancel the builder from the
                // main thread while addTracks runs.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                if (expanded != null)
                {
                    setStatus(PlaylistManagerStatus.EXPANDED);
                    // AudioService gets the expanded playlist before the PLAYLIST_EXPANDED
                    // broadcast goes out.
                    AudioService.onPlaylistExpanded(expanded);
                } else
                {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                if (expanded != null)
                {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.JalneZo.Audioplayer_1593865257_f3a839b26b.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory("android.intent.category.DEFAULT");
                    // Replacing the shared playlist means a later SAVE writes the expanded
                    // version.
                    currentPlaylist = expanded;
                    expandedIntent.putExtra("com.JalneZo.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    broadcaster.sendBroadcast(expandedIntent);
                }
                // Saving happens only after the expanded broadcast, so receivers hear
                // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
                if (saveAfterExpanding)
                {
                    savePlaylist(expanded, fileName);
                    return;
                }
                return;
            }

            if ("com.JalneZo.Audioplayer_1593865257_f3a839b26b.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistManagerStatus.SAVING);
                // Writes whatever currentPlaylist holds; a null playlist or file name ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.JalneZo.PlaylistManager.extra.FILENAME"));
                return;
            }

            // Nothing left to do: onStartCommand already acted on the cancel when the intent
            // arrived.
            if ("com.JalneZo.Audioplayer_1593865257_f3a839b26b.PlaylistManager.action.CANCEL".equals(action))
            {
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as each intent arrives, so a CANCEL takes effect while earlier
        // work is still running on the worker thread, instead of waiting its turn. The intent
        // still goes to super, so it is also queued and later reaches the empty CANCEL branch.
        if (intent != null && "com.JalneZo.Audioplayer_1593865257_f3a839b26b.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.Storage.State.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Stores the new Storage in loader so onStartCommand can reach it, then reports either SAVED
     * with PLAYLIST_SAVED or ERROR_SAVING with ERROR.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistManagerStatus.SAVING);
        loader = new Playlist.Storage(playlist);
        if (loader == null)
            return;
        try {
            loader.save(this, fileName);
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistManagerStatus.SAVED);
        broadcastPlaylistSaved(fileName);
    }

    private void setStatus(PlaylistManagerStatus newStatus)
    {
        // The field serves this instance's broadcasts, and the preferences copy serves readStatus
        // callers.
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void saveStatus(String key, PlaylistManagerStatus value) {
        SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);
        if (prefs == null) return;

        SharedPreferences.Editor editor = prefs.edit();

        if (editor != null) {
            editor.putString(key, value.name());
            // commit writes before returning; on the worker thread this blocks only the worker.
            editor.commit();
        }
    }


}
