package com.telrero.dev2;

/**
 * Receives the fetched track info for an item.
 */
final class Audioplayer_1602111847_341680f2b9$16
        implements FetchCallbacks.Listener {
    Audioplayer_1602111847_341680f2b9$16(
            Audioplayer_1602111847_341680f2b9 outerClass, AudioItem i) {
        outer = outerClass;
        item = i;
    }
    @Override
    public final void onItemInfo(TrackInfo track) {
        Audioplayer_1602111847_341680f2b9.access$3300(outer, item, track);
    }
    @Override
    public final void onItemError(String name, int error) {
        // Only codes -1 and -3 record the item name on the outer object. Every other code is
        // ignored.
        switch (error) {
            case -1:
            case -3:
                outer.failedItemName = name;
                break;
            default:
        }
    }
    final Audioplayer_1602111847_341680f2b9 outer;
    final AudioItem item;
}
