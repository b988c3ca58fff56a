package com.talrevex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import com.talrevex.engine.Engine;
import com.talrevex.nighthawk.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerProxyTest
{
    private static final String SONG = "http://media.test/song.mp3";
    private static final String LIVE = "http://media.test/live.m3u8";

    private AudioPlayerProxy player;

    @Before
    public void start()
    {
        Engine.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new ShadowMediaPlayer.MediaInfo(5000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), new ShadowMediaPlayer.MediaInfo(8000, 100));
        player = Engine.player;
        Engine.calls.clear();
    }

    private static void play(long millis)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playUrlReportsTheDurationAndWaitsPaused()
    {
        player.playUrl(SONG, 0.5f);
        play(1000);
        assertEquals(Collections.singletonList("JNIonMediaPrepared 5000"), Engine.calls);
        assertEquals(0, player.getPosition());

        player.close();
        player.playUrl(LIVE, 0.5f);
        play(1000);
        assertEquals(Arrays.asList("JNIonMediaPrepared 5000", "JNIonMediaPrepared 8000"), Engine.calls);
    }

    @Test
    public void dashIsRefused()
    {
        player.playUrl("http://media.test/movie.mpd", 1f);
        assertThrows(IllegalStateException.class, () -> shadowOf(Looper.getMainLooper()).idle());
    }

    @Test
    public void controlsPlayPauseSeekAndRewindAtTheEnd()
    {
        player.playUrl(SONG, 1f);
        play(1000);
        player.pause();
        play(1000);
        assertEquals(1000, player.getPosition());
        player.pause();
        play(1000);
        assertEquals(1000, player.getPosition());

        player.setPosition(4000);
        play(500);
        assertEquals(4500, player.getPosition());
        player.setVolume(0.25f);
        assertEquals(0.25f, shadowOf(mediaPlayer()).getLeftVolume(), 0f);
        play(1000);
        assertEquals(-1, player.getPosition());
        play(0);
        assertEquals(0, player.getPosition());
        play(1000);
        assertEquals(0, player.getPosition());
    }

    private MediaPlayer mediaPlayer()
    {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(player, "mPlayer"), "mediaPlayer");
    }
}
