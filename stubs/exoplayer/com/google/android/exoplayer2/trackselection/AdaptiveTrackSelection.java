// Stand-in for the ExoPlayer 2.x library, which the reachable registry does not serve: only what
// AudioPlayerProxy uses; the playing itself is handed on to android.media.MediaPlayer.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

public final class AdaptiveTrackSelection
{
    public static final class Factory implements TrackSelection.Factory
    {
        public Factory(DefaultBandwidthMeter bandwidthMeter)
        {
        }
    }
}
