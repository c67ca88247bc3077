/*
 * Defines a compile-time marker for integer orientation codes, plus a nested class that mirrors
 * the codes and collapses them to a two-value form.
 */
package com.cyvazo.sdk.smartlook.analytics.device.orientation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Source retention drops the annotation after compilation, so no orientation value is checked at
 * runtime.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface Orientation {

    final class Companion {
        public static final int PORTRAIT = 0; // 0
        public static final int LANDSCAPE_90 = 1; // 90
        public static final int LANDSCAPE_270 = 3; // 270
        public static final Companion $$INSTANCE = new Companion();

        public final int toSimpleOrientation(@Orientation int orientation) {
            switch (orientation) {
                case PORTRAIT:
                    return 0;
                // Every non-zero input maps to 1, including undeclared codes such as 2.
                default:
                    return 1;
            }
        }
    }

    // 0
    int PORTRAIT = 0;
    // 90
    int LANDSCAPE_90 = 1;
    // 270
    int LANDSCAPE_270 = 3;

    // Qualified access: the field named Companion hides the nested type in expressions
    Companion Companion = Orientation.Companion.$$INSTANCE;
}
