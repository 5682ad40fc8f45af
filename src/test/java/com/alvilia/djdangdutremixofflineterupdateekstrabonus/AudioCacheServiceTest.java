/*
 * Runs AudioCacheService and AudioCacheMap under Robolectric against a local HTTP server started
 * for each test, and checks results through the AudioCache broadcasts gathered in received. The
 * server declares 50000 bytes for every path. "/missing" paths get status 404 and "/page" paths a
 * text/html type. "/held" paths pause after the first 1000 bytes until the release latch is
 * counted down, so a test can act while a download is in flight. hits counts requests per path so
 * tests can show a file was not fetched. Tests drive the service by direct calls and by intents
 * given to host, then wait on broadcast counts through host.runUntil.
 */
package com.alvilia.djdangdutremixofflineterupdateekstrabonus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The prefix of every action, extra and broadcast name used below.
     */
    private static final String P = "com.alvilia.djdangdutremixofflineterupdateekstrabonus.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    /**
     * A concurrent map because the server handler updates it on the server's thread while the test
     * reads it.
     */
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    /**
     * One latch per test. Once it is counted down, every later "/held" request streams straight
     * through.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private List<Intent> received;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back. Binding to the loopback
        // address keeps the server local.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.merge(path, 1, Integer::sum);
            exchange.getResponseHeaders().add("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length is 50000 even for the 404, and the 1000 + 49000 bytes below fill
            // it exactly, so only the status and content type tell the cases apart.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, 50000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1000]);
                out.flush();
                if (path.startsWith("/held")) {
                    // The 10-second limit keeps a test that never releases from holding the server
                    // thread forever.
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(new byte[49000]);
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        // Registered before any step runs, so count and last see every broadcast from the start.
        received = Host.listen(P + "AudioCache.broadcast.SAVED", P + "AudioCache.broadcast.LOADED",
                P + "AudioCache.broadcast.ERROR", P + "AudioCache.broadcast.DELETED",
                P + "AudioCache.broadcast.DOWNLOADED", P + "AudioCache.broadcast.DOWNLOADING",
                P + "AudioCache.broadcast.ALREADY_IN_CACHE", P + "AudioCache.broadcast.STATUS_CHANGE");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private int count(String broadcast) {
        return (int) received.stream().filter(i -> i.getAction().equals(P + "AudioCache.broadcast." + broadcast)).count();
    }

    /**
     * Reducing to the final element gives the most recent matching broadcast, or null when there
     * is none.
     */
    private Intent last(String broadcast) {
        return received.stream().filter(i -> i.getAction().equals(P + "AudioCache.broadcast." + broadcast))
                .reduce((a, b) -> b).orElse(null);
    }

    /**
     * Creates the service on a cache file that has no file yet and waits for the loader's answer.
     */
    private AudioCacheService startOn(String cacheFile) {
        AudioCacheService service = host.service(AudioCacheService.class);
        // The ERROR count is taken first, so the wait below is for a new ERROR, the answer this
        // helper expects for a cache file that does not exist yet.
        int errors = count("ERROR");
        service.setCurrentFile(cacheFile);
        host.runUntil(() -> count("ERROR") > errors);
        return service;
    }

    /**
     * Puts an empty file where the service keeps the download of the URL of this name.
     */
    private File createCachedFile(AudioCacheService service, String name) throws Exception {
        // The parent folder is made first so createNewFile can succeed; assertTrue fails the test
        // if the file was already there.
        File song = new File(service.getFilePath(url(name)));
        song.getParentFile().mkdirs();
        assertTrue(song.createNewFile());
        return song;
    }

    private Intent action(String name) {
        return new Intent(P + "AudioCache.action." + name, null, app, AudioCacheService.class);
    }

    private Intent download(String url) {
        return action("DOWNLOAD").putExtra(P + "extra.FROM_URI", url);
    }

    @Test
    public void saveCacheWritesTheMapAndSkipsAnUnchangedOne() throws Exception {
        AudioCacheService service = startOn("save.cache");
        // A status change makes the in-memory map differ from the saved one, so the first
        // SAVE_CACHE must write it.
        service.setItemStatus(url("a.mp3"), CacheItem.CacheStatus.QUEUED);
        host.start(action("SAVE_CACHE"));
        host.runUntil(() -> count("SAVED") == 1);
        assertEquals("save.cache", last("SAVED").getStringExtra(P + "extra.FILENAME"));
        // The file is read back with capacity 10 to show the QUEUED status reached disk.
        assertEquals(CacheItem.CacheStatus.QUEUED,
                AudioCacheMap.readFile(app, "save.cache", 10).getItemStatus(url("a.mp3")));

        host.start(action("SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true));
        // With ONLY_IF_CHANGED and no change since the save, the test expects no service start
        // left pending.
        assertNull(shadowOf(app).peekNextStartedService());
        Thread.sleep(2);
        service.setItemStatus(url("a.mp3"), CacheItem.CacheStatus.READY);
        host.start(action("SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true));
        // After a real change, the same ONLY_IF_CHANGED request must save again, giving the second
        // SAVED.
        host.runUntil(() -> count("SAVED") == 2);
    }

    @Test
    public void aLoadedFileBecomesCurrentAndKeepsEarlierChanges() throws Exception {
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.setItemFlag(url("a.mp3"), true);
        saved.writeFile(app, "load.cache");
        AudioCacheService service = host.service(AudioCacheService.class);
        // Changes made just before and just after setCurrentFile, while the load is still pending,
        // must survive it next to the entries read from disk.
        service.setItemStatus(url("d.mp3"), CacheItem.CacheStatus.QUEUED);
        service.setCurrentFile("load.cache");
        service.setItemStatus(url("b.mp3"), CacheItem.CacheStatus.QUEUED);
        host.runUntil(() -> count("LOADED") == 1);
        assertTrue(service.isDownloaded(url("a.mp3")));
        assertTrue(service.containsFile(url("d.mp3")));
        assertEquals(CacheItem.CacheStatus.QUEUED, service.getCacheItem(url("b.mp3")).status);

        saved.setItemFlag(url("c.mp3"), true);
        saved.writeFile(app, "load.cache");
        // LOAD_CACHE rereads the current file: c.mp3 from disk must appear, and b.mp3, which
        // exists only in memory, must stay.
        host.start(action("LOAD_CACHE"));
        host.runUntil(() -> count("LOADED") == 2);
        assertTrue(service.isDownloaded(url("c.mp3")));
        assertTrue(service.containsFile(url("b.mp3")));

        // Switching files must first save the old map under its own name, with b.mp3 in it; the
        // service then holds the new file's map, without b.mp3.
        service.setCurrentFile("next.cache");
        host.runUntil(() -> count("SAVED") == 1);
        assertEquals("load.cache", last("SAVED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(AudioCacheMap.readFile(app, "load.cache", 10).containsFile(url("b.mp3")));
        assertFalse(service.containsFile(url("b.mp3")));
    }

    @Test
    public void mergeAndDeleteFileFoldsAnotherFileInOnce() throws Exception {
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setItemFlag(url("a.mp3"), true);
        old.writeFile(app, "old.cache");
        AudioCacheService service = startOn("merged.cache");
        service.mergeAndDeleteFile("old.cache");
        // Waits both for the merged entries to be loaded and for the merged file to be deleted.
        host.runUntil(() -> count("LOADED") == 1 && !app.getFileStreamPath("old.cache").exists());
        assertTrue(service.isDownloaded(url("a.mp3")));

        old.writeFile(app, "old.cache");
        service.mergeAndDeleteFile("old.cache");
        // A second merge of a name already merged must start nothing, even though the file was
        // written again.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void deleteRemovesADownloadAndAnOverFullMapDropsTheOldest() throws Exception {
        AudioCacheService service = startOn("delete.cache");
        File song = createCachedFile(service, "a.mp3");
        service.setItemFlag(url("a.mp3"), true);
        // DELETE must remove the file, clear the downloaded flag and reset the status to READY.
        host.start(action("DELETE").putExtra(P + "extra.FROM_URI", url("a.mp3")));
        host.runUntil(() -> count("DELETED") == 1);
        assertFalse(song.exists());
        assertFalse(service.isDownloaded(url("a.mp3")));
        assertEquals(CacheItem.CacheStatus.READY, service.getCacheItem(url("a.mp3")).status);

        assertTrue(song.createNewFile());
        service.setItemFlag(url("a.mp3"), true);
        // Adding getDefaultCacheSize entries after a.mp3 leaves one entry too many, with a.mp3 the
        // oldest. It must be dropped, its file deleted and a DELETED broadcast sent with its URL.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setItemFlag(url("other" + i + ".mp3"), false);
        }
        host.runUntil(() -> count("DELETED") == 2);
        assertEquals(url("a.mp3"), last("DELETED").getStringExtra(P + "extra.FROM_URI"));
        assertFalse(song.exists());

        assertTrue(song.createNewFile());
        service.setItemFlag(url("a.mp3"), true);
        service.deleteCachedFile(url("a.mp3"));
        // onDestroy right after deleteCachedFile must still let that delete finish and broadcast.
        service.onDestroy();
        host.runUntil(() -> count("DELETED") == 3);
        assertFalse(song.exists());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        AudioCacheService service = startOn("first.cache");
        service.downloadFile(url("other.mp3"));
        // A download started while first.cache was current must be recorded in first.cache on
        // disk, not in second.cache's map.
        service.setCurrentFile("second.cache");
        host.runUntil(() -> count("DOWNLOADED") == 1);
        assertTrue(AudioCacheMap.readFile(app, "first.cache", 10).isDownloaded(url("other.mp3")));
        assertFalse(service.isDownloaded(url("other.mp3")));
    }

    @Test
    public void statusChangesAreBroadcastAndABoundCallerReadsItems() {
        @SuppressWarnings("unchecked")
        AudioCacheService service = ((ServiceBinder<AudioCacheService>)
                host.service(AudioCacheService.class).onBind(new Intent())).getService();
        service.setItemStatus(url("a.mp3?id=1"), CacheItem.CacheStatus.QUEUED);
        host.runUntil(() -> count("STATUS_CHANGE") == 1);
        // The FILE extra carries the full URL, query included, and STATUS carries the enum's name.
        assertEquals(url("a.mp3?id=1"), last("STATUS_CHANGE").getStringExtra(P + "extra.FILE"));
        assertEquals("QUEUED", last("STATUS_CHANGE").getStringExtra(P + "extra.STATUS"));
        assertEquals(CacheItem.CacheStatus.QUEUED, service.getCacheItem(url("a.mp3?id=1")).status);
        assertFalse(service.isDownloaded(url("a.mp3?id=1")));
        // The cache path keeps only the URL's last path segment without its query, so
        // ".../a.mp3?id=1" maps to a.mp3 in the cache directory.
        assertEquals(new File(service.getCacheDirectory(), "a.mp3").getPath(), service.getFilePath(url("a.mp3?id=1")));
    }

    @Test
    public void downloadLandsInTheCacheAndAutoplays() {
        AudioCacheService service = startOn("download.cache");
        Intent player = new Intent(app, Audioplayer_1616995641_395ab54ee6.class);
        host.start(download(url("held.mp3")).putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT",
                PendingIntent.getActivity(app, 0, player, PendingIntent.FLAG_IMMUTABLE)));
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // While the body is paused, the download notification is expected to show the file name.
        host.runUntil(() -> "held.mp3".equals(shadowOf(notifications.getNotification(R.id.audio_download_notification)).getContentText()));
        release.countDown();
        // Waits both for the download to finish and for the map holding it to be saved.
        host.runUntil(() -> count("DOWNLOADED") == 1 && count("SAVED") == 1);
        // All 50000 bytes must land once release lets the rest of the body through.
        assertEquals(50000, new File(service.getFilePath(url("held.mp3"))).length());
        assertTrue(service.isDownloaded(url("held.mp3")));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getCacheItem(url("held.mp3")).status);
        assertTrue(shadowOf(service).isForegroundStopped());
        // The PendingIntent given as AUTOPLAY_INTENT must be sent when the download is done,
        // starting the player activity.
        assertEquals(player.getComponent(), shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void aDownloadedFileIsNotFetchedAgain() {
        AudioCacheService service = startOn("again.cache");
        service.downloadFile(url("song.mp3"));
        host.runUntil(() -> count("DOWNLOADED") == 1);
        host.start(download(url("song.mp3")));
        host.runUntil(() -> count("ALREADY_IN_CACHE") == 1);
        // A single hit shows that the second request was answered from the cache, with
        // ALREADY_IN_CACHE, and was not fetched again.
        assertEquals(1, (int) hits.get("/song.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aFileAlreadyOnDiskCountsAsDownloadedWithoutAFetch() throws Exception {
        AudioCacheService service = startOn("disk.cache");
        File song = createCachedFile(service, "disk.mp3");
        service.downloadFile(url("disk.mp3"));
        host.runUntil(() -> count("DOWNLOADED") == 1);
        assertTrue(service.isDownloaded(url("disk.mp3")));
        // No entry in hits means the empty file on disk was taken as the download, with no request
        // sent.
        assertNull(hits.get("/disk.mp3"));
    }

    @Test
    public void cancelStopsARunningDownload() {
        AudioCacheService service = startOn("cancel.cache");
        service.downloadFile(url("held.mp3"));
        host.runUntil(() -> count("DOWNLOADING") == 1);
        service.cancelDownload(url("held.mp3"));
        // cancelDownload is expected to start a service. The test delivers that intent while the
        // body is still held, then releases the server so the read loop sees the cancel.
        host.start(shadowOf(app).getNextStartedService());
        release.countDown();
        host.runUntil(() -> service.getCacheItem(url("held.mp3")).status == CacheItem.CacheStatus.CANCELLED);
        assertFalse(new File(service.getFilePath(url("held.mp3"))).exists());
        // A cancelled download must leave neither the target nor its ".tmp" file.
        assertFalse(new File(service.getFilePath(url("held.mp3")) + ".tmp").exists());
    }

    @Test
    public void aMissingFileOrAWebPageIsAnError() {
        AudioCacheService service = startOn("error.cache");
        int errors = count("ERROR");
        service.downloadFile(url("missing.mp3"));
        host.runUntil(() -> count("ERROR") == errors + 1);
        // The ERROR broadcast's FILE extra must carry a message naming the 404 status.
        assertTrue(last("ERROR").getStringExtra(P + "extra.FILE").contains("404"));
        assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(url("missing.mp3")).status);

        service.downloadFile(url("page.mp3"));
        host.runUntil(() -> count("ERROR") == errors + 2);
        // A text/html response counts as an error and leaves no file behind.
        assertTrue(last("ERROR").getStringExtra(P + "extra.FILE").contains("text/html"));
        assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(url("page.mp3")).status);
        assertFalse(new File(service.getFilePath(url("page.mp3"))).exists());
    }

    @Test
    public void theMapDropsTheLeastRecentlyUsedItem() {
        AudioCacheMap map = new AudioCacheMap(2, null);
        map.setItemStatus("a", CacheItem.CacheStatus.QUEUED);
        map.setItemStatus("b", CacheItem.CacheStatus.QUEUED);
        // Reading "a" makes it the most recently used, so adding "c" to a map of capacity 2 drops
        // "b".
        map.getItemStatus("a");
        map.setItemStatus("c", CacheItem.CacheStatus.QUEUED);
        assertTrue(map.containsFile("a"));
        assertFalse(map.containsFile("b"));
    }
}
