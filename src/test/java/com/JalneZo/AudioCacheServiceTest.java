/*
 * Robolectric tests of AudioCacheService, driven through its binder, its start commands and local
 * broadcasts. The main looper runs only when told to: idle delivers queued broadcasts, and
 * runStarted runs each IntentService the code started, one after another, until none is pending. A
 * recorder keeps every broadcast from the service in received, and last picks the latest one of an
 * action. A local HttpServer on a free port serves the downloads.
 */
package com.JalneZo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * AC prefixes the service's actions and broadcasts, and X prefixes every extra's name.
     */
    static final String AC = "com.JalneZo.AudioCache.", X = "com.JalneZo.extra.";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Only the recorder adds to it, on the main looper, so new entries appear only after idle.
     */
    final List<Intent> received = new ArrayList<>();
    final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) { received.add(i); }
    };
    ServiceController<AudioCacheService> controller;
    AudioCacheService service;
    HttpServer server;

    @Before public void start() {
        IntentFilter f = new IntentFilter();
        // Only these eight service actions are recorded; FileDownloader's own broadcasts are not.
        for (String a : "STATUS_CHANGE DOWNLOADING DOWNLOADED DELETED ERROR LOADED SAVED ALREADY_IN_CACHE".split(" ")) f.addAction(AC + "broadcast." + a);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, f);
        Intent start = new Intent(AC + "action.START").setClass(app, AudioCacheService.class);
        // startCommand passes the START intent to onStartCommand with start id 1; command later
        // uses id 2.
        controller = Robolectric.buildService(AudioCacheService.class, start).create().startCommand(0, 1);
        // Calling onBind directly yields the service object without a ServiceConnection.
        service = ((LocalBinder<AudioCacheService>) controller.get().onBind(start)).getService();
    }

    @After public void stop() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // stop(0) closes the server at once, without waiting for open exchanges.
        if (server != null) server.stop(0);
    }

    /** Plays Android's part: runs each service that was started and delivers the broadcasts. */
    @SuppressWarnings("unchecked")
    void runStarted() throws Exception {
        // The first idle delivers pending broadcasts, which may be what starts the next service.
        idle();
        // Each pending started service is built, handled and destroyed, then idle delivers its
        // broadcasts, which may start more; the loop ends when none is pending.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; idle()) {
            // The class is looked up from the intent's component, so any IntentService the code
            // started runs here with its own intent.
            Robolectric.buildIntentService((Class<IntentService>) Class.forName(i.getComponent().getClassName()), i).create().handleIntent().destroy();
        }
    }

    void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    void await(BooleanSupplier done) throws Exception {
        // Up to 500 rounds of 10 ms, about five seconds, idling each round so work finishing on
        // background threads can post to the main looper.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) { Thread.sleep(10); idle(); }
        assertTrue(done.getAsBoolean());
    }

    Intent last(String action) {
        Intent found = null;
        // Scans the whole list, so the latest matching broadcast wins.
        for (Intent i : received) if (i.getAction().equals(AC + "broadcast." + action)) found = i;
        return found;
    }

    void command(String action, String extra, Object value) {
        Intent i = new Intent(AC + "action." + action);
        // A null value matches neither instanceof check, so the intent then carries no extra at
        // all, as the LOAD_CACHE case below needs.
        if (value instanceof String) i.putExtra(X + extra, (String) value);
        if (value instanceof Boolean) i.putExtra(X + extra, (Boolean) value);
        service.onStartCommand(i, 0, 2);
    }

    File cachedFile(String key) throws Exception {
        // Named from the count of broadcasts so far, so files made at different points of a test
        // get different names.
        File f = new File(service.getCacheDirectory(), "f" + received.size());
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[] {1});
        service.cacheMap.setPath(key, f.getPath());
        service.setItemSaved(key, true);
        return f;
    }

    String serve(String path, int status, String type) throws Exception {
        if (server == null) {
            // Port 0 picks a free port; later calls add contexts to the same server.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        server.createContext(path, e -> {
            e.getResponseHeaders().add("Content-Type", type);
            // The body is the path itself, so a downloaded file can be checked against its URI;
            // the declared length equals the byte count because the paths are ASCII.
            e.sendResponseHeaders(status, path.length());
            e.getResponseBody().write(path.getBytes());
            e.close();
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test public void bindingAnswersFromTheMapAndBroadcastsStatusChanges() {
        service.setItemStatus("k", CacheItem.Status.QUEUED);
        assertTrue(service.hasItem("k"));
        // idle delivers the STATUS_CHANGE queued by setItemStatus.
        idle();
        assertEquals("QUEUED", last("STATUS_CHANGE").getStringExtra(X + "STATUS"));
        assertEquals("k", last("STATUS_CHANGE").getStringExtra(X + "FILE"));
        service.setItemProgressStatus("k", 10, CacheItem.Status.DOWNLOADING);
        service.setItemProgress("k", 20);
        assertEquals(20, service.getCacheItem("k").progress);
        assertEquals(CacheItem.Status.DOWNLOADING, service.getCacheItem("k").status);
        assertEquals("", service.getItemPath("k"));
        assertEquals("k", service.getItemLocation("k"));
        service.cacheMap.setPath("k", "/music/k");
        service.setItemSaved("k", true);
        assertTrue(service.isItemCached("k"));
        assertEquals("/music/k", service.getItemLocation("k"));
        assertFalse(service.getCacheDirectory().isEmpty());
        idle();
        // Only the two status changes, QUEUED and DOWNLOADING, are broadcast; the progress, path
        // and saved writes add nothing.
        assertEquals(2, received.size());
    }

    @Test public void pastTheCapacityTheOldestFileIsDeleted() throws Exception {
        File f = cachedFile("old");
        // These new keys push the size past the capacity, so "old", the least recently used, is
        // evicted and its file deleted.
        for (int i = 0; i < AudioCacheService.getDefaultCapacity(); i++) service.setItemProgress("k" + i, 0);
        idle();
        assertFalse(service.hasItem("old"));
        assertFalse(f.exists());
        // DELETED carries the key as FROM_URI and the deleted file as TO_PATH.
        assertEquals("old", last("DELETED").getStringExtra(X + "FROM_URI"));
        assertEquals(f.getPath(), last("DELETED").getStringExtra(X + "TO_PATH"));
    }

    @Test public void mergeKeepsTheOtherMapsItem() {
        AudioCacheMap a = new AudioCacheMap(10, null), b = new AudioCacheMap(10, null);
        a.setStatus("k", CacheItem.Status.ERROR);
        a.setStatus("a", CacheItem.Status.QUEUED);
        b.setStatus("k", CacheItem.Status.DOWNLOADED);
        a.merge(b);
        // On a shared key the argument's item replaces the receiver's, while keys only in the
        // receiver stay.
        assertEquals(CacheItem.Status.DOWNLOADED, a.getItem("k").status);
        assertTrue(a.hasItem("a"));
    }

    @Test public void saveWritesTheCacheFile() throws Exception {
        service.setItemStatus("k", CacheItem.Status.QUEUED);
        command("SAVE_CACHE", "FILENAME", "save");
        runStarted();
        assertTrue(app.getFileStreamPath("save").exists());
        assertEquals("save", last("SAVED").getStringExtra(X + "FILENAME"));
        // Nothing changed since the save, so ONLY_IF_CHANGED starts no service.
        command("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test public void switchingLoadsTheFileAndKeepsChangesMadeWhileLoading() throws Exception {
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.setStatus("saved", CacheItem.Status.DOWNLOADED);
        saved.save(app, "switch");
        service.switchCacheFile("switch", false);
        // Set while the load is still pending; the checks below show it is kept next to the loaded
        // items.
        service.setItemStatus("new", CacheItem.Status.QUEUED);
        runStarted();
        assertEquals("switch", last("LOADED").getStringExtra(X + "FILENAME"));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem("saved").status);
        assertTrue(service.hasItem("new"));
        // A LOAD_CACHE without FILENAME falls back to the current file, "switch"; peek leaves the
        // service unrun.
        command("LOAD_CACHE", "FILENAME", null);
        assertEquals("switch", shadowOf(app).peekNextStartedService().getStringExtra(X + "FILENAME"));
        // A file that does not exist is expected to end in the service's ERROR broadcast.
        service.switchCacheFile("missing", false);
        runStarted();
        assertNotNull(last("ERROR"));
    }

    @Test public void anUnreadableCacheFileGivesError() throws Exception {
        // These bytes are not an object-stream header, so the load throws an IOException and no
        // LOADED follows.
        Files.write(app.getFileStreamPath("bad").toPath(), "not a cache".getBytes());
        service.switchCacheFile("bad", false);
        runStarted();
        assertNotNull(last("ERROR"));
        assertNull(last("LOADED"));
    }

    @Test public void mergeAndDeleteFoldsAnotherFileIntoTheCurrentMap() throws Exception {
        // Setting currentFileName directly makes "other" a different file from the current one.
        service.currentFileName = "current";
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("other", CacheItem.Status.DOWNLOADED);
        other.save(app, "other");
        // The loader is started directly, with MERGE_AND_DELETE set.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(X + "FILENAME", "other").putExtra(X + "MERGE_AND_DELETE", true));
        runStarted();
        assertEquals("other", last("LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(service.hasItem("other"));
        // The file is removed off the main thread, so the test polls until it is gone.
        await(() -> !app.getFileStreamPath("other").exists());
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_other", false));
    }

    @Test public void aDownloadForAnotherCacheFileIsWrittenThere() throws Exception {
        service.currentFileName = "current";
        // A DOWNLOADED broadcast as FileDownloader would send it, aimed at a cache file other than
        // the current one.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.JalneZo.FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(X + "AUDIO_CACHE_FILENAME", "elsewhere")
                .putExtra(X + "FROM_URI", "uri").putExtra(X + "TO_PATH", "/music/uri"));
        runStarted();
        assertEquals("uri", last("DOWNLOADED").getStringExtra(X + "FROM_URI"));
        AudioCacheMap written = AudioCacheMap.load(app, "elsewhere");
        assertTrue(written.isCached("uri"));
        assertEquals("/music/uri", written.getPath("uri"));
        // The current map is untouched; the item lands only in "elsewhere".
        assertFalse(service.hasItem("uri"));
    }

    @Test public void downloadsLandInTheCacheAndTheCacheIsSaved() throws Exception {
        service.currentFileName = "downloads";
        String a = serve("/a.mp3", 200, "audio/mpeg"), b = serve("/b.mp3", 200, "audio/mpeg"), c = serve("/c.mp3", 200, "audio/mpeg");
        // FLAG_IMMUTABLE gives the PendingIntent a mutability flag; b's request carries it with
        // AUTOPLAY set.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        command("DOWNLOAD", "FROM_URI", a);
        service.onStartCommand(new Intent(AC + "action.DOWNLOAD").putExtra(X + "FROM_URI", b)
                .putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", autoplay), 0, 3);
        assertTrue(service.startDownload(c));
        // Only the first started FileDownloader runs here, so the notification can be read while
        // the other downloads are still queued.
        Robolectric.buildIntentService(FileDownloader.class, shadowOf(app).getNextStartedService()).create().handleIntent();
        idle();
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(6, shadowOf(nm).getNotification(R.id.audio_download_notification).extras.getInt("android.progressMax"));
        runStarted();
        for (String uri : new String[] {a, b, c}) {
            assertTrue(service.isItemCached(uri));
            // Each file holds the path its URI served, so a mix-up between downloads would show
            // here.
            assertEquals(uri.substring(uri.lastIndexOf('/')), new String(Files.readAllBytes(new File(service.getItemPath(uri)).toPath())));
            assertTrue(service.getItemPath(uri).startsWith(service.getCacheDirectory()));
        }
        assertNotNull(last("DOWNLOADING"));
        assertEquals(c, last("DOWNLOADED").getStringExtra(X + "FROM_URI"));
        // The first broadcast the app sent is the autoplay PendingIntent's.
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals("downloads", last("SAVED").getStringExtra(X + "FILENAME"));
        // After the last download and the save, the foreground state has been stopped.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test public void aCachedUriIsNotDownloadedAgain() throws Exception {
        cachedFile("uri");
        command("DOWNLOAD", "FROM_URI", "uri");
        idle();
        assertEquals("uri", last("ALREADY_IN_CACHE").getStringExtra(X + "FROM_URI"));
        // A cached URI starts no downloader and no foreground notification.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test public void aFailedDownloadGivesError() throws Exception {
        // A 404, and a 200 whose type is text/html with a charset parameter, must both fail.
        for (String uri : new String[] {serve("/missing", 404, "audio/mpeg"), serve("/page", 200, "text/html; charset=utf-8")}) {
            // Cleared each round, so last sees only this round's broadcasts.
            received.clear();
            command("DOWNLOAD", "FROM_URI", uri);
            runStarted();
            assertNotNull(last("ERROR"));
            assertNull(last("DOWNLOADED"));
            assertEquals(CacheItem.Status.ERROR, service.getCacheItem(uri).status);
        }
        // A download queued before the cache file was switched still ends the foreground.
        command("DOWNLOAD", "FROM_URI", serve("/gone", 404, "audio/mpeg"));
        service.switchCacheFile("other", false);
        runStarted();
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test public void offlineNothingStarts() throws Exception {
        cachedFile("cached");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Offline, both calls return false and start nothing.
        assertFalse(service.queueDownload("uri", false, false, null));
        assertFalse(service.deleteCachedFile("cached"));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test public void deleteRemovesTheCachedFile() throws Exception {
        File f = cachedFile("uri");
        command("DELETE", "FROM_URI", "uri");
        // The delete finishes asynchronously, so the test polls for DELETED.
        await(() -> last("DELETED") != null);
        assertFalse(f.exists());
        assertFalse(service.isItemCached("uri"));
        assertEquals(CacheItem.Status.READY, service.getCacheItem("uri").status);
        File dir = cachedFile("dir");
        dir.delete();
        // The file is replaced by a directory holding a child, which File.delete cannot remove, so
        // the delete fails.
        new File(dir, "child").mkdirs();
        command("DELETE", "FROM_URI", "dir");
        await(() -> last("ERROR") != null);
        // The error text is the app's string with the path filled in.
        assertEquals(app.getString(R.string.unable_to_delete_file, dir.getPath()), last("ERROR").getStringExtra(X + "ERROR_MESSAGE"));
    }
}
