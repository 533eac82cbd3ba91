package com.dorsavex.birdsongsringtones;

final class Audioplayer_1625554629_ba1e6425d6$16
  implements AudioFetcher.ResultListener
{
  /**
   * Outer instance reference, captured when the listener is created.
   */
  final Audioplayer_1625554629_ba1e6425d6 this$0;
  final AudioItem val$a;
  
  Audioplayer_1625554629_ba1e6425d6$16(Audioplayer_1625554629_ba1e6425d6 paramAudioplayer_1625554629_ba1e6425d6, AudioItem paramItem)
  {
    this.this$0 = paramAudioplayer_1625554629_ba1e6425d6;
    this.val$a = paramItem;
  }
  
  @Override
  public final void onResult(FetchResult paramResult)
  {
    Audioplayer_1625554629_ba1e6425d6.access$3300(this.this$0, this.val$a, paramResult);
  }
  
  @Override
  public final void onMessage(String paramString, int paramInt)
  {
    // Only message codes -3 and -1 are kept, and the latest one overwrites the outer
    // lookupMessage.
    if ((paramInt == -3) || (paramInt == -1)) {
      this.this$0.lookupMessage = paramString;
    }
  }
}
