// Stand-in for the ExoPlayer 2.x library, which the reachable registry does not serve: only what
// AudioPlayerProxy uses; the playing itself is handed on to android.media.MediaPlayer.
package com.google.android.exoplayer2;

import android.media.MediaPlayer;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Goes from IDLE through BUFFERING to READY on prepare and to ENDED at the end of the media,
 * telling each listener at each change and at each change of playWhenReady.
 */
public class SimpleExoPlayer implements Player
{
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final List<Player.EventListener> listeners = new ArrayList<>();
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    /** A seek asked for before the media is prepared, or -1. */
    private long pendingSeek = -1;

    SimpleExoPlayer()
    {
        mediaPlayer.setOnPreparedListener(mp -> {
            if (pendingSeek >= 0)
                mp.seekTo((int) pendingSeek);
            pendingSeek = -1;
            if (playWhenReady)
                mp.start();
            setPlaybackState(STATE_READY);
        });
        mediaPlayer.setOnCompletionListener(mp -> setPlaybackState(STATE_ENDED));
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            fail(new IOException("MediaPlayer error " + what + ", " + extra));
            return true;
        });
    }

    public void addListener(Player.EventListener listener)
    {
        listeners.add(listener);
    }

    public void prepare(MediaSource mediaSource)
    {
        prepare(mediaSource, true, true);
    }

    /**
     * Both flags are ignored in this stub: the MediaPlayer is always reset, whereas ExoPlayer
     * keeps the current playback position when resetPosition is false.
     */
    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState)
    {
        mediaPlayer.reset();
        try
        {
            mediaSource.prepareSource(mediaPlayer);
            setPlaybackState(STATE_BUFFERING);
            mediaPlayer.prepareAsync();
        }
        catch (IOException e)
        {
            fail(e);
        }
    }

    public int getPlaybackState()
    {
        return playbackState;
    }

    public boolean getPlayWhenReady()
    {
        return playWhenReady;
    }

    public void setPlayWhenReady(boolean playWhenReady)
    {
        if (this.playWhenReady == playWhenReady)
            return;
        this.playWhenReady = playWhenReady;
        if (playbackState == STATE_READY)
        {
            if (playWhenReady)
                mediaPlayer.start();
            else
                mediaPlayer.pause();
        }
        notifyState();
    }

    /** Seeking at the end makes the player READY again. */
    public void seekTo(long positionMs)
    {
        if (playbackState == STATE_IDLE || playbackState == STATE_BUFFERING)
        {
            pendingSeek = positionMs;
            return;
        }
        mediaPlayer.seekTo((int) positionMs);
        if (playbackState == STATE_ENDED)
        {
            if (playWhenReady)
                mediaPlayer.start();
            setPlaybackState(STATE_READY);
        }
    }

    public long getCurrentPosition()
    {
        if (playbackState == STATE_READY || playbackState == STATE_ENDED)
            return mediaPlayer.getCurrentPosition();
        return Math.max(pendingSeek, 0);
    }

    public long getDuration()
    {
        return mediaPlayer.getDuration();
    }

    public void setVolume(float volume)
    {
        mediaPlayer.setVolume(volume, volume);
    }

    public void release()
    {
        listeners.clear();
        playbackState = STATE_IDLE;
        mediaPlayer.release();
    }

    private void setPlaybackState(int state)
    {
        if (playbackState == state)
            return;
        playbackState = state;
        notifyState();
    }

    private void notifyState()
    {
        for (Player.EventListener listener : listeners)
            listener.onPlayerStateChanged(playWhenReady, playbackState);
    }

    private void fail(IOException cause)
    {
        setPlaybackState(STATE_IDLE);
        ExoPlaybackException error = new ExoPlaybackException(cause);
        for (Player.EventListener listener : listeners)
            listener.onPlayerError(error);
    }
}
