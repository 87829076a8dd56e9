package com.teltelio.songs.lasthits;

import android.widget.Toast;

final class Audio596992$19
implements Runnable
{
	  final Audio596992 audio;

	  Audio596992$19(Audio596992 audio)
	  {
	    this.audio = audio;
	  }

	  @Override
	  public final void run()
	  {
	    this.audio.removeDialog(3);
	    // Closes dialog 3 first. The duration 1 is Toast.LENGTH_LONG.
	    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
	  }
}
