/*
 * Robolectric tests that drive the playlist manager IntentService by calling onHandleIntent
 * directly, record its local broadcasts and check the status it stores in shared preferences.
 * start registers a recorder for the manager's broadcasts, creates the service and installs a
 * two-track current playlist through a static setter. Each test sends intents through handle,
 * which clears the recorded list, runs the intent and idles the main looper so queued local
 * broadcasts are delivered. last then asserts on the newest broadcast. stop destroys the service
 * and unregisters the recorder, so no receiver outlives a test.
 */
package com.JalneZo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * P prefixes actions and broadcasts, and without its trailing dot it also names the
     * preferences file holding the status; X prefixes every extra.
     */
    static final String P = "com.JalneZo.Audioplayer_1593865257_f3a839b26b.PlaylistManager.", X = "com.JalneZo.PlaylistManager.extra.";
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> received = new ArrayList<>();
    final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) { received.add(i); }
    };
    IntentServiceController<Audioplayer_1593865257_f3a839b26b_PlaylistManager> controller;

    @Before public void start() {
        IntentFilter f = new IntentFilter();
        // Only these five broadcast actions are recorded; anything else the service sends is
        // ignored by the tests.
        for (String a : "PLAYLIST_SAVED PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED ERROR".split(" ")) f.addAction(P + "broadcast." + a);
        // Intents without categories match regardless, and adding the default category lets
        // broadcasts that carry it match too.
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, f);
        controller = Robolectric.buildIntentService(Audioplayer_1593865257_f3a839b26b_PlaylistManager.class).create();
        Playlist.Builder builder = new Playlist.Builder("id", "name");
        builder.title = "title";
        builder.subtitle = "subtitle";
        // Tracks are built from parallel arrays by index, so track 1 gets f2, t2, d2 and video, as
        // loadReadsTheSavedPlaylist checks.
        Audioplayer_1593865257_f3a839b26b_PlaylistManager.setCurrentPlaylist(builder.addTracks(
                new String[] {"f1", "f2"}, new String[] {"t1", "t2"}, new String[] {"d1", "d2"}, new String[] {"audio", "video"}).build());
    }

    @After public void stop() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    static Intent action(String name) {
        return new Intent(P + "action." + name);
    }

    void handle(Intent intent) {
        received.clear();
        // The intent is handled on the test thread, so the work is finished on return, but local
        // broadcasts are posted to the main looper and only arrive after the idle.
        controller.get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    Intent last(String broadcast) {
        // Throws if nothing was broadcast, so a missing broadcast fails the test as well as a
        // wrong one.
        assertEquals(P + "broadcast." + broadcast, received.get(received.size() - 1).getAction());
        return received.get(received.size() - 1);
    }

    PlaylistManagerStatus status() {
        return Audioplayer_1593865257_f3a839b26b_PlaylistManager.readStatus(app);
    }

    @Test public void saveWritesThePlaylist() {
        handle(action("SAVE").putExtra(X + "FILENAME", "saved"));
        assertEquals("saved", last("PLAYLIST_SAVED").getStringExtra(X + "FILENAME"));
        assertTrue(app.getFileStreamPath("saved").exists());
        // SAVED is read back from preferences, not from the broadcast, so it checks that the
        // service persisted its status.
        assertEquals(PlaylistManagerStatus.SAVED, status());
    }

    @Test public void loadReadsTheSavedPlaylist() throws Exception {
        handle(action("SAVE").putExtra(X + "FILENAME", "list"));
        Audioplayer_1593865257_f3a839b26b_PlaylistManager.setCurrentPlaylist(null);
        handle(Audioplayer_1593865257_f3a839b26b_PlaylistManager.createLoadIntent(app, "list"));
        assertEquals("list", last("PLAYLIST_LOADED").getStringExtra(X + "FILENAME"));
        assertEquals("id", last("PLAYLIST_LOADED").getStringExtra(X + "PLAYLIST_ID"));
        Playlist loaded = Audioplayer_1593865257_f3a839b26b_PlaylistManager.getCurrentPlaylist();
        // The builder never set a description, so a null that survives the save and load round
        // trip shows up as the text "null".
        assertEquals("name title subtitle null", loaded.name + " " + loaded.title + " " + loaded.subtitle + " " + loaded.description);
        assertEquals(2, loaded.tracks.size());
        Playlist.Track track = loaded.tracks.get(1);
        assertEquals("f2 t2 d2 video", track.file + " " + track.title + " " + track.description + " " + track.type);
        assertEquals(PlaylistManagerStatus.FRESH, status());
        // Sleeping 5 ms makes the saved file older than the 1 ms maximum age given next, so that
        // load must report STALE.
        Thread.sleep(5);
        handle(Audioplayer_1593865257_f3a839b26b_PlaylistManager.createLoadIntent(app, "list").putExtra(X + "MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", last("PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
        handle(Audioplayer_1593865257_f3a839b26b_PlaylistManager.createLoadIntent(app, "missing"));
        assertEquals("NOT_FOUND", last("PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
        // An empty file name is reported as an error broadcast rather than NOT_FOUND, and it
        // leaves the stored status at ERROR_LOADING.
        handle(Audioplayer_1593865257_f3a839b26b_PlaylistManager.createLoadIntent(app, ""));
        assertEquals("ERROR_LOADING", last("ERROR").getStringExtra(X + "STATUS"));
        assertEquals(PlaylistManagerStatus.ERROR_LOADING, status());
    }

    @Test public void expandMakesOneTrackPerItemAndSaves() {
        // One platform string array serves as files, titles, descriptions and types, so the track
        // count must equal its length and each track takes its entry by index.
        int items = android.R.array.emailAddressTypes;
        String[] names = app.getResources().getStringArray(items);
        handle(action("EXPAND").putExtra(X + "FILES_RES_ID", items).putExtra(X + "TITLES_RES_ID", items)
                .putExtra(X + "DESCRIPTIONS_RES_ID", items).putExtra(X + "TRACK_TYPES_RES_ID", items)
                .putExtra(X + "FILENAME", "expanded").putExtra(X + "SAVE_AFTER_EXPANDING", true));
        // The first broadcast carries the id of the playlist set up in start, so expanding keeps
        // the current playlist's id.
        assertEquals("id", received.get(0).getStringExtra(X + "PLAYLIST_ID"));
        assertEquals("expanded", last("PLAYLIST_SAVED").getStringExtra(X + "FILENAME"));
        Playlist expanded = Audioplayer_1593865257_f3a839b26b_PlaylistManager.getCurrentPlaylist();
        assertEquals(names.length, expanded.tracks.size());
        assertEquals(names[names.length - 1], expanded.tracks.get(names.length - 1).file);
        assertEquals("title", expanded.title);
        // The expanded playlist is the very object the audio service holds, not a copy.
        assertSame(expanded, AudioService.playlist);
        assertTrue(app.getFileStreamPath("expanded").exists());
        Audioplayer_1593865257_f3a839b26b_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist there is nothing to expand, so the request ends in
        // ERROR_EXPANDING.
        handle(action("EXPAND"));
        assertEquals("ERROR_EXPANDING", last("ERROR").getStringExtra(X + "STATUS"));
    }

    @Test public void cancelStopsTheNextLoad() {
        handle(action("SAVE").putExtra(X + "FILENAME", "cancel"));
        // CANCEL goes through onStartCommand, as a caller's startService would deliver it, rather
        // than onHandleIntent; the test expects the following load to be cancelled.
        controller.get().onStartCommand(action("CANCEL"), 0, 1);
        handle(Audioplayer_1593865257_f3a839b26b_PlaylistManager.createLoadIntent(app, "cancel"));
        assertEquals("CANCELLED_LOADING", last("ERROR").getStringExtra(X + "STATUS"));
        assertEquals(PlaylistManagerStatus.CANCELLED_LOADING, status());
    }

    @Test public void statusQueriesReadTheStoredStatus() {
        // Clearing the whole status file means no status is stored, which readStatus reports as
        // UNKNOWN.
        app.getSharedPreferences(P.substring(0, P.length() - 1), 0).edit().clear().commit();
        assertEquals(PlaylistManagerStatus.UNKNOWN, status());
        // A SAVE with no file name fails, so afterwards the service counts as neither saving nor
        // expanding.
        handle(action("SAVE"));
        assertFalse(Audioplayer_1593865257_f3a839b26b_PlaylistManager.isSavingOrExpanding(app));
        for (String s : "LOADING EXPANDING SAVING".split(" ")) {
            // Raw status strings are written directly, giving the expected table: LOADING counts
            // only for loading-or-expanding, SAVING only for saving-or-expanding, and EXPANDING
            // for all three queries.
            app.getSharedPreferences(P.substring(0, P.length() - 1), 0).edit().putString("STATUS", s).commit();
            assertEquals(s.equals("EXPANDING"), Audioplayer_1593865257_f3a839b26b_PlaylistManager.isExpanding(app));
            assertEquals(!s.equals("SAVING"), Audioplayer_1593865257_f3a839b26b_PlaylistManager.isLoadingOrExpanding(app));
            assertEquals(!s.equals("LOADING"), Audioplayer_1593865257_f3a839b26b_PlaylistManager.isSavingOrExpanding(app));
        }
    }

    @Test public void saveWithoutPlaylistOrFileNameFails() {
        // A playlist alone is not enough; without a file name the save fails.
        handle(action("SAVE"));
        assertEquals("ERROR_SAVING", last("ERROR").getStringExtra(X + "STATUS"));
        Audioplayer_1593865257_f3a839b26b_PlaylistManager.setCurrentPlaylist(null);
        // With a file name but no playlist the save still fails, yet the error broadcast echoes
        // the file name.
        handle(action("SAVE").putExtra(X + "FILENAME", "none"));
        assertEquals("none", last("ERROR").getStringExtra(X + "FILENAME"));
        assertEquals(PlaylistManagerStatus.ERROR_SAVING, status());
    }
}
