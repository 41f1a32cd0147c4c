package com.telrero.dev2;

import android.content.Context;
import android.content.res.Configuration;

final class ScreenUtils {
    private ScreenUtils() {
    }

    /** True for a large or extra large screen. */
    static boolean isLargeScreen(Context context) {
        final int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The screen's width in density-independent pixels. */
    static int getScreenWidth(Context context) {
        return context.getResources().getConfiguration().screenWidthDp;
    }
}
