// Stand-in for the ExoPlayer 2.x library, which the reachable registry does not serve: only what
// AudioPlayerProxy uses; the playing itself is handed on to android.media.MediaPlayer.
package com.google.android.exoplayer2;

/** An error of the player; its cause is the failure of the source or of Android's player. */
public final class ExoPlaybackException extends Exception
{
    ExoPlaybackException(Throwable cause)
    {
        super(cause);
    }
}
