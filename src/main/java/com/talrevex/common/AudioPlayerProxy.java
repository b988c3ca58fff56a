/*
 * Plays one audio stream from a URL with ExoPlayer on behalf of native code, which is told through
 * JNI when the media is ready. playUrl only records the URI and posts the build to a Handler, so
 * the player is created on the thread whose Looper that Handler uses. preparePlayer builds the
 * player once, with buildMediaSource choosing an HLS or a plain extractor source from the URI, and
 * prepares it paused. A READY state then reports the duration to native code and sets full volume.
 * pause, setPosition and getPosition steer the running player, and close cancels pending posts and
 * releases it.
 */
package com.talrevex.common;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.talrevex.nighthawk.MainActivity;

public class AudioPlayerProxy
{
    private    static final String TAG = "AudioPlayerProxy";
    /**
     * Created with the no-argument constructor, so it binds to the Looper of the thread that
     * constructs the proxy; constructing on a thread without a Looper throws.
     */
    private Handler           mHandler = new Handler();
    /**
     * Read each time buildMediaSource runs, including the rebuild after a live-window error.
     */
    private Uri               contentUri;
    private SimpleExoPlayer   mPlayer;
    
    private Activity  mActivity;
    
	public AudioPlayerProxy(Activity pActivity)
	{
		mActivity=pActivity;

        // Native hook, run once per instance before any playback call can reach native code.
        JNIInit();
	}

    public void playUrl(String url, float volume)
    {
        Log.i(TAG,"playUrl"+url);
        // Only the URI is stored here; if a player already exists, preparePlayer does nothing, so
        // the old source keeps playing until close is called.
        contentUri=Uri.parse(url);

        mHandler.post(new Runnable() {
            @Override
            public void run() {

                // Prepared with playWhenReady false, so audio stays silent until pause() toggles
                // it on or setPosition starts it.
                preparePlayer(false);
            }
        });
    }
    
    public void setVolume(float fVolume)
    {
        // Ignored in every state but READY, e.g. while buffering or before the first prepare
        // finishes, so an early call has no effect.
        if(mPlayer!=null && mPlayer.getPlaybackState()== Player.STATE_READY)
            mPlayer.setVolume(fVolume);
    }

    /**
     * Toggles rather than only pausing: READY and playing pauses, READY and paused resumes,
     * BUFFERING always ends paused, and IDLE or ENDED change nothing.
     */
    public void pause()
    {
        if(mPlayer==null)
            return;

        int playbackState = mPlayer.getPlaybackState();
        boolean playWhenReady = mPlayer.getPlayWhenReady();

        if(playbackState==Player.STATE_READY) {
            if(playWhenReady==false)
                mPlayer.setPlayWhenReady(true);
            else
                mPlayer.setPlayWhenReady(false);
        }
        else if(playbackState==Player.STATE_BUFFERING)
            mPlayer.setPlayWhenReady(false);
    }
    
    public void setPosition(int seekpos)
    {
       // Starts playback as a side effect, so seeking while paused also resumes; the position is
       // in milliseconds.
       if(mPlayer!=null) {
           mPlayer.setPlayWhenReady(true);
           mPlayer.seekTo(seekpos);
       }
    }
    
    public int getPosition()
    {
        int currentPosition = -1;

        if(mPlayer==null)
            return -1;

        // Once playback has ended the call rewinds and pauses instead of reporting; e.g. after a
        // 30000 ms track finishes, this call returns -1 and later calls report from 0.
        if(mPlayer.getPlaybackState()==Player.STATE_ENDED) {
            mPlayer.setPlayWhenReady(false);
            mPlayer.seekTo(0);
        }
        else{
            // Milliseconds, narrowed from long to int.
            currentPosition = (int)mPlayer.getCurrentPosition();
        }

        return currentPosition;
    }
    
    public void close()
    {
        // A playUrl whose player is not built yet is dropped too.
        mHandler.removeCallbacksAndMessages(null);
        // Releasing after the pending posts are removed means a later playUrl builds a fresh
        // player.
        if(mPlayer!=null)
        {
            releasePlayer();
        }
    }

	private void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.release();
            // Clearing the field lets preparePlayer build a new player on the next playUrl.
            mPlayer = null;
        }
    }

    private void preparePlayer(boolean playWhenReady)
    {
        // The guard makes the build happen at most once per player lifetime; later playUrl calls
        // before close do not re-prepare.
        if (mPlayer == null) {
            // Default components: adaptive track selection driven by a bandwidth meter, default
            // buffering, and renderers built for the activity's context.
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            TrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
            DefaultTrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
            LoadControl loadControl = new DefaultLoadControl();
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(mActivity);


            mPlayer = ExoPlayerFactory.newSimpleInstance(renderersFactory, trackSelector, loadControl);
            // Only onPlayerStateChanged and onPlayerError act; the other overrides are empty
            // because the interface requires them.
            mPlayer.addListener(new Player.EventListener() {
                @Override
                public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

                }

                @Override
                public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                }

                @Override
                public void onLoadingChanged(boolean isLoading) {

                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    String stateString = "playWhenReady=" + playWhenReady + ", playbackState=";
                    switch (playbackState) {
                        case Player.STATE_ENDED:
                            stateString += "ended";
                            break;
                        case Player.STATE_IDLE:
                            stateString += "idle";
                            break;
                        case Player.STATE_BUFFERING:
                            stateString += "buffering";
                            break;
                        case Player.STATE_READY:
                            stateString += "ready";

                            // Runs each time the player reports READY, so native code can be told
                            // the duration more than once, e.g. after a seek finishes buffering;
                            // getDuration is in milliseconds and is C.TIME_UNSET when the length
                            // is unknown, as for live streams.
                            int length = (int)mPlayer.getDuration();
                            Log.i(TAG, "onPrepared length=" + length);
                            JNIonMediaPrepared(length);

                            //start with volume 1.0f (full volume)
                            setVolume(1.0f);
                            // Because setVolume(1.0f) runs on every READY, any volume set earlier
                            // is reset to full each time.
                            break;
                        default:
                            stateString += "unknown";
                            break;
                    }
                    Log.i(TAG, "onStateChanged: " + stateString);
                }

                @Override
                public void onRepeatModeChanged(int repeatMode) {

                }

                @Override
                public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {

                    Log.i(TAG, "onError");
                    error.printStackTrace();
                    // Other errors are only logged; the player stays idle until close and a new
                    // playUrl.
                    if (error.getCause() instanceof BehindLiveWindowException) {
                        // Re-initialize player at the current live window default position.
                        mPlayer.prepare(buildMediaSource(), false, true);
                        mPlayer.setPlayWhenReady(true);
                    }
                }

                @Override
                public void onPositionDiscontinuity(int reason) {

                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

                }

                @Override
                public void onSeekProcessed() {

                }
            });

            // Starts from the beginning of the media before preparing.
            mPlayer.seekTo(0);

            mPlayer.prepare(buildMediaSource());
            mPlayer.setPlayWhenReady(playWhenReady);
        }
    }

    private MediaSource buildMediaSource()
    {
        // inferContentType reads the URI's path extension: ".m3u8" gives TYPE_HLS, an unrecognised
        // extension such as ".mp3" gives TYPE_OTHER, and DASH or SmoothStreaming extensions reach
        // the default branch.
        int contentType=Util.inferContentType(contentUri);
        String userAgent=Util.getUserAgent(mActivity,
                MainActivity.class.getName());
        // A separate meter from the one given to the track selector.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        DefaultDataSourceFactory defaultDataSourceFactory=new DefaultDataSourceFactory(this.mActivity, userAgent, bandwidthMeter);

        switch (contentType) {
            case C.TYPE_HLS:
                return new HlsMediaSource.Factory(defaultDataSourceFactory).createMediaSource(contentUri);
            case C.TYPE_OTHER:
                return new ExtractorMediaSource.Factory(defaultDataSourceFactory).createMediaSource(contentUri);
            default: {
                // Thrown inside the posted runnable, so it surfaces on the handler's thread rather
                // than to the playUrl caller.
                throw new IllegalStateException("Unsupported type: " + contentType);
            }
        }
    }
    /**
     * Implemented in native code; the callbacks below carry milliseconds.
     */
    private native void JNIInit();
    private native void JNIonMediaPrepared(int nDuration);
    private native void JNIonMediaSeekto(int nTime);
}
