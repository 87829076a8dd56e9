package com.teltelio.songs.lasthits;

final class Audio596992$17 implements TrackInfoCallback {
    final Audio596992 audio;
    final AudioItem item;

    Audio596992$17(Audio596992 audio, AudioItem item)
    {
      this.audio = audio;
      this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this.audio.removeDialog(3);
        Audio596992.access$5300(this.audio);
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
        this.audio.infoComment = "";
        this.audio.infoDescription = this.item.description;
        Audio596992.access$5100(this.audio);
        this.audio.infoDialogPending = true;
        Audio596992.access$5500(this.audio);
        this.audio.showDialog(2);
    }
}
