package com.JalneZo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs queued intents one at a time on a worker thread. Each status change is also
 * written to SharedPreferences so other components can query it through the static read methods.
 */
public class Audioplayer_1593865257_f3a839b26b_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.JalneZo.Audioplayer_1593865257_f3a839b26b.PlaylistManager";
    private static final String BROADCAST_ACTION_PREFIX = "com.JalneZo.Audioplayer_1593865257_f3a839b26b.PlaylistManager.broadcast";

    private static final String STATUS_PREFS_NAME = "com.JalneZo.Audioplayer_1593865257_f3a839b26b.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    private LocalBroadcastManager broadcaster;

    /**
     * Written on the worker thread and read on the main thread in onStartCommand and onDestroy,
     * hence volatile.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

    private volatile boolean cancelled;


    /**
     * Static so the playlist outlives this service instance, which stops once its queue is empty.
     * LOAD fills it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Holds the Storage of whichever load or save ran last, so a CANCEL arriving on the main
     * thread can reach it.
     */
    private volatile Playlist.Storage loader;


    private volatile Playlist.Builder expander;

    public Audioplayer_1593865257_f3a839b26b_PlaylistManager()
    {
        super("Audioplayer_1593865257_f3a839b26b_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any stored playlist is
     * accepted whatever its age.
     */
    static Intent createLoadIntent(Context context, String str)
    {
        Intent intent = new Intent("com.JalneZo.Audioplayer_1593865257_f3a839b26b.PlaylistManager.action.LOAD", null, context, com.JalneZo.Audioplayer_1593865257_f3a839b26b_PlaylistManager.class);
        intent.putExtra("com.JalneZo.PlaylistManager.extra.FILENAME", str);
        intent.putExtra("com.JalneZo.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }



    /**
     * Returns null on cancellation, on a FAILED load, or when the playlist is stale, missing or
     * unreadable. On cancellation or a FAILED load the status is left unchanged.
     */
    private Playlist loadPlaylist(String s, long l)
    {
        loader = new Playlist.Storage();
        if (loader == null)
        {
            return null;
        }
        Playlist playlist;
        try
        {
            // The time is taken before loading, so the load's own duration does not add to the
            // playlist's age.
            long l2 = System.currentTimeMillis();
            loader.load(this, s);
            if (loader.isCancelled() || loader.state == Playlist.Storage.State.FAILED)
            {
                return null;
            }
            // Age in milliseconds. With a max age of 86,400,000 and an age of 90,000,000 the
            // playlist is stale. A negative age, meaning a timestamp in the future, also counts as
            // stale.
            long l1 = l2 - loader.timestamp;
            if (l > 0L && (l1 < 0L || l1 > l))
            {
                setStatus(PlaylistManagerStatus.STALE);
                return null;
            }

            playlist =  new Playlist(loader, this, (byte)0);

            setStatus(PlaylistManagerStatus.FRESH);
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

    static PlaylistManagerStatus readStatus(ContextWrapper ctx)
    {
        PlaylistManagerStatus statusOfPlaylistManager = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences sharedpreferences = ctx.getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);

        // With no stored key the status is UNKNOWN.
        if (sharedpreferences != null && sharedpreferences.contains(STATUS_KEY))
            statusOfPlaylistManager = PlaylistManagerStatus.valueOf(sharedpreferences.getString(STATUS_KEY, PlaylistManagerStatus.UNKNOWN.name()));
        return statusOfPlaylistManager;
    }


    public static String getActionPrefix() {
        // The prefix ends with a dot so callers can append an action name directly.
        return ACTION_PREFIX + ".";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * The STATUS extra carries whatever status was set just before the call.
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


    private static final String FILENAME = "com.JalneZo.PlaylistManager.extra.FILENAME";

    private static final String PLAYLIST_ID = "com.JalneZo.PlaylistManager.extra.PLAYLIST_ID";


    private void broadcastPlaylistSaved(String s)
    {
        Intent intent = new Intent();
        intent.setAction("com.JalneZo.Audioplayer_1593865257_f3a839b26b.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.JalneZo.PlaylistManager.extra.FILENAME", s);
        broadcaster.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper ctx)
    {
        return readStatus(ctx) == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistManagerStatus pl = readStatus(contextwrapper);
        return pl == PlaylistManagerStatus.LOADING || pl == PlaylistManagerStatus.EXPANDING;
    }

    private static final String STATUS = "com.JalneZo.PlaylistManager.extra.STATUS";

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistManagerStatus pl = readStatus(contextwrapper);
        return pl == PlaylistManagerStatus.SAVING || pl == PlaylistManagerStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // The state is left alone while saving, because then loader holds the playlist being
        // written rather than a load.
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
            String s = intent.getAction();
            if ("com.JalneZo.Audioplayer_1593865257_f3a839b26b.PlaylistManager.action.LOAD".equals(s))
            {
                setStatus(PlaylistManagerStatus.LOADING);
                String s1 = intent.getStringExtra("com.JalneZo.PlaylistManager.extra.FILENAME");
                // This default (86,400,000 ms, 24 hours) applies only when the extra is absent.
                // createLoadIntent always passes 0.
                long l = intent.getLongExtra("com.JalneZo.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
                if (s1 == null || "".equals(s1))
                {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(s1, null);
                    return;
                }

                Playlist playlist = loadPlaylist(s1, l);

                // Checked after loading because CANCEL can arrive on the main thread mid-load. A
                // cancellation overrides any result that was produced.
                if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                    broadcastError(s1, null);
                    return;
                }
                if(playlist == null)
                {
                    Intent intent1 = new Intent();
                    intent1.setAction("com.JalneZo.Audioplayer_1593865257_f3a839b26b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intent1.addCategory("android.intent.category.DEFAULT");
                    intent1.putExtra("com.JalneZo.PlaylistManager.extra.STATUS", status.name());
                    intent1.putExtra("com.JalneZo.PlaylistManager.extra.FILENAME", s1);
                    broadcaster.sendBroadcast(intent1);
                    return;
                }
                if (playlist != null)
                {
                    Intent intent2 = new Intent();
                    intent2.setAction("com.JalneZo.Audioplayer_1593865257_f3a839b26b.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    intent2.addCategory("android.intent.category.DEFAULT");
                    // Published before the broadcast, so receivers calling getCurrentPlaylist see
                    // the new playlist.
                    currentPlaylist = playlist;
                    intent2.putExtra("com.JalneZo.PlaylistManager.extra.FILENAME", s1);
                    intent2.putExtra("com.JalneZo.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcaster.sendBroadcast(intent2);
                }
                return;
            } else
            if ("com.JalneZo.Audioplayer_1593865257_f3a839b26b.PlaylistManager.action.EXPAND".equals(s))
            {
                setStatus(PlaylistManagerStatus.EXPANDING);
                Playlist playlist1 = currentPlaylist;
                if (playlist1 == null)
                {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String s2 = playlist1.id;
                // All four ids must name string-array resources. getStringArray throws
                // Resources.NotFoundException for an id of 0.
                int j = intent.getIntExtra("com.JalneZo.PlaylistManager.extra.FILES_RES_ID", 0);
                int k = intent.getIntExtra("com.JalneZo.PlaylistManager.extra.TITLES_RES_ID", 0);
                int i1 = intent.getIntExtra("com.JalneZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int j1 = intent.getIntExtra("com.JalneZo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String s3 = intent.getStringExtra("com.JalneZo.PlaylistManager.extra.FILENAME");
                boolean flag = false;
                // A null filename also reads the flag. savePlaylist then rejects the null name
                // with ERROR_SAVING.
                if (!"".equals(s3))
                {
                    flag = intent.getBooleanExtra("com.JalneZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
                Playlist playlist3 = null;
                if (cancelled)
                {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist1.id);
                    return;
                }
                else
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        expander = new Playlist.Builder(playlist1.id, playlist1.name);
                        if (expander != null)
                        {
                            String as[] = resources.getStringArray(j);
                            String as1[] = resources.getStringArray(k);
                            String as2[] = resources.getStringArray(i1);
                            String as3[] = resources.getStringArray(j1);
                            Playlist.Builder builder = expander;
                            builder.title = playlist1.title;
                            builder.description = playlist1.description;
                            builder.subtitle = playlist1.subtitle;
                            builder.artwork = playlist1.artwork;
                            playlist3 = builder.addTracks(as, as1, as2, as3).build();
                        }
                    }
                }
                // Checked after build because a CANCEL may have stopped the builder partway
                // through.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, s2);
                    return;
                }
                if (playlist3 != null)
                {
                    setStatus(PlaylistManagerStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist3);
                } else
                {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, s2);
                    return;
                }
                if (playlist3 != null)
                {
                    Intent intent3 = new Intent();
                    intent3.setAction("com.JalneZo.Audioplayer_1593865257_f3a839b26b.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    intent3.addCategory("android.intent.category.DEFAULT");
                    // The expanded playlist replaces the current one before receivers are told.
                    currentPlaylist = playlist3;
                    intent3.putExtra("com.JalneZo.PlaylistManager.extra.PLAYLIST_ID", playlist3.id);
                    broadcaster.sendBroadcast(intent3);
                }
                // The save uses the expanded playlist and the filename that came with the EXPAND
                // intent.
                if (flag)
                {
                    savePlaylist(playlist3, s3);
                    return;
                }
                return;
            }

            if ("com.JalneZo.Audioplayer_1593865257_f3a839b26b.PlaylistManager.action.SAVE".equals(s))
            {
                setStatus(PlaylistManagerStatus.SAVING);
                // Saves whatever playlist the last LOAD or EXPAND left behind. With none, the save
                // fails with ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.JalneZo.PlaylistManager.extra.FILENAME"));
                return;
            }

            if ("com.JalneZo.Audioplayer_1593865257_f3a839b26b.PlaylistManager.action.CANCEL".equals(s))
            {
                // The real cancel work happens in onStartCommand. This queued copy only arrives
                // after earlier intents finish, and it does nothing.
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int i, int j)
    {
        // onStartCommand runs on the main thread, so CANCEL takes effect at once instead of
        // waiting behind the intent being handled.
        if (intent != null && "com.JalneZo.Audioplayer_1593865257_f3a839b26b.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.Storage.State.CANCELLED;
            if (expander != null)
                expander.cancel();
            // stopSelf() with no id stops the service regardless of later start ids.
            stopSelf();
        }
        return super.onStartCommand(intent, i, j);
    }

    private void savePlaylist(Playlist playlist, String s) {
        // A missing playlist or a null or empty filename fails before any Storage is created.
        if (playlist == null || s == null || "".equals(s)) {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(s, null);
            return;
        }

        setStatus(PlaylistManagerStatus.SAVING);
        // Saving reuses the loader field, which is why onDestroy checks for SAVING before
        // cancelling it.
        loader = new Playlist.Storage(playlist);
        if (loader == null)
            return;
        try {
            loader.save(this, s);
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(s, null);
            return;
        }
        setStatus(PlaylistManagerStatus.SAVED);
        broadcastPlaylistSaved(s);
    }

    private void setStatus(PlaylistManagerStatus pmc)
    {
        // The field serves this instance's broadcasts, and the stored copy serves readStatus
        // callers.
        status = pmc;
        saveStatus("STATUS", pmc);
    }

    private void saveStatus(String key, PlaylistManagerStatus value) {
        SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);
        if (prefs == null) return;

        SharedPreferences.Editor editor = prefs.edit();

        if (editor != null) {
            editor.putString(key, value.name());
            // commit() writes synchronously on the worker thread, so the stored status is in place
            // before the next step runs.
            editor.commit();
        }
    }


}
