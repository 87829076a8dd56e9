/*
 * Drives the whole app under Robolectric through AppHost, with songs served by a local HttpServer.
 * It saves a playlist, launches the activity, taps a song to download and play it, and
 * long-presses a song for its info dialog. Each test starts with no current playlist, so a launch
 * must either read the saved file or fall back to the shipped list. songRequests counts song
 * downloads, which shows when a second play came from the cache. Info dialogs are awaited by
 * polling the main looper, because the info read answers from another thread.
 */
package com.teltelio.songs.lasthits;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** The app's jobs, launched as Android launches the app, against songs served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	/**
	 * Arbitrary bytes that are only stored and compared, never decoded as audio.
	 */
	private static final byte[] SONG = "ID3 not really a song, but bytes to cache".getBytes();

	private final Application app = RuntimeEnvironment.getApplication();
	private final AtomicInteger songRequests = new AtomicInteger();
	private HttpServer server;
	private AppHost host;

	@Before
	public void setUp() throws Exception {
		// Clears the static current playlist, so nothing from an earlier test reaches this launch.
		Audio596992_PlaylistManager.setCurrentPlaylist(null);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Only paths starting with /song exist. Any other path, such as /missing.mp3, answers
			// 404 with no body, since the length is -1.
			boolean found = exchange.getRequestURI().getPath().startsWith("/song");
			if (found) {
				songRequests.incrementAndGet();
				exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			}
			exchange.sendResponseHeaders(found ? 200 : 404, found ? SONG.length : -1);
			if (found) {
				exchange.getResponseBody().write(SONG);
			}
			exchange.close();
		});
		server.start();
		host = new AppHost();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	/** Saves a playlist of the given songs, titled "Song 0", "Song 1"..., as an earlier run would. */
	private void savePlaylist(String... files) {
		String[] titles = new String[files.length];
		String[] types = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			titles[i] = "Song " + i;
			types[i] = "audio/mpeg";
		}
		// The titles double as descriptions, and every track type is audio/mpeg.
		Audio596992_PlaylistManager.setCurrentPlaylist(
				new Playlist.PlaylistExpander("test", "Test list").expand(files, titles, titles, types).build());
		app.startService(new Intent(Audio596992_PlaylistManager.ACTION_SAVE, null, app, Audio596992_PlaylistManager.class)
				.putExtra(Audio596992_PlaylistManager.EXTRA_FILENAME, Audio596992.PLAYLIST_FILENAME));
		host.runServices();
		// Clearing the current playlist again makes the next launch read the saved file.
		Audio596992_PlaylistManager.setCurrentPlaylist(null);
	}

	private static ListView list(Audio596992 activity) {
		return activity.findViewById(R.id.playlist);
	}

	private void tap(Audio596992 activity, int position) {
		// The item is clicked with the position as its id, and then the services it starts are
		// drained.
		list(activity).performItemClick(null, position, position);
		host.runServices();
	}

	private static void longPress(Audio596992 activity, int position) {
		ListView list = list(activity);
		// Calls the long-click listener directly with the list as the parent and the position as
		// the id.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
	}

	/** Lets the info read's thread answer, running the main looper until the condition holds. */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Gives up after 100 tries of 20 ms, about two seconds, and then fails the assertion.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private static AlertDialog awaitInfoDialog() throws InterruptedException {
		// ProgressDialog is itself an AlertDialog, so it is excluded explicitly to wait for the
		// info dialog and not a progress one.
		await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void startListsTheShippedPlaylistThenLoadsTheSavedOne() {
		Audio596992 first = host.launch();
		// The first launch has no saved file, so it shows the three shipped songs and saves them,
		// which leaves the status SAVED.
		assertEquals(3, list(first).getCount());
		assertEquals("Morning Light", list(first).getItemAtPosition(0));
		assertEquals(PlaylistStatus.SAVED, Audio596992_PlaylistManager.readStatus(first));

		Audio596992_PlaylistManager.setCurrentPlaylist(null);
		Audio596992 later = host.launch();
		// The second launch finds the file saved by the first and reports FRESH.
		assertEquals(PlaylistStatus.FRESH, Audio596992_PlaylistManager.readStatus(later));
		assertEquals("Last Train", list(later).getItemAtPosition(2));
	}

	@Test
	public void tappedSongDownloadsAndPlaysThenPlaysFromTheCache() throws Exception {
		savePlaylist(url("song.mp3"));
		Audio596992 activity = host.launch();
		tap(activity, 0);
		Notification playing = shadowOf(host.player).getLastForegroundNotification();
		// The notification title comes from the playlist name, and its text from the song's title.
		assertEquals("Test list", playing.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Song 0", playing.extras.getString(Notification.EXTRA_TEXT));
		// The cached file matches the served bytes exactly.
		assertArrayEquals(SONG, Files.readAllBytes(new File(host.cache.get().getFilePath(url("song.mp3"))).toPath()));
		// Two seconds passes the one-second track that AppHost registered, so the player stops
		// itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(shadowOf(host.player).isStoppedBySelf());

		AudioService first = host.player;
		tap(activity, 0);
		// The second tap creates a new player but makes no new request, so the song came from the
		// cache.
		assertFalse(first == host.player);
		assertEquals(1, songRequests.get());
	}

	@Test
	public void failedLoadShowsWhy() {
		// missing.mp3 answers 404, which ends in the generic download-failed message and no
		// player.
		savePlaylist(url("missing.mp3"));
		Audio596992 activity = host.launch();
		tap(activity, 0);
		assertEquals(app.getString(R.string.status_download_failed), ShadowToast.getTextOfLatestToast());
		assertNull(host.player);

		// With no active network, the refused download reports code -3 and the no-connection
		// message.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		tap(activity, 0);
		assertEquals(app.getString(R.string.status_no_connection), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void longPressShowsTheSongsInfoAndAnEarlierDialogTakesTheNext() throws Exception {
		savePlaylist(url("song.mp3"), url("song2.mp3"));
		// Only artist and genre are given, so the album line comes out empty.
		ShadowMediaMetadataRetriever.addMetadata(url("song.mp3"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		ShadowMediaMetadataRetriever.addMetadata(url("song.mp3"), MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");
		Audio596992 activity = host.launch();
		longPress(activity, 0);
		AlertDialog info = awaitInfoDialog();
		assertEquals("Song 0", shadowOf(info).getTitle().toString());
		assertEquals("Artist: The Band\nAlbum: \nGenre: Pop\n\nSong 0", shadowOf(info).getMessage().toString());

		info.dismiss();
		longPress(activity, 1);
		// The second long-press reuses the same managed dialog, which is prepared by hand below
		// for the second song.
		assertSame(info, awaitInfoDialog());
		// Android prepares a managed dialog on each showDialog; Robolectric's showDialog only a new one.
		activity.onPrepareDialog(2, info);
		assertEquals("Song 1", shadowOf(info).getTitle().toString());
		assertEquals("Artist: \nAlbum: \nGenre: \n\nSong 1", shadowOf(info).getMessage().toString());
	}

	@Test
	public void withoutAnAnswerTheInfoDialogOpensAfterTheTimeout() throws Exception {
		savePlaylist(url("song.mp3"));
		ShadowMediaMetadataRetriever.addMetadata(url("song.mp3"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		Audio596992 activity = host.launch();
		// Holding the main queue's lock keeps the read's answer out until the timeout has run.
		synchronized (Looper.getMainLooper().getQueue()) {
			longPress(activity, 0);
			// Idling by the timeout opens the dialog with empty fields while the read's answer is
			// still held back.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audio596992.INFO_TIMEOUT_MILLIS));
		}
		AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		// The lock is released and the late answer is delivered, but the message keeps its empty
		// fields.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		// The late answer is ignored.
		assertEquals("Artist: \nAlbum: \nGenre: \n\nSong 0", shadowOf(info).getMessage().toString());
	}

	@Test
	public void unreadableSongShowsAToast() throws Exception {
		savePlaylist(url("song.mp3"));
		// The retriever throws for this URL, so the read fails and a toast reports it in place of
		// a dialog.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url("song.mp3")), new IllegalArgumentException());
		Audio596992 activity = host.launch();
		longPress(activity, 0);
		await(() -> app.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
	}
}
