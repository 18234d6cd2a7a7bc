package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer 2 (not served by any registry): the constants the app and the stand-in
 * player use.
 */
public final class C {
    public static final int TYPE_DASH = 0;
    public static final int TYPE_SS = 1;
    public static final int TYPE_HLS = 2;
    public static final int TYPE_OTHER = 3;
    public static final int RESULT_END_OF_INPUT = -1;
    /**
     * Long here; ExoPlayer declares it int.
     */
    public static final long LENGTH_UNSET = -1;
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private C() {
    }
}
