package com.dorsavex.birdsongsringtones;

final class Audioplayer_1625554661_512aacaf82$17
implements InfoCallback {
    final Audioplayer_1625554661_512aacaf82 outer;
    final AudioItem item;

    Audioplayer_1625554661_512aacaf82$17(Audioplayer_1625554661_512aacaf82 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    /**
     * Called once track details are ready. A null result leaves artist, album and genre blank
     * instead of keeping values from the previous item.
     */
    @Override
    public final void onTrackInfo(TrackInfo track) {
        // Dialog 3 is removed before dialog 2 is shown with the newly filled fields.
        this.outer.removeDialog(3);
        Audioplayer_1625554661_512aacaf82.access$5300(this.outer);
        this.outer.title = this.item.title;
        if (track != null) {
            this.outer.artist = track.artist;
            this.outer.album = track.album;
            this.outer.genre = track.genre;
        }
        else {
            this.outer.artist = "";
            this.outer.album = "";
            this.outer.genre = "";
        }
        this.outer.extra = "";
        this.outer.url = this.item.file;
        Audioplayer_1625554661_512aacaf82.access$5100(this.outer);
        this.outer.showDetails = true;
        Audioplayer_1625554661_512aacaf82.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
