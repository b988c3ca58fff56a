// Stand-in for the ExoPlayer 2.x library, which the reachable registry does not serve: only what
// AudioPlayerProxy uses; the playing itself is handed on to android.media.MediaPlayer.
package com.google.android.exoplayer2;

public final class C
{
    public static final int TYPE_DASH = 0;
    public static final int TYPE_SS = 1;
    public static final int TYPE_HLS = 2;
    public static final int TYPE_OTHER = 3;

    private C()
    {
    }
}
