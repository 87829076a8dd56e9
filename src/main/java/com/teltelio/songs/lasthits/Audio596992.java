/*
 * Shows the playlist that Audio596992_PlaylistManager loads, or expands on the first run, and
 * drives two actions per song. A tap hands the item to TrackLoader, whose PlayWhenLoaded listener
 * starts AudioService or toasts the last kept load message. A long press reads track info on a
 * worker thread, behind a progress dialog and a timeout. The bound AudioCacheService is shared
 * with TrackLoader, and it lets the info read use a song's cached copy. The info-read state is
 * touched on the main thread, where handler posts results, and each of the three outcomes (answer,
 * timeout, failure) clears the others before acting.
 */
package com.teltelio.songs.lasthits;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher activity: lists the playlist's songs; a tap plays a song, a long press shows its
 * track info. Dialog 2 shows the info, dialog 3 shows progress while the info is read.
 */
public class Audio596992 extends Activity {

	/**
	 * Name of the app-private file the playlist is loaded from, and saved to after expanding.
	 */
	static final String PLAYLIST_FILENAME = "playlist";
	/**
	 * Name of the cache map file that the bound cache service is pointed at.
	 */
	static final String AUDIO_CACHE_FILENAME = "audio_cache";
	/** After this long without an answer, dialog 2 opens without track info (ShowInfoOnTimeout). */
	static final long INFO_TIMEOUT_MILLIS = 10000L;

	/**
	 * Message of the last load status with code -3 or -1, shown by playLoadedTrack when a load
	 * yields no track; nothing here clears it, so a later failure without such a status shows the
	 * older message.
	 */
	String lastLoadMessage;
	/**
	 * Filled by ShowTrackInfo or ShowInfoOnTimeout; infoTitle becomes dialog 2's title, and the
	 * rest are formatted into infoText by composeInfoText.
	 */
	String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription;
	/** Set when the info fields change, so that onPrepareDialog gives dialog 2 the new text. */
	boolean infoDialogPending;

	/**
	 * Dialog 2's message; it is empty until the first composeInfoText.
	 */
	private String infoText = "";
	/** The running info read; an answer from any other read is ignored. */
	private Object infoRead;
	/**
	 * The ShowInfoOnTimeout posted on handler, or null once it has been removed.
	 */
	private Runnable infoTimeout;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Kept parallel to the adapter's rows: list position n is items.get(n), so both are cleared
	 * and filled together.
	 */
	private final List<AudioItem> items = new ArrayList<>();
	private ArrayAdapter<String> adapter;
	private TrackLoader trackLoader;
	private AudioCacheService cacheService;

	/**
	 * LOADED and EXPANDED both show the current playlist; NOT_LOADED starts the expansion instead,
	 * and its EXPANDED broadcast later fills the list.
	 */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Audio596992_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
				expandPlaylist();
			} else {
				showPlaylist(Audio596992_PlaylistManager.getCurrentPlaylist());
			}
		}
	};

	/**
	 * Once bound, the service is pointed at AUDIO_CACHE_FILENAME and handed to trackLoader; on
	 * disconnect both drop it, so readTrackInfo falls back to the URL.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
			cacheService.setCurrentFile(AUDIO_CACHE_FILENAME, false);
			trackLoader.setCache(cacheService);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
			trackLoader.setCache(null);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		trackLoader = new TrackLoader(this);
		adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		ListView list = findViewById(R.id.playlist);
		list.setAdapter(adapter);
		// A tap only starts the load; playback begins from the listener's onTrackLoaded.
		list.setOnItemClickListener((parent, view, position, id) -> {
			AudioItem item = items.get(position);
			trackLoader.load(item, new PlayWhenLoaded(this, item));
		});
		// Returning true consumes the long press, so no item click follows it.
		list.setOnItemLongClickListener((parent, view, position, id) -> {
			readTrackInfo(items.get(position));
			return true;
		});
		// The receiver is registered before the load service is started, so its result broadcast
		// cannot arrive unheard.
		IntentFilter filter = new IntentFilter(Audio596992_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(Audio596992_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(Audio596992_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		// All of an intent's categories must be in the filter, so broadcasts sent with
		// CATEGORY_DEFAULT match only because it is listed here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(Audio596992_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
		// cacheService stays null until onServiceConnected; BIND_AUTO_CREATE creates the service
		// if needed.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		// Dropping the read and its timeout first keeps a late answer or timeout from opening
		// dialogs on a destroyed activity.
		dropInfoRead(this);
		removeInfoTimeout(this);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(cacheConnection);
		super.onDestroy();
	}

	/** First run: a base playlist, expanded from the shipped arrays and saved. */
	private void expandPlaylist() {
		Audio596992_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(
				getString(R.string.playlist_id), getString(R.string.playlist_name)).build());
		// The extras name the resource arrays to expand from and ask for the result to be saved
		// under PLAYLIST_FILENAME, so the next start can load it.
		Intent intent = new Intent(Audio596992_PlaylistManager.ACTION_EXPAND, null, this, Audio596992_PlaylistManager.class);
		intent.putExtra(Audio596992_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
		intent.putExtra(Audio596992_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
		intent.putExtra(Audio596992_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
		intent.putExtra(Audio596992_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
		intent.putExtra(Audio596992_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra(Audio596992_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
	}

	/**
	 * A null playlist leaves the list empty.
	 */
	private void showPlaylist(Playlist playlist) {
		items.clear();
		adapter.clear();
		if (playlist != null) {
			for (AudioItem item : playlist.items) {
				items.add(item);
				adapter.add(item.title);
			}
		}
	}

	/** Reads the song's info off the main thread, from the cached file or else the URL. */
	private void readTrackInfo(final AudioItem item) {
		// Any earlier read and its timeout are cancelled first, so only the newest long press can
		// open dialog 2.
		dropInfoRead(this);
		removeInfoTimeout(this);
		showDialog(3);
		// A fresh identity token: each posted result compares it with infoRead, so an answer that
		// arrives after a timeout, a newer read or onDestroy is dropped.
		final Object read = new Object();
		infoRead = read;
		// Example: if TrackInfo.read takes 12 s, the timeout fires at 10 s, opens dialog 2 without
		// info and nulls infoRead, and the later answer then fails the token check.
		infoTimeout = new ShowInfoOnTimeout(this, item);
		handler.postDelayed(infoTimeout, INFO_TIMEOUT_MILLIS);
		final TrackInfoCallback callback = new ShowTrackInfo(this, item);
		// Reads the cached copy's path when the cache holds the file, and otherwise the item's
		// URL.
		final String source = (cacheService != null && cacheService.hasFile(item.file)) ? cacheService.getFilePath(item.file) : item.file;
		new Thread(() -> {
			try {
				final TrackInfo trackInfo = TrackInfo.read(source);
				handler.post(() -> {
					if (infoRead == read) {
						callback.onTrackInfo(trackInfo);
					}
				});
			} catch (RuntimeException e) {
				// Only RuntimeException is caught; since ShowTrackInfo does not run on failure,
				// this path clears the token and the timeout itself before the toast.
				handler.post(() -> {
					if (infoRead == read) {
						dropInfoRead(this);
						removeInfoTimeout(this);
						new ReportInfoError(this).run();
					}
				});
			}
		}).start();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 is built once with the current title and text; later showings get new text
		// through onPrepareDialog.
		if (id == 2) {
			return new AlertDialog.Builder(this).setTitle(infoTitle).setMessage(infoText)
					.setPositiveButton(android.R.string.ok, null).create();
		} else if (id == 3) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setIndeterminate(true);
			dialog.setMessage(getString(R.string.reading_track_info));
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// The flag makes a dialog that is shown again take the text only when the fields have
		// changed since the last showing.
		if (id == 2 && infoDialogPending) {
			dialog.setTitle(infoTitle);
			((AlertDialog) dialog).setMessage(infoText);
			infoDialogPending = false;
		}
	}

	/** Plays a loaded track, or shows why it could not be loaded. */
	static void playLoadedTrack(Audio596992 audio, AudioItem item, Track track) {
		// A null track means the load gave nothing to play; a toast appears only if a -3 or -1
		// status left a message.
		if (track != null) {
			AudioService.play(audio, item, track);
		} else if (audio.lastLoadMessage != null) {
			Toast.makeText(audio, audio.lastLoadMessage, Toast.LENGTH_LONG).show();
		}
	}

	/** Drops the running info read, so that its answer is ignored. */
	static void dropInfoRead(Audio596992 audio) {
		audio.infoRead = null;
	}

	/** Composes dialog 2's text from the info fields. */
	static void composeInfoText(Audio596992 audio) {
		// The track_info format takes five arguments in this order: artist, album, genre, comment,
		// description; the title goes to the dialog title instead.
		audio.infoText = audio.getString(R.string.track_info, audio.infoArtist, audio.infoAlbum, audio.infoGenre,
				audio.infoComment, audio.infoDescription);
	}

	/** Removes the pending info timeout. */
	static void removeInfoTimeout(Audio596992 audio) {
		// A second call does nothing, since infoTimeout is null by then.
		if (audio.infoTimeout != null) {
			audio.handler.removeCallbacks(audio.infoTimeout);
			audio.infoTimeout = null;
		}
	}

	/**
	 * Listener for one tap: it carries the activity and the tapped item, so the loaded track plays
	 * under that item's title.
	 */
	static final class PlayWhenLoaded implements TrackLoader.TrackLoadListener {
		final Audio596992 audio;
		final AudioItem item;

		PlayWhenLoaded(Audio596992 audio, AudioItem item)
		{
		  this.audio = audio;
		  this.item = item;
		}

		@Override
		public final void onTrackLoaded(Track track)
		{
		  Audio596992.playLoadedTrack(this.audio, this.item, track);
		}

		@Override
		public final void onStatus(String message, int code)
		{
		  // Only codes -3 and -1 keep their message in lastLoadMessage; every other status is ignored.
		  switch (code)
		  {
		  default:
		    return;
		  case -3:
		  case -1:
		  	  this.audio.lastLoadMessage = message;
		  }
		}
	}

	/**
	 * Success path of readTrackInfo; it runs on the main thread after the token check.
	 */
	static final class ShowTrackInfo implements TrackInfoCallback {
	    final Audio596992 audio;
	    final AudioItem item;

	    ShowTrackInfo(Audio596992 audio, AudioItem item)
	    {
	      this.audio = audio;
	      this.item = item;
	    }

	    @Override
	    public final void onTrackInfo(TrackInfo trackInfo)
	    {
	        // Dialog 3 is removed before dialog 2 is shown.
	        this.audio.removeDialog(3);
	        // Clearing the token means no second answer for this read is accepted.
	        Audio596992.dropInfoRead(this.audio);
	        this.audio.infoTitle = this.item.title;
	        // Without track info the dialog still opens, with artist, album and genre empty and only
	        // the item's title and description filled in.
	        if (trackInfo != null)
	        {
	        	this.audio.infoArtist = trackInfo.artist;
	            this.audio.infoAlbum = trackInfo.album;
	            this.audio.infoGenre = trackInfo.genre;
	        } else {
	        	this.audio.infoArtist = "";
	            this.audio.infoAlbum = "";
	            this.audio.infoGenre = "";
	        }
	        // No TrackInfo field fills the comment, so it is always empty here.
	        this.audio.infoComment = "";
	        this.audio.infoDescription = this.item.description;
	        Audio596992.composeInfoText(this.audio);
	        // Set just before showDialog, so that onPrepareDialog copies the new text into a
	        // dialog 2 that already exists.
	        this.audio.infoDialogPending = true;
	        // The answer came in time, so the pending timeout is cancelled and cannot open dialog
	        // 2 a second time.
	        Audio596992.removeInfoTimeout(this.audio);
	        this.audio.showDialog(2);
	    }
	}

	/**
	 * Posted INFO_TIMEOUT_MILLIS after the read starts, and runs on the main looper.
	 */
	static final class ShowInfoOnTimeout
	implements Runnable
	{
		  final Audio596992 audio;
		  final AudioItem item;

		  ShowInfoOnTimeout(Audio596992 audio, AudioItem item)
		  {
		    this.audio = audio;
		    this.item = item;
		  }

		  @Override
		  public final void run()
		  {
		    // Opens dialog 2 without track info: only the item's title and description are set, and
		    // every other info field is cleared.
		    this.audio.removeDialog(3);
		    // Dropping the token makes this read's slower answer be ignored; the timeout is
		    // removed so that infoTimeout no longer points at this finished runnable.
		    Audio596992.dropInfoRead(this.audio);
		    Audio596992.removeInfoTimeout(this.audio);
		    this.audio.infoTitle = this.item.title;
		    this.audio.infoArtist = "";
		    this.audio.infoAlbum = "";
		    this.audio.infoGenre = "";
		    this.audio.infoComment = "";
		    this.audio.infoDescription = this.item.description;
		    Audio596992.composeInfoText(this.audio);
		    this.audio.infoDialogPending = true;
		    this.audio.showDialog(2);
		  }
	}

	/**
	 * Failure path of readTrackInfo: dialog 2 is not shown.
	 */
	static final class ReportInfoError
	implements Runnable
	{
		  final Audio596992 audio;

		  ReportInfoError(Audio596992 audio)
		  {
		    this.audio = audio;
		  }

		  @Override
		  public final void run()
		  {
		    this.audio.removeDialog(3);
		    // Closes dialog 3 first.
		    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		  }
	}
}
