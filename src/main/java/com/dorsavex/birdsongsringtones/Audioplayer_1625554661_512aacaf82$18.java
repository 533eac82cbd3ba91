package com.dorsavex.birdsongsringtones;

/**
 * Fallback that shows the details dialog for an item using only its title and url, with every
 * other field blanked.
 */
final class Audioplayer_1625554661_512aacaf82$18
 implements Runnable {
    final Audioplayer_1625554661_512aacaf82 outer;
    final AudioItem item;

    Audioplayer_1625554661_512aacaf82$18(Audioplayer_1625554661_512aacaf82 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audioplayer_1625554661_512aacaf82.access$5300(this.outer);
        this.outer.title = this.item.title;
        this.outer.artist = "";
        this.outer.album = "";
        this.outer.genre = "";
        this.outer.extra = "";
        this.outer.url = this.item.file;
        Audioplayer_1625554661_512aacaf82.access$5100(this.outer);
        this.outer.showDetails = true;
        // As in the track-details listener, access$5500 runs once the fields are filled.
        Audioplayer_1625554661_512aacaf82.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
