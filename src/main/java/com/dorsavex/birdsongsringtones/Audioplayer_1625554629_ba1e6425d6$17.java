package com.dorsavex.birdsongsringtones;

final class Audioplayer_1625554629_ba1e6425d6$17
  implements InfoCallback
{
  final Audioplayer_1625554629_ba1e6425d6 this$0;
  final AudioItem val$a;
  
  Audioplayer_1625554629_ba1e6425d6$17(Audioplayer_1625554629_ba1e6425d6 paramAudioplayer_1625554629_ba1e6425d6, AudioItem paramItem)
  {
    this.this$0 = paramAudioplayer_1625554629_ba1e6425d6;
    this.val$a = paramItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is dismissed before the outer fields are filled and dialog 2 is shown.
    this.this$0.removeDialog(3);
    Audioplayer_1625554629_ba1e6425d6.access$5300(this.this$0);
    this.this$0.trackTitle = this.val$a.title;
    // A null track info still leads to dialog 2, with the artist, album and year left empty.
    if (paramTrackInfo != null)
    {
      this.this$0.trackArtist = paramTrackInfo.artist;
      this.this$0.trackAlbum = paramTrackInfo.album;
      this.this$0.trackYear = paramTrackInfo.year;
    }
    else
    {
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackYear = "";
    }
    this.this$0.trackComment = "";
    this.this$0.trackFile = this.val$a.file;
    Audioplayer_1625554629_ba1e6425d6.access$5100(this.this$0);
    // Set before access$5500 runs and before dialog 2 is shown, so both see the new track fields.
    this.this$0.trackInfoReady = true;
    Audioplayer_1625554629_ba1e6425d6.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}
