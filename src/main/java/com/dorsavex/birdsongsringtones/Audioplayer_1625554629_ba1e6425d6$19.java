package com.dorsavex.birdsongsringtones;

import android.widget.Toast;

final class Audioplayer_1625554629_ba1e6425d6$19
  implements Runnable
{
  final Audioplayer_1625554629_ba1e6425d6 this$0;
  
  Audioplayer_1625554629_ba1e6425d6$19(Audioplayer_1625554629_ba1e6425d6 paramAudioplayer_1625554629_ba1e6425d6)
  {
    this.this$0 = paramAudioplayer_1625554629_ba1e6425d6;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
