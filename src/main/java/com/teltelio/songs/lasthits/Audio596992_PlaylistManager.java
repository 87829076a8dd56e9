/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time. Each step writes its status to SharedPreferences through setStatus, and the static helpers
 * readStatus and isExpanding read that status back so other components can check progress. Results
 * go out as local broadcasts, and AudioService is told about each playlist that is loaded or
 * expanded. The playlist being worked on is kept in a static field: a load fills it, and expand
 * and save read from it. A cancel intent is handled in onStartCommand on the main thread. It flags
 * the file or expander that the worker thread is currently using.
 */
package com.teltelio.songs.lasthits;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio596992_PlaylistManager extends IntentService {

	public Audio596992_PlaylistManager() {
		super("Audio596992_PlaylistManager");
	}

	/**
	 * getPrefix is a static method, so it can be called while these static fields are being set.
	 * Receivers should match these constants, because the extra keys use a different prefix from
	 * the actions.
	 */
	static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	static final String EXTRA_FILENAME = "com.teltelio.songs.lasthits.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.teltelio.songs.lasthits.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	static final String EXTRA_FILES_RES_ID = "com.teltelio.songs.lasthits.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.teltelio.songs.lasthits.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.teltelio.songs.lasthits.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.teltelio.songs.lasthits.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.teltelio.songs.lasthits.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String BROADCAST_ACTION_PREFIX = getPrefix() + "broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	static final String EXTRA_PLAYLIST_ID = "com.teltelio.songs.lasthits.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.teltelio.songs.lasthits.PlaylistManager.extra.STATUS";
	/**
	 * This is 86,400,000 ms, or one day. It applies only when a load intent has no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist, so this intent accepts a
	 * saved playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio596992_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * The new PlaylistFile is stored in a field before it is read, so onStartCommand and onDestroy
	 * can cancel it mid-read. The method returns null for a stale, missing, failed or cancelled
	 * file, and the status it sets tells these cases apart.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		playlistFile = new Playlist.PlaylistFile();
		Playlist playlist = null;
		try {
			// The time is taken before the read, so the time spent reading does not count toward
			// the file's age.
			long now = System.currentTimeMillis();
			playlistFile.read(this, fileName);
			if ((!playlistFile.isCancelled()) && (playlistFile.state != Playlist.PlaylistFile.State.FAILED)) {
				long age = now - playlistFile.savedAtMillis;
				// A non-positive maximum age accepts a playlist of any age
				if (maxAgeMillis > 0L && ((age < 0L) || (age > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = new Playlist(playlistFile);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears about the playlist before onHandleIntent stores it as current
				// and broadcasts PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * The result is UNKNOWN until some instance has called setStatus. The status is kept in
	 * preferences, so it lasts beyond a single service instance.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences("com.teltelio.songs.lasthits.Audio596992.PlaylistManager", MODE_PRIVATE);
		if ((preferences != null) && (preferences.contains("STATUS"))) {
			String name = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}
		return status;
	}

	public static String getPrefix() {
		return "com.teltelio.songs.lasthits.Audio596992.PlaylistManager.";
	}

	/**
	 * This field is static and shared by every instance of the service. The expand and save
	 * actions depend on an earlier load or expand having set it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * The status is volatile because it is read by onDestroy on the main thread and written by the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager localBroadcaster;

	/**
	 * This flag is set by onStartCommand on the main thread and read by onHandleIntent on the
	 * worker thread. Nothing resets it for the rest of the instance's life.
	 */
	private volatile boolean cancelled;

	/**
	 * These fields are volatile so the main thread sees the current file and expander when it
	 * cancels them.
	 */
	private volatile Playlist.PlaylistFile playlistFile;

	private volatile Playlist.PlaylistExpander playlistExpander;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null file name or an empty file name skips straight to ERROR_SAVING and
	 * an error broadcast. After a successful write, the method returns early so the error path
	 * does not run.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			try {
				Playlist.PlaylistFile file = playlistFile;
				file.state = Playlist.PlaylistFile.State.WRITING;
				DataOutputStream stream = null;
				try {
					// MODE_PRIVATE replaces any existing file of the same name.
					stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
					file.write(stream);
					file.state = Playlist.PlaylistFile.State.DONE;
				} catch (IOException e) {
					file.state = Playlist.PlaylistFile.State.FAILED;
					// The rethrow reaches the outer catch, and the code then falls through to
					// ERROR_SAVING.
					throw e;
				} finally {
					if (stream != null) {
						try {
							// The nested finally makes sure close runs even when flush throws.
							stream.flush();
						} finally {
							stream.close();
						}
					}
				}
				setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, fileName);
				localBroadcaster.sendBroadcast(savedIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * commit writes the preference at once, so a readStatus call from another component sees the
	 * new status as soon as this method returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences("com.teltelio.songs.lasthits.Audio596992.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name lets receivers tell apart the different errors that share the
		// ERROR action.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			errorIntent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcaster.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A file being read or written is marked cancelled, except during a save, so that
		// destroying the service does not abort a save that is under way.
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null)
				&& ((playlistFile.state == Playlist.PlaylistFile.State.READING)
						|| (playlistFile.state == Playlist.PlaylistFile.State.WRITING))) {
			playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
		}
		if ((playlistExpander != null) && (((playlistExpander.state == Playlist.PlaylistExpander.State.PENDING)) || ((playlistExpander.state == Playlist.PlaylistExpander.State.RUNNING))))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (fileName == null) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else if ("".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					playlist = loadPlaylist(fileName, maxAgeMillis);
					// The checks run in order: the cancel flag, then a cancelled file, then a
					// cancelled expander. Only when none of these applies is a result broadcast.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if ((playlistFile == null) || (!(playlistFile.isCancelled()))) {
						if ((playlistExpander == null) || (!(playlistExpander.isCancelled()))) {
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is made current before the broadcast, so receivers
								// that call getCurrentPlaylist get the new playlist.
								currentPlaylist = playlist;
								loadedIntent.putExtra(EXTRA_FILENAME, fileName);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcaster.sendBroadcast(loadedIntent);
							} else {
								Intent notLoadedIntent = new Intent();
								notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
								notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The status sent here is whatever loadPlaylist left, such as
								// STALE or NOT_FOUND.
								notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
								notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
								localBroadcaster.sendBroadcast(notLoadedIntent);
							}
						} else {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(fileName, null);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expansion works on the current playlist, so a load or an earlier expand must
				// have run first.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// An empty file name turns off save-after-expanding.
				if (!"".equals(fileName)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						// The expander is stored in a field before expand runs, so a cancel that
						// arrives during the expansion reaches it.
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						Playlist.PlaylistExpander expander = playlistExpander;
						expander.details = playlist.details;
						expander.category = playlist.category;
						expander.description = playlist.description;
						expander.artwork = playlist.artwork;
						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
				// Cancellation is checked first, so a cancelled expansion reports
				// CANCELLED_EXPANDING even if build returned a playlist.
				if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is notified first. Then the expanded playlist becomes current,
					// then the broadcast goes out, and the optional save runs last on the expanded
					// playlist.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					localBroadcaster.sendBroadcast(expandedIntent);
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, fileName);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * This runs on the main thread as soon as the intent arrives, while the worker thread may
	 * still be busy with another intent. That is why cancelling happens here and not in
	 * onHandleIntent. stopSelf ends the service, which leads to onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
