// Stand-in for the ExoPlayer 2.x library, which the reachable registry does not serve: only what
// AudioPlayerProxy uses; the playing itself is handed on to android.media.MediaPlayer.
package com.google.android.exoplayer2.source;

import android.media.MediaPlayer;
import android.net.Uri;

import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.io.IOException;

/** A progressive file: Android's player reads it from its URI. */
public final class ExtractorMediaSource implements MediaSource
{
    private final DefaultDataSourceFactory dataSourceFactory;
    private final Uri uri;

    private ExtractorMediaSource(DefaultDataSourceFactory dataSourceFactory, Uri uri)
    {
        this.dataSourceFactory = dataSourceFactory;
        this.uri = uri;
    }

    @Override
    public void prepareSource(MediaPlayer player) throws IOException
    {
        dataSourceFactory.open(player, uri);
    }

    public static final class Factory
    {
        private final DefaultDataSourceFactory dataSourceFactory;

        public Factory(DefaultDataSourceFactory dataSourceFactory)
        {
            this.dataSourceFactory = dataSourceFactory;
        }

        public MediaSource createMediaSource(Uri uri)
        {
            return new ExtractorMediaSource(dataSourceFactory, uri);
        }
    }
}
