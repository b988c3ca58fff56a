// Stand-in for the ExoPlayer 2.x library, which the reachable registry does not serve: only what
// AudioPlayerProxy uses; the playing itself is handed on to android.media.MediaPlayer.
package com.google.android.exoplayer2.source;

public final class TrackGroupArray
{
}
