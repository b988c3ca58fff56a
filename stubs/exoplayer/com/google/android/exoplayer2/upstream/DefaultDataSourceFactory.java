// Stand-in for the ExoPlayer 2.x library, which the reachable registry does not serve: only what
// AudioPlayerProxy uses; the playing itself is handed on to android.media.MediaPlayer.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;
import java.util.Collections;

/** Opens a URI in Android's player, sending the user-agent with network requests. */
public final class DefaultDataSourceFactory
{
    private final Context context;
    private final String userAgent;

    public DefaultDataSourceFactory(Context context, String userAgent, DefaultBandwidthMeter bandwidthMeter)
    {
        this.context = context;
        this.userAgent = userAgent;
    }

    public void open(MediaPlayer player, Uri uri) throws IOException
    {
        player.setDataSource(context, uri, Collections.singletonMap("User-Agent", userAgent));
    }
}
