package com.dorsavex.birdsongsringtones;

final class Audioplayer_1625554629_ba1e6425d6$18
  implements Runnable
{
  final Audioplayer_1625554629_ba1e6425d6 this$0;
  final AudioItem val$a;
  
  Audioplayer_1625554629_ba1e6425d6$18(Audioplayer_1625554629_ba1e6425d6 paramAudioplayer_1625554629_ba1e6425d6, AudioItem paramItem)
  {
    this.this$0 = paramAudioplayer_1625554629_ba1e6425d6;
    this.val$a = paramItem;
  }
  
  @Override
  public final void run()
  {
    // Same fields and order as the callback in $17, with the tags left empty.
    this.this$0.removeDialog(3);
    Audioplayer_1625554629_ba1e6425d6.access$5300(this.this$0);
    this.this$0.trackTitle = this.val$a.title;
    this.this$0.trackArtist = "";
    this.this$0.trackAlbum = "";
    this.this$0.trackYear = "";
    this.this$0.trackComment = "";
    this.this$0.trackFile = this.val$a.file;
    Audioplayer_1625554629_ba1e6425d6.access$5100(this.this$0);
    this.this$0.trackInfoReady = true;
    Audioplayer_1625554629_ba1e6425d6.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}
