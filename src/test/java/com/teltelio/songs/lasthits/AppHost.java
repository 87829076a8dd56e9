/*
 * Test host that binds the app to a single AudioCacheService controller and then drains every
 * service the app starts, running each one the way its type needs. A test therefore sees the state
 * a user action ends in. The cache service is created once and reused, so its map lasts across
 * launches within one test. AudioService is created anew for each play, and the latest instance is
 * kept in player.
 */
package com.teltelio.songs.lasthits;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Stands in for Android under Robolectric: binds the app to a real AudioCacheService and runs
 * every service that the app starts, as Android would, until none is left.
 */
final class AppHost {
	final ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
	/** The AudioService that last played a track, or null. */
	AudioService player;

	AppHost() {
		Application app = RuntimeEnvironment.getApplication();
		// Registers the cache's binder for bindService, so any bind from the app reaches this same
		// service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
				cache.get().onBind(new Intent()));
	}

	Audio596992 launch() {
		Audio596992 activity = Robolectric.buildActivity(Audio596992.class).setup().get();
		runServices();
		return activity;
	}

	@SuppressWarnings("unchecked")
	void runServices() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(Looper.getMainLooper()).idle();
		// The main looper is idled after each service, so the callbacks it posts run, and any
		// services they start are drained by this same loop.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
			Class<? extends Service> type;
			try {
				type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			if (type == AudioCacheService.class) {
				// Robolectric records the bindService intent too; binding starts no command.
				if (intent.getAction() != null) {
					cache.withIntent(intent).startCommand(0, 1);
				}
			} else if (IntentService.class.isAssignableFrom(type)) {
				// An IntentService is created, has its intent handled on the test thread, and is
				// destroyed before the next service is taken.
				Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent().destroy();
			} else {
				// The device's player: Robolectric's MediaPlayer plays a file it has been told of.
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(intent.getStringExtra(AudioService.EXTRA_PATH)),
						new ShadowMediaPlayer.MediaInfo(1000, 0));
				// MediaInfo(1000, 0) gives a one-second track with no preparation delay. Idling
				// the looper for more than a second therefore lets playback finish.
				player = Robolectric.buildService(AudioService.class, intent).create().startCommand(0, 1).get();
			}
		}
	}
}
