package com.teltelio.songs.lasthits;

final class Audio596992$16 implements TrackLoader.TrackLoadListener {
	final Audio596992 audio;
	final AudioItem item;

	Audio596992$16(Audio596992 audio, AudioItem item)
	{
	  this.audio = audio;
	  this.item = item;
	}

	@Override
	public final void onTrackLoaded(Track track)
	{
	  Audio596992.access$3300(this.audio, this.item, track);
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
