package com.teltelio.songs.lasthits;

final class Audio596992$18
implements Runnable
{
	  final Audio596992 audio;
	  final AudioItem item;

	  Audio596992$18(Audio596992 audio, AudioItem item)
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
	    Audio596992.access$5300(this.audio);
	    Audio596992.access$5500(this.audio);
	    this.audio.infoTitle = this.item.title;
	    this.audio.infoArtist = "";
	    this.audio.infoAlbum = "";
	    this.audio.infoGenre = "";
	    this.audio.infoComment = "";
	    this.audio.infoDescription = this.item.description;
	    Audio596992.access$5100(this.audio);
	    this.audio.infoDialogPending = true;
	    this.audio.showDialog(2);
	  }
}
