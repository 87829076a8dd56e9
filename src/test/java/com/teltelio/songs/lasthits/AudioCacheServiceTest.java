/*
 * Exercises AudioCacheService end to end under Robolectric against a local HttpServer. It covers
 * downloads through the bound API and through start intents, failures, cancelling mid-transfer,
 * deleting, and saving, loading and merging the cache map file. Android does not run the started
 * services here: runStarted and run take them from the shadow application and run each
 * IntentService to completion on the test thread. They then idle the main looper so that posted
 * results arrive. Local broadcasts are collected in broadcasts and picked by action suffix with
 * got, and each served request is recorded in hits.
 */
package com.teltelio.songs.lasthits;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  /**
   * Prefix shared by the action, broadcast and extra names that the service uses.
   */
  private static final String X = "com.teltelio.songs.lasthits.";
  private static final byte[] SONG = new byte[40000];
  private final Application app = RuntimeEnvironment.getApplication();
  /** Path and Accept header of each request the server got. */
  private final List<String> hits = new CopyOnWriteArrayList<>();
  private final List<Intent> broadcasts = new ArrayList<>();
  /**
   * halfSent opens once a /slow response has flushed its first half. sendRest lets that response
   * finish, and the server waits for it at most five seconds.
   */
  private final CountDownLatch halfSent = new CountDownLatch(1), sendRest = new CountDownLatch(1);
  private HttpServer server;
  private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
  private AudioCacheService service;
  /**
   * Grows with each start, so every startCommand gets a new id.
   */
  private int startId;

  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      broadcasts.add(intent);
    }
  };

  /** /error* answers 500, /page* text/html, /slow* sends half and waits for sendRest. */
  @Before
  public void setUp() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      // Recorded before answering, so a test can check the path as the server decoded it and the
      // Accept header that the downloader sent.
      hits.add(path + " " + exchange.getRequestHeaders().getFirst("Accept"));
      exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
      // Every route declares the full length, the 500 route included, so failures are decided by
      // status and content type and not by a short body.
      exchange.sendResponseHeaders(path.startsWith("/error") ? 500 : 200, SONG.length);
      try (OutputStream out = exchange.getResponseBody()) {
        // The first half is flushed before a /slow route blocks, so the client really has received
        // part of the file.
        out.write(SONG, 0, SONG.length / 2);
        out.flush();
        if (path.startsWith("/slow")) {
          halfSent.countDown();
          sendRest.await(5, TimeUnit.SECONDS);
        }
        out.write(SONG, SONG.length / 2, SONG.length / 2);
      } catch (InterruptedException e) {
        throw new IllegalStateException(e);
      }
    });
    server.start();
    // Byte i holds i cut to a byte, so byte 300 holds 44, and a shifted or partial copy fails
    // assertArrayEquals.
    for (int i = 0; i < SONG.length; i++)
      SONG[i] = (byte) i;
    IntentFilter filter = new IntentFilter(X + "FileDownloader.broadcast.PROGRESS");
    for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"})
      filter.addAction(X + "AudioCache.broadcast." + action);
    // Adding the default category lets broadcasts that carry it still match; a filter with no
    // categories would reject them.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    // AsyncTask work runs at once on the calling thread, so its results are in place when the call
    // returns.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    // This is the instance behind services.get(0), which start also drives.
    service = newService();
  }

  /** A created AudioCacheService, reached as a client does: through its binder. */
  @SuppressWarnings("unchecked")
  private AudioCacheService newService() {
    ServiceController<AudioCacheService> created = Robolectric.buildService(AudioCacheService.class).create();
    services.add(created);
    // The cast relies on onBind returning a ServiceBinder that holds this service.
    return ((ServiceBinder<AudioCacheService>) created.get().onBind(new Intent())).getService();
  }

  @After
  public void tearDown() {
    // Destroys every controller made, including the second instances created inside a test.
    for (ServiceController<AudioCacheService> created : services)
      created.destroy();
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    server.stop(0);
  }

  private String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  /** Sends the service an AudioCache action with extras given as name, value, name, value... */
  private void start(String action, Object... extras) {
    Intent intent = new Intent(X + "AudioCache.action." + action);
    // Extras come in pairs. A value that is not a String must be a Boolean, or the cast throws.
    for (int i = 0; i < extras.length; i += 2)
      if (extras[i + 1] instanceof String)
        intent.putExtra(X + "extra." + extras[i], (String) extras[i + 1]);
      else
        intent.putExtra(X + "extra." + extras[i], (Boolean) extras[i + 1]);
    // Commands always go to the first service, whatever newService has made since.
    services.get(0).withIntent(intent).startCommand(0, ++startId);
  }

  private IntentService run(Intent intent) throws Exception {
    Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
    IntentService started = Robolectric.buildIntentService(type, intent).create().handleIntent().destroy().get();
    // Idling afterwards delivers what the run posted to the main thread, such as the local
    // broadcasts it sent.
    shadowOf(Looper.getMainLooper()).idle();
    return started;
  }

  /** Runs the services the code started, as Android would, until none is left. */
  private List<Class<?>> runStarted() throws Exception {
    List<Class<?>> ran = new ArrayList<>();
    // Services that are started while one runs join the queue, so the loop runs those too.
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
      ran.add(run(intent).getClass());
    return ran;
  }

  /** The received local broadcasts whose action ends with "." + name. */
  private List<Intent> got(String name) {
    return broadcasts.stream().filter(i -> i.getAction().endsWith("." + name)).collect(Collectors.toList());
  }

  /** Delivers what other threads post to the main thread until condition holds. */
  private static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // Fails the assertion once five seconds have passed, and otherwise sleeps 10 ms between
    // checks.
    for (long end = System.nanoTime() + 5_000_000_000L; !condition.getAsBoolean(); Thread.sleep(10)) {
      assertTrue("timed out", System.nanoTime() < end);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  private PendingIntent autoplay() {
    return PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
  }

  private boolean autoplayed() {
    // When the cache sends the PendingIntent, the shadow application records a test.PLAY
    // broadcast, which this looks for.
    return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.PLAY".equals(i.getAction()));
  }

  @Test
  public void boundApiDownloadsIntoTheCacheAndAutoplays() throws Exception {
    AudioCacheApi api = service;
    List<CacheItem.Status> statuses = new ArrayList<>();
    api.setStatusListener((key, status) -> statuses.add(status));
    String uri = url("/songs/My%20Song.mp3");
    assertTrue(api.download(uri, false, true, autoplay()));
    // Exactly one service ran: the FileDownloader that made the transfer.
    assertEquals(List.of(FileDownloader.class), runStarted());
    // The listener sees the item queued, then downloading, then downloaded, in that order.
    assertEquals(List.of(CacheItem.Status.QUEUED, CacheItem.Status.DOWNLOADING, CacheItem.Status.DOWNLOADED), statuses);
    assertEquals(List.of("/songs/My Song.mp3 audio/*"), hits);
    assertTrue(api.hasFile(uri));
    // The cached name is the URL's last segment with its space turned into an underscore, under
    // files/audio.
    assertEquals(new File(app.getFilesDir(), "audio/My_Song.mp3").getPath(), api.getFilePath(uri));
    assertArrayEquals(SONG, Files.readAllBytes(new File(api.getFilePath(uri)).toPath()));
    assertEquals(SONG.length, got("PROGRESS").get(0).getLongExtra(X + "extra.TOTAL_BYTES", 0));
    assertEquals(uri, got("DOWNLOADED").get(0).getStringExtra(X + "extra.FROM_URI"));
    assertTrue(autoplayed());
  }

  @Test
  public void downloadIntentKeepsACachedFileUnlessForceReload() throws Exception {
    String uri = url("/a.mp3");
    // A file the map has forgotten is taken as it is.
    File first = new File(app.getFilesDir(), "audio/a.mp3");
    first.getParentFile().mkdirs();
    Files.write(first.toPath(), new byte[] {1});
    start("DOWNLOAD", "FROM_URI", uri);
    runStarted();
    // No request is made: the file already at the name this URL maps to is adopted as it is.
    assertTrue(hits.isEmpty());
    assertEquals(first.getPath(), service.getFilePath(uri));
    assertTrue(service.hasFile(uri));
    start("DOWNLOAD", "FROM_URI", uri);
    // A second plain DOWNLOAD starts no service, broadcasts ALREADY_IN_CACHE, leaves the item
    // READY and takes the service out of the foreground.
    assertTrue(runStarted().isEmpty());
    assertEquals(1, got("ALREADY_IN_CACHE").size());
    assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
    assertTrue(shadowOf(service).isForegroundStopped());
    start("DOWNLOAD", "FROM_URI", uri, "OVERWRITE", true);
    runStarted();
    assertEquals(1, hits.size());
    // OVERWRITE fetches again and stores the result under a path other than the adopted file's.
    assertNotEquals(first.getPath(), service.getFilePath(uri));
    assertArrayEquals(SONG, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
  }

  @Test
  public void failedDownloadsEndInErrorAndNoConnectionStartsNone() throws Exception {
    // An empty URL is refused at once.
    assertFalse(service.download("", false, false, null));
    String error = url("/error.mp3"), page = url("/page.mp3");
    service.download(error, false, false, null);
    service.download(page, false, false, null);
    runStarted();
    assertEquals(CacheItem.Status.ERROR, service.getItem(error).status);
    assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
    List<String> messages = got("ERROR").stream().map(i -> i.getStringExtra(X + "extra.ERROR_MESSAGE")).collect(Collectors.toList());
    // The ERROR broadcasts carry the HTTP status line or the rejected content type, in the order
    // the downloads ran.
    assertEquals(List.of("HTTP 500 Internal Server Error", "Unacceptable content type text/html; charset=utf-8"), messages);
    assertEquals(List.of(error, page), got("ERROR").stream().map(i -> i.getStringExtra(X + "extra.FILE")).collect(Collectors.toList()));
    // Neither failure leaves a file in the audio directory.
    assertEquals(0, new File(app.getFilesDir(), "audio").list().length);
    shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    // With no active network, download refuses, starts no service and leaves the foreground.
    assertFalse(service.download(url("/b.mp3"), false, false, null));
    assertNull(shadowOf(app).getNextStartedService());
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void downloadStoppedMidwayIsCancelled() throws Exception {
    String uri = url("/slow.mp3");
    service.download(uri, false, false, null);
    ServiceController<FileDownloader> downloader =
        Robolectric.buildService(FileDownloader.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    assertTrue(halfSent.await(5, TimeUnit.SECONDS));
    // Destroying while halfSent holds stops the transfer between the two halves. sendRest then
    // frees the server's thread.
    downloader.destroy();
    sendRest.countDown();
    // The CANCELLED status is reached only after destroy returns, so it is polled with waitFor.
    waitFor(() -> service.getItem(uri).status == CacheItem.Status.CANCELLED);
    // The partial file is removed.
    assertEquals(0, new File(app.getFilesDir(), "audio").list().length);
  }

  @Test
  public void deleteRemovesTheFileOrOnlyMarksAGoneOneOut() throws Exception {
    String kept = url("/one.mp3"), gone = url("/two.mp3");
    service.download(kept, false, false, null);
    service.download(gone, false, false, null);
    runStarted();
    String keptPath = service.getFilePath(kept);
    // gone's file is removed from disk before DELETE, while the cache still lists it.
    assertTrue(new File(service.getFilePath(gone)).delete());
    start("DELETE", "FROM_URI", kept);
    start("DELETE", "FROM_URI", gone);
    // Idling the main looper delivers the local broadcasts that the DELETE commands sent.
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(new File(keptPath).exists());
    assertFalse(service.hasFile(kept));
    assertFalse(service.hasFile(gone));
    // Only the file that existed produces DELETED; the gone one is just dropped from the map.
    assertEquals(1, got("DELETED").size());
    assertEquals(keptPath, got("DELETED").get(0).getStringExtra(X + "extra.TO_PATH"));
  }

  @Test
  public void cacheRoundTripsThroughItsFile() throws Exception {
    start("LOAD_CACHE", "FILENAME", "round.bin");
    assertEquals(List.of(AudioCacheLoader.class), runStarted());
    try (DataOutputStream out = new DataOutputStream(app.openFileOutput("bad.bin", 0))) {
      out.writeInt(3);
    }
    start("LOAD_CACHE", "FILENAME", "bad.bin");
    runStarted();
    // Loading a file that was never saved and loading one that holds only an int each end in an
    // ERROR broadcast, two in all.
    assertEquals(2, got("ERROR").size());
    String uri = url("/a.mp3");
    service.download(uri, false, false, null);
    runStarted();
    // With ONLY_IF_CHANGED, the first save has a new download to write and runs AudioCacheSaver in
    // the foreground. The repeat has nothing new and starts no service.
    start("SAVE_CACHE", "FILENAME", "round.bin", "ONLY_IF_CHANGED", true);
    IntentService saver = run(shadowOf(app).getNextStartedService());
    assertSame(AudioCacheSaver.class, saver.getClass());
    assertEquals(R.id.audio_download_notification, shadowOf(saver).getLastForegroundNotificationId());
    assertEquals(1, got("SAVED").size());
    start("SAVE_CACHE", "FILENAME", "round.bin", "ONLY_IF_CHANGED", true);
    assertTrue(runStarted().isEmpty());
    // The app again: a new service makes the file current and gets the saved map.
    AudioCacheService.registerCacheMap("round.bin", null);
    AudioCacheService second = newService();
    // Making round.bin current starts a loader, which broadcasts LOADED and fills the new
    // service's map with the earlier download and its path.
    second.setCurrentFile("round.bin", false);
    runStarted();
    assertEquals(1, got("LOADED").size());
    assertTrue(second.hasFile(uri));
    assertEquals(service.getFilePath(uri), second.getFilePath(uri));
  }

  @Test
  public void loadAskedForDuringASaveWaitsForIt() throws Exception {
    service.setCurrentFile("queue.bin", false);
    runStarted();
    start("SAVE_CACHE", "FILENAME", "queue.bin");
    start("LOAD_CACHE", "FILENAME", "queue.bin");
    Intent saver = shadowOf(app).getNextStartedService();
    // Both commands are sent before anything runs, yet only the saver is queued; the loader is
    // started once the save has finished.
    assertNull(shadowOf(app).peekNextStartedService());
    assertSame(AudioCacheSaver.class, run(saver).getClass());
    assertEquals(List.of(AudioCacheLoader.class), runStarted());
    assertEquals(1, got("LOADED").size());
  }

  /**
   * The loaded map keeps its own file for a key both maps hold; the current map's copy is deleted.
   */
  @Test
  public void mergeAndDeleteTakesTheCurrentItemsAndDropsTheDuplicateFile() throws Exception {
    String both = url("/both.mp3"), only = url("/only.mp3");
    service.download(both, false, false, null);
    service.download(only, false, false, null);
    runStarted();
    String duplicate = service.getFilePath(both);
    // old maps both to old.mp3, a real file in the cache directory, and is written to old.bin in
    // the map's own format.
    AudioCacheMap old = new AudioCacheMap(null);
    old.setFilename(both, "old.mp3");
    old.setInCache(both, true);
    Files.write(new File(AudioCacheMap.directory, "old.mp3").toPath(), SONG);
    try (DataOutputStream out = new DataOutputStream(app.openFileOutput("old.bin", 0))) {
      old.write(out);
    }
    Intent load = new Intent(app, AudioCacheLoader.class).putExtra(X + "extra.MERGE_AND_DELETE", true);
    run(new Intent(load).putExtra(X + "extra.FILENAME", "old.bin"));
    // none.bin does not exist. With MERGE_AND_DELETE, that counts as not found and sends no ERROR.
    run(new Intent(load).putExtra(X + "extra.FILENAME", "none.bin"));
    assertEquals(new File(AudioCacheMap.directory, "old.mp3").getPath(), service.getFilePath(both));
    assertTrue(service.hasFile(only));
    assertFalse(new File(duplicate).exists());
    assertEquals(duplicate, got("DELETED").get(0).getStringExtra(X + "extra.TO_PATH"));
    // The merged map file is deleted after the merge, and both names are then reported as not
    // found.
    assertFalse(app.getFileStreamPath("old.bin").exists());
    assertTrue(AudioCacheService.wasNotFound(app, "old.bin"));
    assertTrue(AudioCacheService.wasNotFound(app, "none.bin"));
    assertTrue(got("ERROR").isEmpty());
  }

  @Test
  public void downloadForAMapNoLongerCurrentIsWrittenIntoItsFile() throws Exception {
    service.setCurrentFile("a.bin", false);
    runStarted();
    String uri = url("/late.mp3");
    service.download(uri, false, true, autoplay());
    // Switching to b.bin before the download runs makes the finished download belong to a map that
    // is no longer current.
    service.setCurrentFile("b.bin", false);
    // An AudioCacheUpdater is among the services run.
    assertTrue(runStarted().contains(AudioCacheUpdater.class));
    assertFalse(service.hasFile(uri));
    assertFalse(service.isPending(uri));
    // The current map neither holds nor waits for the key, yet autoplay still fires.
    assertTrue(autoplayed());
    String path = got("DOWNLOADED").get(0).getStringExtra(X + "extra.TO_PATH");
    assertTrue(new File(path).exists());
    AudioCacheMap saved = new AudioCacheMap(null);
    try (DataInputStream in = new DataInputStream(app.openFileInput("a.bin"))) {
      saved.read(in);
    }
    // Reading a.bin back shows the key with the same path that the DOWNLOADED broadcast reported.
    assertTrue(saved.hasFile(uri));
    assertEquals(path, saved.getFilePath(uri));
  }
}
