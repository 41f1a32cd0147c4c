package com.telrero.dev2;

//-------------------------------------
// Need details for this track.
//-------------------------------------

final class Audioplayer_1602111847_341680f2b9$18
        implements Runnable {
    Audioplayer_1602111847_341680f2b9$18(
            Audioplayer_1602111847_341680f2b9 outerClass, AudioItem i) {
        outer = outerClass;
        item = i;
    }
    @Override
    public final void run() {
        // Same steps as the details callback, but all info fields are empty. Here access$5500 runs
        // before the fields are set rather than after detailsReady.
        outer.removeDialog(3);
        Audioplayer_1602111847_341680f2b9.access$5300(outer);
        Audioplayer_1602111847_341680f2b9.access$5500(outer);
        outer.detailsTitle = item.title;
        outer.detailsPrimaryInfo = "";
        outer.detailsSecondaryInfo = "";
        outer.detailsExtraInfo = "";
        outer.detailsNote = "";
        outer.detailsLocation = item.location;
        Audioplayer_1602111847_341680f2b9.access$5100(outer);
        outer.detailsReady = true;
        outer.showDialog(2);
    }
    final Audioplayer_1602111847_341680f2b9 outer;
    final AudioItem item;
}
