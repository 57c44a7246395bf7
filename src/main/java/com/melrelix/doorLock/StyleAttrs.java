package com.melrelix.doorLock;

/**
 * Attribute arrays of the app's own views, as aapt generates them in R.styleable.
 */
public final class StyleAttrs {

    public static final class Styleable {
        /**
         * 0 custom, 1 empty, 2 error, 3 loading, 4 no network (attrs.xml names them in that
         * alphabetical order).
         */
        public static final int[] MultipleStatusView = R.styleable.MultipleStatusView;
    }
}
