/*
 * A foreground service that plays one audio file at a time. Each start command releases any
 * current player, posts an ongoing notification titled with the current playlist's name, and
 * prepares a new MediaPlayer asynchronously. onPrepared starts playback; onCompletion leaves the
 * foreground and stops the service, whose onDestroy releases the player. The playlist comes from a
 * static field that the playlist callbacks set, and it is read once per command.
 */
package com.teltelio.songs.lasthits;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays one loaded track with a MediaPlayer and stops itself when the track ends. Its notification
 * names the playlist that the PlaylistManager last loaded or expanded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

	static final String EXTRA_PATH = "com.teltelio.songs.lasthits.AudioService.extra.PATH";
	static final String EXTRA_TITLE = "com.teltelio.songs.lasthits.AudioService.extra.TITLE";
	private static final String CHANNEL_ID = "audio_player";

	/** The playlist the songs are played from; set on the PlaylistManager's worker thread. */
	private static volatile Playlist playlist;

	private MediaPlayer player;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}

	/**
	 * Only the track's path and the item's title travel in the intent.
	 */
	static void play(Context context, AudioItem item, Track track) {
		Intent intent = new Intent(context, AudioService.class);
		intent.putExtra(EXTRA_PATH, track.path);
		intent.putExtra(EXTRA_TITLE, item.title);
		context.startService(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A new command replaces the song that is playing; the old player is released before the
		// new one is made.
		release();
		String title = intent.getStringExtra(EXTRA_TITLE);
		// Notification channels exist only from API 26 on; creating an existing channel again does
		// not make a second one.
		if (Build.VERSION.SDK_INT >= 26) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
					CHANNEL_ID, getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		// Read once into a local, since another thread may change the field.
		Playlist current = playlist;
		startForeground(R.id.audio_play_notification, new NotificationCompat.Builder(this, CHANNEL_ID)
				.setContentTitle(current != null ? current.name : getString(R.string.app_name))
				.setContentText(title)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setOngoing(true)
				.build());
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		try {
			player.setDataSource(intent.getStringExtra(EXTRA_PATH));
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			stopSelf();
		}
		// START_NOT_STICKY: if the process is killed, the service is not restarted with a null
		// intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		mediaPlayer.start();
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		stopForeground(true);
		stopSelf();
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}
}
