/*
 * Tests the AudioPlayerProxy held by Engine.player. Media info registered with ShadowMediaPlayer
 * gives each URL a duration, and Engine.calls records what the proxy reports to native code.
 * runFor moves the main looper's clock forward, so positions and end-of-track behaviour follow
 * simulated time.
 */
package com.talrevex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.talrevex.engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AudioPlayerProxyTest extends AppTestBase
{
    private static final String SONG = "http://media.test/song.mp3";
    private static final String LIVE = "http://media.test/live.m3u8";

    private AudioPlayerProxy player;

    @Before
    public void prepare()
    {
        // MediaInfo takes a duration and a preparation delay: the song lasts 5000 ms and the live
        // stream 8000 ms, and each is prepared after 100 ms of looper time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new ShadowMediaPlayer.MediaInfo(5000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), new ShadowMediaPlayer.MediaInfo(8000, 100));
        player = Engine.player;
        // Startup calls are cleared, so each test sees only its own reports.
        Engine.calls.clear();
    }

    @Test
    public void playUrlReportsTheDurationAndWaitsPaused()
    {
        player.playUrl(SONG, 0.5f);
        runFor(1000);
        // Preparation reports the duration once, and position 0 shows playback has not moved.
        assertEquals(Collections.singletonList("JNIonMediaPrepared 5000"), Engine.calls);
        assertEquals(0, player.getPosition());

        // After close, the same proxy opens the live stream; calls accumulate, so its 8000 ms is
        // appended after the song's 5000.
        player.close();
        player.playUrl(LIVE, 0.5f);
        runFor(1000);
        assertEquals(Arrays.asList("JNIonMediaPrepared 5000", "JNIonMediaPrepared 8000"), Engine.calls);
    }

    @Test
    public void dashIsRefused()
    {
        player.playUrl("http://media.test/movie.mpd", 1f);
        // The refusal is expected to surface as an IllegalStateException while the main looper
        // runs, not from playUrl itself.
        assertThrows(IllegalStateException.class, () -> shadowOf(Looper.getMainLooper()).idle());
    }

    @Test
    public void controlsPlayPauseSeekAndRewindAtTheEnd()
    {
        player.playUrl(SONG, 1f);
        runFor(1000);
        player.pause();
        runFor(1000);
        assertEquals(1000, player.getPosition());
        // A second pause is expected to leave playback paused rather than toggle it, so the
        // position stays at 1000.
        player.pause();
        runFor(1000);
        assertEquals(1000, player.getPosition());

        // Seeking resumes play: starting from 4000, the position is 4500 after 500 ms.
        player.setPosition(4000);
        runFor(500);
        assertEquals(4500, player.getPosition());
        player.setVolume(0.25f);
        assertEquals(0.25f, shadowOf(mediaPlayer()).getLeftVolume(), 0f);
        runFor(1000);
        // The 5000 ms track ends within this second. The proxy is expected to report -1 just past
        // the end, then 0 once the looper runs the rewind, and to stay at 0 without playing on.
        assertEquals(-1, player.getPosition());
        runFor(0);
        assertEquals(0, player.getPosition());
        runFor(1000);
        assertEquals(0, player.getPosition());
    }

    @Test
    public void fallingBehindTheLiveWindowReloadsAndPlays()
    {
        player.playUrl(LIVE, 1f);
        runFor(1000);
        // Reaches the wrapped player's listener list by reflection and delivers a
        // BehindLiveWindowException as a player error.
        List<Player.EventListener> listeners = ReflectionHelpers.getField(ReflectionHelpers.getField(player, "mPlayer"), "listeners");
        listeners.get(0).onPlayerError(ReflectionHelpers.callConstructor(ExoPlaybackException.class,
                ClassParameter.from(Throwable.class, new BehindLiveWindowException())));
        runFor(1000);
        // 900 is 1000 ms of looper time minus the 100 ms preparation delay, which shows the stream
        // was reloaded and started playing again.
        assertEquals(900, player.getPosition());
    }

    private MediaPlayer mediaPlayer()
    {
        // The field names mPlayer and mediaPlayer must match the wrapped classes; renaming either
        // breaks this lookup at run time.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(player, "mPlayer"), "mediaPlayer");
    }
}
