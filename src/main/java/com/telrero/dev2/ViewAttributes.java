package com.telrero.dev2;

/**
 * The custom views' attribute arrays, as aapt generates them into R.
 */
final class ViewAttributes {
    static final class Styleable {
        /** Index 0 is the duration. */
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
    }
}
