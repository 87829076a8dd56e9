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

	static final String PLAYLIST_FILENAME = "playlist";
	static final String AUDIO_CACHE_FILENAME = "audio_cache";
	/** After this long without an answer, dialog 2 opens without track info ($18). */
	static final long INFO_TIMEOUT_MILLIS = 10000L;

	String lastLoadMessage;
	String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription;
	/** Set when the info fields change, so that onPrepareDialog gives dialog 2 the new text. */
	boolean infoDialogPending;

	private String infoText = "";
	/** The running info read; an answer from any other read is ignored. */
	private Object infoRead;
	private Runnable infoTimeout;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<AudioItem> items = new ArrayList<>();
	private ArrayAdapter<String> adapter;
	private TrackLoader trackLoader;
	private AudioCacheService cacheService;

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
		list.setOnItemClickListener((parent, view, position, id) -> {
			AudioItem item = items.get(position);
			trackLoader.load(item, new Audio596992$16(this, item));
		});
		list.setOnItemLongClickListener((parent, view, position, id) -> {
			readTrackInfo(items.get(position));
			return true;
		});
		IntentFilter filter = new IntentFilter(Audio596992_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(Audio596992_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(Audio596992_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(Audio596992_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		access$5300(this);
		access$5500(this);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(cacheConnection);
		super.onDestroy();
	}

	/** First run: a base playlist, expanded from the shipped arrays and saved. */
	private void expandPlaylist() {
		Audio596992_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(
				getString(R.string.playlist_id), getString(R.string.playlist_name)).build());
		Intent intent = new Intent(Audio596992_PlaylistManager.ACTION_EXPAND, null, this, Audio596992_PlaylistManager.class);
		intent.putExtra(Audio596992_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
		intent.putExtra(Audio596992_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
		intent.putExtra(Audio596992_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
		intent.putExtra(Audio596992_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
		intent.putExtra(Audio596992_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra(Audio596992_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
	}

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
		access$5300(this);
		access$5500(this);
		showDialog(3);
		final Object read = new Object();
		infoRead = read;
		infoTimeout = new Audio596992$18(this, item);
		handler.postDelayed(infoTimeout, INFO_TIMEOUT_MILLIS);
		final TrackInfoCallback callback = new Audio596992$17(this, item);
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
				handler.post(() -> {
					if (infoRead == read) {
						access$5300(this);
						access$5500(this);
						new Audio596992$19(this).run();
					}
				});
			}
		}).start();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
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
		if (id == 2 && infoDialogPending) {
			dialog.setTitle(infoTitle);
			((AlertDialog) dialog).setMessage(infoText);
			infoDialogPending = false;
		}
	}

	/** Plays a loaded track, or shows why it could not be loaded. */
	static void access$3300(Audio596992 audio, AudioItem item, Track track) {
		if (track != null) {
			AudioService.play(audio, item, track);
		} else if (audio.lastLoadMessage != null) {
			Toast.makeText(audio, audio.lastLoadMessage, Toast.LENGTH_LONG).show();
		}
	}

	/** Drops the running info read, so that its answer is ignored. */
	static void access$5300(Audio596992 audio) {
		audio.infoRead = null;
	}

	/** Composes dialog 2's text from the info fields. */
	static void access$5100(Audio596992 audio) {
		audio.infoText = audio.getString(R.string.track_info, audio.infoArtist, audio.infoAlbum, audio.infoGenre,
				audio.infoComment, audio.infoDescription);
	}

	/** Removes the pending info timeout. */
	static void access$5500(Audio596992 audio) {
		if (audio.infoTimeout != null) {
			audio.handler.removeCallbacks(audio.infoTimeout);
			audio.infoTimeout = null;
		}
	}
}
