/*
 * Launches the activity through AppHost, prints every row of its playlist list, then fires a tap
 * and a long-press on row 0. After each gesture it lets services or the main looper run and prints
 * whatever the app showed in response: the player's foreground notification or a toast for the
 * tap, and an alert dialog or a toast for the long-press.
 */
package com.teltelio.songs.lasthits;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in its host here (README: mvn -q test -Dtest=LaunchApp): prints the playlist that
 * the screen lists, then taps and long-presses the first song and prints what follows. Its name
 * keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

	@Test
	public void launch() throws Exception {
		AppHost host = new AppHost();
		Audio596992 activity = host.launch();
		ListView list = activity.findViewById(R.id.playlist);
		System.out.println("Playlist \"" + Audio596992_PlaylistManager.getCurrentPlaylist().name + "\":");
		for (int i = 0; i < list.getCount(); i++) {
			System.out.println("  " + (i + 1) + ". " + list.getItemAtPosition(i));
		}
		// With an empty list there is no row 0, so the tap and long-press steps are skipped.
		if (list.getCount() == 0) {
			return;
		}
		System.out.println("Tap \"" + list.getItemAtPosition(0) + "\":");
		list.performItemClick(null, 0, 0);
		host.runServices();
		if (host.player != null) {
			Notification playing = shadowOf(host.player).getLastForegroundNotification();
			System.out.println("  playing: " + playing.extras.get(Notification.EXTRA_TEXT) + " from "
					+ playing.extras.get(Notification.EXTRA_TITLE));
		} else {
			System.out.println("  " + ShadowToast.getTextOfLatestToast());
		}
		System.out.println("Long-press \"" + list.getItemAtPosition(0) + "\":");
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		// The toast text is kept by reference. The loop's == therefore ends as soon as a new toast
		// appears, as well as when the progress dialog is replaced, or after 200 rounds of 50 ms
		// (about 10 seconds).
		String toast = ShadowToast.getTextOfLatestToast();
		for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& toast == ShadowToast.getTextOfLatestToast(); i++) {
			Thread.sleep(50);
			// Running the main looper's pending tasks lets results posted from background work
			// reach the dialogs and toasts.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// If the progress dialog is still the latest after the wait, the newest toast is printed
		// instead.
		if (!(ShadowDialog.getLatestDialog() instanceof ProgressDialog)) {
			AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
			// Each line of the message is indented under the title.
			System.out.println("  " + shadowOf(info).getTitle() + "\n  " + shadowOf(info).getMessage().toString().replace("\n", "\n  "));
		} else {
			System.out.println("  " + ShadowToast.getTextOfLatestToast());
		}
	}
}
