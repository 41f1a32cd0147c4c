package com.telrero.dev2;

final class Audioplayer_1602111847_341680f2b9$17
        implements TrackDetailsListener {
    @Override
    public final void onDetailsReceived(TrackDetails td) {
        // Dialog 3 is removed first and dialog 2 is shown last. A null td leaves all three info
        // fields as empty strings rather than null.
        outer.removeDialog(3);
        Audioplayer_1602111847_341680f2b9.access$5300(outer);
        outer.detailsTitle = item.title;
        if (td != null) {
            outer.detailsPrimaryInfo = td.primaryInfo;
            outer.detailsSecondaryInfo = td.secondaryInfo;
            outer.detailsExtraInfo = td.extraInfo;
        } else {
            outer.detailsPrimaryInfo = "";
            outer.detailsSecondaryInfo = "";
            outer.detailsExtraInfo = "";
        }
        outer.detailsNote = "";
        outer.detailsLocation = item.location;

        Audioplayer_1602111847_341680f2b9.access$5100(outer);
        // Set after every details field is assigned and before dialog 2 is shown.
        outer.detailsReady = true;
        Audioplayer_1602111847_341680f2b9.access$5500(outer);
        outer.showDialog(2);
    }
    Audioplayer_1602111847_341680f2b9$17(
            Audioplayer_1602111847_341680f2b9 outerClass, AudioItem i) {
        outer = outerClass;
        item = i;
    }
    final Audioplayer_1602111847_341680f2b9 outer;
    final AudioItem item;
}
