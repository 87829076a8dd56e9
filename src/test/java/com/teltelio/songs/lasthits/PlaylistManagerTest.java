/*
 * Drives Audio596992_PlaylistManager by building it as an intent service, handling one intent
 * synchronously and then idling the main looper, so its local broadcasts land in the receiver
 * list. Each check pairs the newest broadcast action with the status that readStatus reads back.
 * The static current playlist is shared by every test and is cleared in setUp. Playlist files are
 * written from the serialized bytes of playlist(), with the save time patched, so age, truncation
 * and cancellation can be tested separately.
 */
package com.teltelio.songs.lasthits;

import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.SECONDS;
import static com.teltelio.songs.lasthits.Audio596992_PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String FILE = "playlist.bin";
	/**
	 * Milliseconds in a day: 24 × 60 × 60 × 1000.
	 */
	private static final long DAY = 86400000L;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Holds every matching broadcast in arrival order; last() reads the newest one.
	 */
	private final List<Intent> received = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};

	/** Blocks a load in openFileInput until the test has sent CANCEL. */
	public static class BlockingManager extends Audio596992_PlaylistManager {
		/**
		 * reading tells the test that the worker has entered the file read, cancelSent lets that
		 * read go on, and loadDone marks that the load intent has been fully handled.
		 */
		final CountDownLatch reading = new CountDownLatch(1), cancelSent = new CountDownLatch(1), loadDone = new CountDownLatch(1);

		@Override
		public FileInputStream openFileInput(String name) throws FileNotFoundException {
			reading.countDown();
			try {
				// The 5-second timeout keeps a missing countDown from hanging the test; the read
				// simply resumes afterwards.
				cancelSent.await(5, SECONDS);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			return super.openFileInput(name);
		}

		@Override
		protected void onHandleIntent(Intent intent) {
			// Counting down after super returns means the load's result broadcast has already been
			// sent.
			super.onHandleIntent(intent);
			if (ACTION_LOAD.equals(intent.getAction()))
				loadDone.countDown();
		}
	}

	@Before
	public void setUp() {
		setCurrentPlaylist(null);
		IntentFilter filter = new IntentFilter();
		// Adding the default category lets broadcasts that carry it still match the filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : new String[] { BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
				BROADCAST_PLAYLIST_SAVED, BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_ERROR })
			filter.addAction(action);
		// It is registered per test and unregistered in tearDown, so receivers never pile up
		// across tests.
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	@Test
	public void saveThenLoadGivesBackAllFieldsAndItems() {
		Playlist saved = playlist();
		setCurrentPlaylist(saved);
		// The save takes the static current playlist, not a playlist passed in the intent.
		run(intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, FILE));
		assertLast(BROADCAST_PLAYLIST_SAVED, PlaylistStatus.SAVED);

		// Clearing the playlist makes the check below prove that the load rebuilt it from the
		// file.
		setCurrentPlaylist(null);
		run(createLoadIntent(app, FILE));
		assertLast(BROADCAST_PLAYLIST_LOADED, PlaylistStatus.FRESH);
		assertEquals("pl-1", last().getStringExtra(EXTRA_PLAYLIST_ID));
		assertEquals(describe(saved), describe(getCurrentPlaylist()));
	}

	@Test
	public void expandBuildsOneItemPerIndexAndSavesAfter() {
		Playlist base = playlist();
		setCurrentPlaylist(base);
		// The first broadcast is the expansion and the last is the save that follows it.
		run(expandIntent(R.array.playlist_titles).putExtra(EXTRA_FILENAME, FILE).putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));

		assertEquals(BROADCAST_PLAYLIST_EXPANDED, received.get(0).getAction());
		assertLast(BROADCAST_PLAYLIST_SAVED, PlaylistStatus.SAVED);
		Playlist expanded = getCurrentPlaylist();
		// Expansion keeps the playlist-level fields and rebuilds only the items from the resource
		// arrays.
		assertEquals(fields(base), fields(expanded));
		String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
		assertEquals(titles.length, expanded.items.size());
		AudioItem last = expanded.items.get(titles.length - 1);
		assertEquals(Arrays.asList("http://localhost:8765/last_train.mp3", "Last Train", "The night's last ride home.", "audio/mpeg"),
				Arrays.asList(last.file, last.title, last.description, last.trackType));
		assertTrue(Arrays.asList(app.fileList()).contains(FILE));
	}

	@Test
	public void expandWithoutCurrentPlaylistOrWithMismatchedArraysFails() {
		// With no current playlist there is nothing to expand, so it reports ERROR_EXPANDING.
		run(expandIntent(R.array.playlist_titles));
		assertLast(BROADCAST_PLAYLIST_ERROR, PlaylistStatus.ERROR_EXPANDING);

		setCurrentPlaylist(playlist());
		// A framework array of another length stands in for the titles.
		run(expandIntent(android.R.array.emailAddressTypes));
		assertLast(BROADCAST_PLAYLIST_ERROR, PlaylistStatus.ERROR_EXPANDING);
		// The error broadcast still carries the id of the current playlist.
		assertEquals("pl-1", last().getStringExtra(EXTRA_PLAYLIST_ID));
	}

	@Test
	public void cancelStopsALoadThatIsRunning() throws Exception {
		// A current save time keeps the file's age from deciding this result.
		put(fileBytes(System.currentTimeMillis()));
		ServiceController<BlockingManager> controller = Robolectric.buildService(BlockingManager.class, createLoadIntent(app, FILE))
				.create().startCommand(0, 1);
		BlockingManager manager = controller.get();
		assertTrue(manager.reading.await(5, SECONDS));
		// The CANCEL intent must reach the service before cancelSent releases the blocked read, so
		// the read sees the cancellation.
		controller.withIntent(intent(ACTION_CANCEL)).startCommand(0, 2);
		manager.cancelSent.countDown();
		assertTrue(manager.loadDone.await(5, SECONDS));
		// Idling delivers the broadcasts that the worker posted to the main looper.
		shadowOf(getMainLooper()).idle();

		assertLast(BROADCAST_PLAYLIST_ERROR, PlaylistStatus.CANCELLED_LOADING);
		assertNull(getCurrentPlaylist());
	}

	@Test
	public void cancelledFileAndExpanderStop() throws IOException {
		put(fileBytes(System.currentTimeMillis()));
		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		// Setting CANCELLED before read makes the read stop and keeps the file in the cancelled
		// state.
		file.state = Playlist.PlaylistFile.State.CANCELLED;
		file.read(app, FILE);
		assertTrue(file.isCancelled());

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("pl-1", "Last Hits");
		expander.cancel();
		String[] one = { "x" };
		// A cancelled expander builds null even from valid one-element arrays.
		assertNull(expander.expand(one, one, one, one).build());
	}

	@Test
	public void loadChecksTheAge() {
		long now = System.currentTimeMillis();
		put(fileBytes(now - 2 * DAY));
		// Without a max-age extra, a file saved two days ago is rejected as STALE.
		run(intent(ACTION_LOAD).putExtra(EXTRA_FILENAME, FILE));
		assertLast(BROADCAST_PLAYLIST_NOT_LOADED, PlaylistStatus.STALE);
		// EXTRA_STATUS carries the status enum's name.
		assertEquals("STALE", last().getStringExtra(EXTRA_STATUS));

		// A maximum age of 0 accepts any age.
		run(createLoadIntent(app, FILE));
		assertLast(BROADCAST_PLAYLIST_LOADED, PlaylistStatus.FRESH);

		// A save time one hour in the future is STALE even with a one-day maximum age.
		put(fileBytes(now + 3600000L));
		run(intent(ACTION_LOAD).putExtra(EXTRA_FILENAME, FILE).putExtra(EXTRA_MAX_AGE_MILLISECS, DAY));
		assertLast(BROADCAST_PLAYLIST_NOT_LOADED, PlaylistStatus.STALE);
	}

	@Test
	public void loadReportsMissingUnreadableAndUnnamedFiles() {
		run(createLoadIntent(app, "missing.bin"));
		assertLast(BROADCAST_PLAYLIST_NOT_LOADED, PlaylistStatus.NOT_FOUND);
		assertEquals("NOT_FOUND", last().getStringExtra(EXTRA_STATUS));

		byte[] bytes = fileBytes(System.currentTimeMillis());
		// A file cut to half its length cannot be parsed and gives ERROR_LOADING, but under the
		// NOT_LOADED broadcast.
		put(Arrays.copyOf(bytes, bytes.length / 2));
		run(createLoadIntent(app, FILE));
		assertLast(BROADCAST_PLAYLIST_NOT_LOADED, PlaylistStatus.ERROR_LOADING);

		// A null or empty file name goes to the ERROR broadcast rather than NOT_LOADED.
		for (String name : new String[] { null, "" }) {
			run(createLoadIntent(app, name));
			assertLast(BROADCAST_PLAYLIST_ERROR, PlaylistStatus.ERROR_LOADING);
		}
		assertNull(getCurrentPlaylist());
	}

	@Test
	public void statusQueriesReportTheStoredStatus() {
		// With no stored value the status reads as UNKNOWN.
		assertEquals(PlaylistStatus.UNKNOWN, readStatus(app));
		for (String line : new String[] { "LOADING 010", "EXPANDING 111", "SAVING 001", "SAVED 000" }) {
			String name = line.split(" ")[0];
			// Writes the status name straight into the STATUS key of the preferences that
			// readStatus reads from.
			app.getSharedPreferences("com.teltelio.songs.lasthits.Audio596992.PlaylistManager", 0).edit().putString("STATUS", name).commit();
			// For example, "LOADING 010" means isExpanding is false, isLoadingOrExpanding is true
			// and isSavingOrExpanding is false.
			assertEquals(line, readStatus(app).name() + " " + bit(isExpanding(app)) + bit(isLoadingOrExpanding(app)) + bit(isSavingOrExpanding(app)));
		}
	}

	/** Two items, with null among both the playlist's and an item's fields. */
	private static Playlist playlist() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("pl-1", "Last Hits");
		expander.details = "Top songs";
		expander.description = "This week's hits";
		expander.artwork = "http://localhost:8765/cover.png";
		// The second item's description is null, and category is never set, so null values go
		// through save and load.
		return expander.expand(new String[] { "http://a/1.mp3", "http://a/2.ogg" }, new String[] { "One", "Two" },
				new String[] { "First", null }, new String[] { "audio/mpeg", "audio/ogg" }).build();
	}

	private static List<String> fields(Playlist p) {
		return Arrays.asList(p.id, p.name, p.details, p.category, p.description, p.artwork);
	}

	private static String describe(Playlist p) {
		StringBuilder text = new StringBuilder(fields(p).toString());
		for (AudioItem item : p.items)
			text.append(Arrays.asList(item.file, item.title, item.description, item.trackType));
		return text.toString();
	}

	/** The saved bytes of playlist(), with the save time (the leading long) replaced. */
	private static byte[] fileBytes(long savedAtMillis) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			new Playlist.PlaylistFile(playlist()).write(new DataOutputStream(bytes));
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		// DataOutputStream writes longs big-endian, and a wrapped ByteBuffer defaults to
		// big-endian, so putLong at 0 overwrites exactly the leading eight bytes.
		return ByteBuffer.wrap(bytes.toByteArray()).putLong(0, savedAtMillis).array();
	}

	private void put(byte[] bytes) {
		// Mode 0 replaces any earlier content of the file.
		try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
			out.write(bytes);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	private Intent intent(String action) {
		return new Intent(action, null, app, Audio596992_PlaylistManager.class);
	}

	private Intent expandIntent(int titlesResId) {
		return intent(ACTION_EXPAND).putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files).putExtra(EXTRA_TITLES_RES_ID, titlesResId)
				.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions).putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
	}

	private void run(Intent intent) {
		// handleIntent runs onHandleIntent on the test thread, and idling then delivers the local
		// broadcasts queued on the main looper.
		Robolectric.buildIntentService(Audio596992_PlaylistManager.class, intent).create().handleIntent();
		shadowOf(getMainLooper()).idle();
	}

	private Intent last() {
		return received.get(received.size() - 1);
	}

	/**
	 * Checks both the broadcast that was sent and the status that was stored.
	 */
	private void assertLast(String action, PlaylistStatus status) {
		assertEquals(action, last().getAction());
		assertEquals(status, readStatus(app));
	}

	private static String bit(boolean b) {
		return b ? "1" : "0";
	}
}
