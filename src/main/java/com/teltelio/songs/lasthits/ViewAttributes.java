package com.teltelio.songs.lasthits;

/**
 * The styleables that the app's views read, as aapt generates them from res/values/attrs.xml.
 */
final class ViewAttributes {
    static final class Styleable {
        /** Indices: 0 fixedDimension flags, 1 heightRatio, 2 relativeTo, 3 widthRatio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
