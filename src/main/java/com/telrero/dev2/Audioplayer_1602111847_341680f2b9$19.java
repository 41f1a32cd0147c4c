package com.telrero.dev2;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast. No details dialog follows.
 */
final class Audioplayer_1602111847_341680f2b9$19 implements Runnable {
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

    Audioplayer_1602111847_341680f2b9$19(
            Audioplayer_1602111847_341680f2b9 outerClass) {
        outer = outerClass;
    }
    final Audioplayer_1602111847_341680f2b9 outer;
}
