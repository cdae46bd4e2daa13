/*
 * Holds two fixed int identifiers as compile-time constants.
 */
package com.sothree.slidinguppanel.ids;

public final class ShadowIds {
    public static final int below_shadow = 0x7f07005d;
    public static final int above_shadow = 0x7f07005a;
}
