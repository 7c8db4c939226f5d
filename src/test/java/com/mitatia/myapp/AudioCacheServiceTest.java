/*
 * Tests the audio cache service under Robolectric against a local HTTP server that serves fixed
 * fake audio bytes, an HTML page for paths ending ".html" and a 404 for paths starting "/missing".
 * Each test sends action intents through onStartCommand, then drains the services those calls
 * start, one by one, so downloads, saves and loads finish before the assertions run. It then
 * checks the cached files, the cache items and the broadcasts recorded by the Broadcasts helper.
 * Bound calls reach the service through the ServiceBinder that onBind returns.
 */
package com.mitatia.myapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix for extra keys; action intents and broadcasts use their own, different prefixes.
     */
    private static final String EXTRA = "com.mitatia.myapp.extra.";
    /**
     * Body for every path not ending ".html"; a finished download must match it byte for byte.
     */
    private static final byte[] AUDIO = "not really audio, but bytes to serve".getBytes(StandardCharsets.UTF_8);

    private final Application application = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String baseUri;
    private Broadcasts broadcasts;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // Port 0 makes the system pick a free port, which is read back into baseUri below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith(".html") ? "<html></html>".getBytes(StandardCharsets.UTF_8) : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The status depends only on the path prefix, so "/missing.mp3" gets a 404 that still
            // carries the audio body.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        baseUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The helper gets the broadcast prefix plus each name the tests later look up by its short
        // suffix.
        broadcasts = new Broadcasts("com.mitatia.myapp.AudioCache.broadcast.", "STATUS_CHANGE", "DOWNLOADING",
                "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "CANCELLED", "ERROR");
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // Downloads write into this directory, so it is created before any test runs.
        new File(service.getCacheDirectory()).mkdirs();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static Intent action(String name) {
        return new Intent("com.mitatia.myapp.AudioCache.action." + name);
    }

    // Starts the service with the intent, then runs what it starts, as Android would.
    private void start(Intent intent) {
        service.onStartCommand(intent, 0, 1);
        runStartedServices();
    }

    private void runStartedServices() {
        Broadcasts.idle();
        Intent started;
        while ((started = shadowOf(application).getNextStartedService()) != null) {
            try {
                Class<? extends Service> serviceClass =
                        Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                // Each service is built with the intent that started it, so the extras it reads
                // are the ones the caller set; it may start further services, which the loop also
                // runs.
                Robolectric.buildService(serviceClass, started).create().startCommand(0, 1);
            } catch (ClassNotFoundException notAService) {
                // A started intent naming a class that cannot be found fails the test at once.
                throw new AssertionError(notAService);
            }
            Broadcasts.idle();
        }
    }

    private String download(String name) {
        String uri = baseUri + name;
        start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
        return uri;
    }

    private CacheManager boundCacheManager() {
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) service.onBind(new Intent());
        return binder.getService();
    }

    //------------------------------ download, delete, bound calls, eviction

    @Test
    public void downloadPutsTheServedFileInTheCache() throws IOException {
        // Its action "play" is later found as the first application broadcast, which shows that
        // autoplay fired this intent.
        PendingIntent play = PendingIntent.getBroadcast(application, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        String uri = baseUri + "track.mp3";
        service.onStartCommand(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play), 0, 1);
        // Checked before draining: the foreground notification is already present once the
        // download has only been queued.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        runStartedServices();

        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
        CacheItem item = service.getItem(uri);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.pinned);
        assertEquals(3, broadcasts.all("STATUS_CHANGE").size());
        broadcasts.only("DOWNLOADING");
        assertEquals(service.getFilePath(uri), broadcasts.only("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals("play", shadowOf(application).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        // Broadcasts are not cleared here, so the checks below also count the messages from the
        // first download.
        start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
        assertEquals(uri, broadcasts.only("ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        broadcasts.only("DOWNLOADED");
        // Nothing was queued, so nothing holds the notification.
        assertTrue(shadowOf(service).isForegroundStopped());

        // Asked for again, it stays cached: no download starts, and DELETE still removes it.
        service.onStartCommand(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri), 0, 1);
        // For a URI that is already cached, no download service is queued at all.
        assertNull(shadowOf(application).peekNextStartedService());
        Broadcasts.idle();
        assertEquals(2, broadcasts.all("ALREADY_IN_CACHE").size());
        start(action("DELETE").putExtra(EXTRA + "FROM_URI", uri));
        broadcasts.await("DELETED");
        assertFalse(new File(service.getFilePath(uri)).exists());
        // Deleting keeps the item tracked but resets it to READY and unpinned.
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
        assertFalse(service.getItem(uri).pinned);
        assertFalse(service.isCached(uri));
    }

    @Test
    public void downloadOfAPageOrAMissingFileIsAnError() {
        // One response has the wrong content type and the other is a 404; both must leave no file
        // and no ".tmp" file behind.
        for (String name : new String[] {"page.html", "missing.mp3"}) {
            String uri = download(name);
            assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
            assertFalse(new File(service.getFilePath(uri)).exists());
            assertFalse(new File(service.getFilePath(uri) + ".tmp").exists());
            broadcasts.only("ERROR");
            // Clearing lets the next pass's only("ERROR") see just its own error.
            broadcasts.clear();
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesADownloadedFile() {
        String uri = download("delete.mp3");
        File file = new File(service.getFilePath(uri));
        assertTrue(file.exists());

        start(action("DELETE").putExtra(EXTRA + "FROM_URI", uri));
        assertEquals(uri, broadcasts.await("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(file.exists());
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
        assertFalse(service.getItem(uri).pinned);

        broadcasts.clear();
        // Both a URI that was never downloaded and one already deleted return false.
        assertFalse(service.deleteCachedFile(baseUri + "never-downloaded.mp3"));
        assertFalse(service.deleteCachedFile(uri));
    }

    @Test
    public void boundClientsReachTheCache() {
        String uri = download("bound.mp3");
        broadcasts.clear();
        CacheManager cacheManager = boundCacheManager();

        assertTrue(cacheManager.isCached(uri));
        assertFalse(cacheManager.isCached(baseUri + "other.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, cacheManager.getItem(uri).status);
        assertTrue(cacheManager.getFilePath(uri).startsWith(cacheManager.getCacheDirectory()));

        // Only the status change sends a STATUS_CHANGE; unpinning alone adds none, as the single
        // broadcast checked below shows.
        cacheManager.setPinned(uri, false);
        cacheManager.setStatus(uri, CacheItem.Status.READY);
        assertFalse(cacheManager.getItem(uri).pinned);
        assertFalse(cacheManager.isCached(uri));
        Broadcasts.idle();
        assertEquals("READY", broadcasts.only("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aFullCacheEvictsTheLeastRecentlyUsedUnpinnedItem() throws IOException {
        CacheManager cacheManager = boundCacheManager();
        String pinned = baseUri + "pinned.mp3";
        String unpinned = baseUri + "unpinned.mp3";
        cacheManager.setPinned(pinned, true);
        cacheManager.setProgress(unpinned, 100);
        File unpinnedFile = new File(cacheManager.getFilePath(unpinned));
        assertTrue(unpinnedFile.createNewFile());
        // The loop adds size minus 2 fillers, so with pinned and unpinned the cache is exactly
        // full; with a size of 10 it adds filler-2 to filler-9, 8 entries, for 10 in total.
        for (int i = 2; i < AudioCacheService.defaultCacheSize(); i++) {
            cacheManager.setProgress(baseUri + "filler-" + i, 0);
        }
        assertTrue(cacheManager.isTracked(unpinned));

        // The eleventh entry in that example forces one eviction; the unpinned item, used before
        // every filler, goes and the pinned one stays.
        cacheManager.setProgress(baseUri + "one-more.mp3", 0);
        Broadcasts.idle();
        assertEquals(unpinned, broadcasts.only("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(unpinnedFile.exists());
        assertFalse(cacheManager.isTracked(unpinned));
        assertTrue(cacheManager.isTracked(pinned));
    }

    //------------------------------ cache files

    @Test
    public void saveCacheWritesTheItemsOnlyWhenAsked() throws InterruptedException {
        String uri = download("save.mp3");
        start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "cache-save"));
        assertEquals("cache-save", broadcasts.only("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(application.getFileStreamPath("cache-save").isFile());

        service.onStartCommand(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "cache-save")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
        // With ONLY_IF_CHANGED and no change since the last save, no saver is started.
        assertNull(shadowOf(application).peekNextStartedService());

        // Changes count by the clock's milliseconds: this one comes after the save.
        Thread.sleep(2);
        service.setStatus(uri, CacheItem.Status.READY);
        service.onStartCommand(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "cache-save")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
        assertEquals(AudioCacheSaver.class.getName(),
                shadowOf(application).getNextStartedService().getComponent().getClassName());

        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        // An empty filename on a new service starts no saver.
        fresh.onStartCommand(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", ""), 0, 1);
        assertNull(shadowOf(application).peekNextStartedService());
    }

    @Test
    public void switchAndLoadCacheAnswerFromTheFile() {
        String uri = download("switch.mp3");
        String filePath = service.getFilePath(uri);
        start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "cache-switch"));
        // As after a restart: nothing is registered under the name.
        AudioCacheService.registerCache("cache-switch", null);
        // Switching to a name with no saved file leaves the downloaded URI untracked.
        service.switchToFile("cache-empty", false);
        runStartedServices();
        assertFalse(service.isTracked(uri));
        broadcasts.clear();

        service.switchToFile("cache-switch", false);
        runStartedServices();
        assertEquals("cache-switch", broadcasts.only("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached(uri));
        assertEquals(filePath, service.getFilePath(uri));

        broadcasts.clear();
        // Without a FILENAME extra, LOAD_CACHE reloads the current file, here "cache-switch".
        start(action("LOAD_CACHE"));
        assertEquals("cache-switch", broadcasts.only("LOADED").getStringExtra(EXTRA + "FILENAME"));

        start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "cache-missing"));
        broadcasts.only("ERROR");
    }

    @Test
    public void mergeAndDeleteJoinsAnotherFileIntoTheCurrentOne() throws IOException {
        service.switchToFile("cache-current", false);
        runStartedServices();
        String current = download("current.mp3");
        // The other cache file is written directly with AudioCacheMap, so only the loader can
        // bring its item into the service.
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        String merged = baseUri + "merged.mp3";
        other.setStatus(merged, CacheItem.Status.DOWNLOADED);
        File otherFile = application.getFileStreamPath("cache-other");
        other.write(otherFile);

        // The loader is started directly rather than through an action, with MERGE_AND_DELETE set.
        application.startService(new Intent(application, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "cache-other").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        runStartedServices();

        assertEquals("cache-other", broadcasts.await("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached(current));
        assertTrue(service.isCached(merged));
        assertNull(AudioCacheService.findCache("cache-other"));
        // After the merge the name is no longer registered and a "notfound_" flag is stored for
        // it.
        assertTrue(application.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_cache-other", false));
        // The file may be removed after LOADED is sent, so the test polls up to 500 times before
        // checking.
        for (int wait = 0; wait < 500 && otherFile.exists(); wait++) {
            Broadcasts.idle();
        }
        assertFalse(otherFile.exists());
    }

    @Test
    public void aDownloadFinishedAfterASwitchIsRecordedInItsOwnFile() {
        service.switchToFile("cache-queued", false);
        String uri = baseUri + "late.mp3";
        // The download is queued while "cache-queued" is current and runs only after the switch to
        // "cache-next".
        service.onStartCommand(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri), 0, 1);
        service.switchToFile("cache-next", false);
        runStartedServices();

        assertEquals(uri, broadcasts.only("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        // The finished item is not tracked in "cache-next", the file that is current when the
        // download ends.
        assertFalse(service.isTracked(uri));
        assertTrue(shadowOf(service).isForegroundStopped());

        // Clearing the registration makes the switch read "cache-queued" from storage, which shows
        // the download was written there as cached and pinned.
        AudioCacheService.registerCache("cache-queued", null);
        service.switchToFile("cache-queued", false);
        runStartedServices();
        assertTrue(service.isCached(uri));
        assertTrue(service.getItem(uri).pinned);
    }

    @Test
    public void destroyingTheServiceSavesUnsavedChanges() throws IOException {
        service.switchToFile("cache-destroy", false);
        runStartedServices();
        String uri = download("destroy.mp3");

        // Destroying starts the save as another service, which the drain then runs before the file
        // is read back.
        controller.destroy();
        runStartedServices();
        AudioCacheMap saved = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        saved.read(application.getFileStreamPath("cache-destroy"));
        assertTrue(saved.isCached(uri));
    }
}
