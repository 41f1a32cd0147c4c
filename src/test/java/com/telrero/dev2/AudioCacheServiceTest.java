/*
 * Tests the audio cache service under Robolectric against a local HTTP server. The server sends a
 * fixed 20,000-byte body in 1,000-byte chunks, either at once or slowed down. Each test builds the
 * service through a ServiceController and drives it by start intents or direct calls. It then
 * waits for local broadcasts and checks cache state, files on disk, started activities and
 * services, and foreground state. The cases cover download with autoplay, a later request answered
 * from the cache, a refused HTML answer, cancel, delete while offline, save and reload, cache
 * selection, merge, eviction past capacity, and starting with no connection.
 */
package com.telrero.dev2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String CACHE = "com.telrero.dev2.AudioCache.";
    private static final String EXTRA = "com.telrero.dev2.extra.";
    /**
     * The 10-character text repeated 2,000 times gives 20,000 bytes, which is 20 chunks of 1,000
     * bytes.
     */
    private static final byte[] AUDIO = "ID3 audio ".repeat(2000).getBytes();

    private final ExecutorService executor = Executors.newCachedThreadPool();
    private HttpServer server;
    private String base;
    private Application app;
    private ServiceController<AudioCacheService> controller;

    @Before
    public void setUp() throws IOException {
        app = (Application) Host.context();
        // Port 0 lets the system pick a free port; base reads that port back afterwards.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets a slow answer run alongside other requests.
        server.setExecutor(executor);
        server.createContext("/a.mp3", exchange -> answer(exchange, "audio/mpeg", 0));
        // 20 chunks with a 200 ms pause after each take about four seconds, which leaves time to
        // cancel.
        server.createContext("/slow.mp3", exchange -> answer(exchange, "audio/mpeg", 200));
        // The Content-Type has a parameter after the type; the test that uses this path expects
        // the download to be refused.
        server.createContext("/page", exchange -> answer(exchange, "text/html; charset=utf-8", 0));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
        executor.shutdownNow();
    }

    private static void answer(HttpExchange exchange, String type, long pause) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // Sending a fixed length gives the client a known Content-Length for its progress totals.
        exchange.sendResponseHeaders(200, AUDIO.length);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = 0; i < AUDIO.length; i += 1000) {
                out.write(AUDIO, i, 1000);
                out.flush();
                Thread.sleep(pause);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @SuppressWarnings("unchecked")
    private AudioCacheService service() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The binder gives back the same service instance that the controller created, so tests
        // can call it directly as well as through intents.
        return ((ServiceBinder<AudioCacheService>) controller.get().onBind(null)).getService();
    }

    private void command(String action, String extra, String value) {
        // The flags are 0 and the start id is 1.
        controller.withIntent(new Intent(CACHE + "action." + action).putExtra(EXTRA + extra, value)).startCommand(0, 1);
    }

    private String downloaded(AudioCacheService service) {
        final String key = base + "/a.mp3";
        assertTrue(service.startDownload(key));
        // Blocks until the service reports the key as cached, so callers get a finished download.
        Host.await(() -> service.isCached(key));
        return key;
    }

    /** Selects a cache that has no file yet, and waits for the loader's answer. */
    private void selectNew(AudioCacheService service, List<Intent> received, String name) {
        service.selectCache(name);
        // Selecting a cache that has no file yet ends in an ERROR broadcast; clearing the list
        // keeps later waits from matching it.
        Host.awaitAction(received, CACHE + "broadcast.ERROR");
        received.clear();
    }

    @Test
    public void downloadKeepsFileAndAutoplaysThenAnswersFromCache() throws IOException {
        final List<Intent> received = Host.broadcasts(CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ALREADY_IN_CACHE");
        final AudioCacheService service = service();
        final String key = base + "/a.mp3";
        final Intent play = new Intent("com.telrero.dev2.test.PLAY").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final Intent download = new Intent(CACHE + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", key)
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getActivity(app, 0, play, PendingIntent.FLAG_IMMUTABLE));
        // The first start downloads the file; when it finishes, the PendingIntent should start the
        // PLAY activity and the service should leave the foreground.
        controller.withIntent(download).startCommand(0, 1);

        final String path = Host.awaitAction(received, CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertTrue(service.isCached(key));
        assertEquals(path, service.getFilePath(key));
        assertEquals(key, service.getItemKey(path));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(play.getAction(), shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        // The same request sent again with start id 2 should answer ALREADY_IN_CACHE with the same
        // path, without downloading.
        controller.withIntent(download).startCommand(0, 2);
        assertEquals(path, Host.awaitAction(received, CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAnswerIsRefused() {
        final List<Intent> received = Host.broadcasts(CACHE + "broadcast.ERROR");
        final AudioCacheService service = service();
        final String key = base + "/page";
        service.startDownload(key);
        Host.awaitAction(received, CACHE + "broadcast.ERROR");
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(key).status);
        assertFalse(service.isCached(key));
        // After a refused download, no file may be left at the item's path.
        assertFalse(new File(service.getFilePath(key)).exists());
    }

    @Test
    public void cancelStopsRunningDownload() {
        // Waits for the downloader's own CANCELLED broadcast, then checks that the service has
        // already set the item's status to CANCELLED.
        final List<Intent> received = Host.broadcasts(CACHE + "broadcast.DOWNLOADING", "com.telrero.dev2.FileDownloader.broadcast.CANCELLED");
        final AudioCacheService service = service();
        final String key = base + "/slow.mp3";
        service.startDownload(key);
        Host.awaitAction(received, CACHE + "broadcast.DOWNLOADING");
        service.cancelDownload(key);
        Host.awaitAction(received, "com.telrero.dev2.FileDownloader.broadcast.CANCELLED");
        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(key).status);
        assertFalse(new File(service.getFilePath(key)).exists());
    }

    @Test
    public void deleteRemovesFileEvenOffline() {
        final List<Intent> received = Host.broadcasts(CACHE + "broadcast.DELETED");
        final AudioCacheService service = service();
        final String key = downloaded(service);
        final String path = service.getFilePath(key);
        // The network is removed only after the download, which shows that deleting a file needs
        // no connection.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        command("DELETE", "FROM_URI", key);
        assertEquals(path, Host.awaitAction(received, CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(key));
    }

    @Test
    public void savedCacheLoadsInNewService() {
        final List<Intent> received = Host.broadcasts(CACHE + "broadcast.ERROR", CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED");
        final AudioCacheService first = service();
        selectNew(first, received, "saved");
        // Sets the item directly, so saving needs no download.
        first.setItemSizeAndStatus("http://x/1.mp3", 5, CacheItem.Status.DOWNLOADED);
        command("SAVE_CACHE", "FILENAME", "saved");
        Host.awaitAction(received, CACHE + "broadcast.SAVED");
        controller.destroy();
        AudioCacheService.registerCache("saved", null);

        final AudioCacheService second = service();
        second.selectCache("saved");
        Host.awaitAction(received, CACHE + "broadcast.LOADED");
        assertEquals(5, second.getCacheItem("http://x/1.mp3").size);
        assertEquals(CacheItem.Status.DOWNLOADED, second.getCacheItem("http://x/1.mp3").status);
    }

    @Test
    public void loadOfAnotherCacheCanBeRepeated() throws IOException {
        final List<Intent> received = Host.broadcasts("com.telrero.dev2.AudioCacheLoader.broadcast.LOADED");
        AudioCacheSaver.save(app, "other", new AudioCacheMap(8, null));
        service();
        command("LOAD_CACHE", "FILENAME", "other");
        Host.awaitAction(received, "com.telrero.dev2.AudioCacheLoader.broadcast.LOADED");
        command("LOAD_CACHE", "FILENAME", "other");
        // A second LOAD_CACHE after the first has finished should still start the loader service
        // again.
        assertEquals(AudioCacheLoader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void selectCacheAwayAndBack() {
        final List<Intent> received = Host.broadcasts(CACHE + "broadcast.ERROR");
        final AudioCacheService service = service();
        selectNew(service, received, "first");
        final String key = downloaded(service);
        selectNew(service, received, "second");
        // An item downloaded into "first" should not appear in "second".
        assertFalse(service.hasItem(key));
        service.selectCache("first");
        // Going back to "first" should show the item as cached again, with no wait.
        assertTrue(service.isCached(key));
    }

    @Test
    public void mergeTakesOtherCacheAndDeletesItsFile() throws IOException {
        final String notFound = "com.telrero.dev2.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        final List<Intent> received = Host.broadcasts(CACHE + "broadcast.LOADED", notFound);
        final AudioCacheMap other = new AudioCacheMap(8, null);
        other.setPath("http://x/2.mp3", "/elsewhere/2");
        other.setDownloaded("http://x/2.mp3", true);
        AudioCacheSaver.save(app, "other", other);

        final AudioCacheService service = service();
        service.mergeCache("other");
        Host.awaitAction(received, CACHE + "broadcast.LOADED");
        assertTrue(service.isCached("http://x/2.mp3"));
        assertEquals("/elsewhere/2", service.getFilePath("http://x/2.mp3"));
        // After the merge, the other cache's file should be deleted.
        Host.await(() -> !app.getFileStreamPath("other").exists());

        service.mergeCache("missing");
        // Merging a missing file should answer FILE_NOT_FOUND with MERGE_AND_DELETE set.
        assertTrue(Host.awaitAction(received, notFound).getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        service.mergeCache("missing");
        // The test expects no service to be queued as started after the repeated merge of the
        // missing file.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForEarlierCacheIsRecordedThere() throws Exception {
        final List<Intent> received = Host.broadcasts(CACHE + "broadcast.ERROR", CACHE + "broadcast.DOWNLOADED");
        final AudioCacheService service = service();
        selectNew(service, received, "earlier");
        final String key = base + "/a.mp3";
        service.startDownload(key);
        // The cache is switched while the download is still running.
        service.selectCache("later");
        Host.awaitAction(received, CACHE + "broadcast.DOWNLOADED");
        // The finished download should be recorded in "earlier", both in memory and in its saved
        // file, and not in the cache now selected.
        assertFalse(service.isCached(key));
        assertTrue(AudioCacheService.getCache("earlier").isCached(key));
        assertTrue(AudioCacheLoader.load(app, "earlier").isCached(key));
    }

    @Test
    public void leastRecentlyUsedFileIsDeletedPastCapacity() {
        final List<Intent> received = Host.broadcasts(CACHE + "broadcast.DELETED");
        final AudioCacheService service = service();
        final String key = downloaded(service);
        final String path = service.getFilePath(key);
        // Adds defaultCacheSize() items of size 1 after the downloaded one, which pushes the cache
        // past its capacity. The oldest item, the downloaded file, should then be evicted with a
        // DELETED broadcast that carries its FROM_URI.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            service.setItemSize("http://x/" + i, 1);
        }
        assertEquals(key, Host.awaitAction(received, CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(new File(path).exists());
        assertFalse(service.hasItem(key));
    }

    @Test
    public void noConnectionStartsNoDownload() {
        // With no active network, startDownload should return false, start no service and post no
        // foreground notification.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        final AudioCacheService service = service();
        assertFalse(service.startDownload(base + "/a.mp3"));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }
}
