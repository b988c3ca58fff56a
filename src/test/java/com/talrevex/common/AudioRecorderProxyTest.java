/*
 * Tests the AudioRecorderProxy held by Engine.recorder. It checks recording into a cache file once
 * the microphone permission is granted, and a microphone that cannot start. It also covers the
 * permission request with its rationale toast and playback of the recording. Finally it checks
 * playUrl, which sends HLS to an outside viewer and plays other URLs itself. The recording file
 * gets a 3000 ms duration through ShadowMediaPlayer, and Engine.calls collects the native reports
 * in order.
 */
package com.talrevex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;

import com.talrevex.engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

public class AudioRecorderProxyTest extends AppTestBase
{
    /** A microphone that another app holds: the recorder cannot start. */
    @Implements(MediaRecorder.class)
    public static class BusyMicrophone extends ShadowMediaRecorder
    {
        @Implementation
        @Override
        protected void start()
        {
            throw new IllegalStateException("microphone busy");
        }
    }

    private AudioRecorderProxy recorder;
    private String voice;

    @Before
    public void prepare()
    {
        recorder = Engine.recorder;
        // The path the proxy is expected to record to: voice.m4a in the activity's cache
        // directory.
        voice = new File(activity.getCacheDir(), "voice.m4a").getPath();
        // MediaInfo(3000, 0) means 3000 ms long and prepared with no delay, so a single runFor(0)
        // completes preparation.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice), new ShadowMediaPlayer.MediaInfo(3000, 0));
        Engine.calls.clear();
    }

    @Test
    public void recordsIntoTheCacheFile()
    {
        shadowOf(activity).grantPermissions(Manifest.permission.RECORD_AUDIO);
        recorder.startRecord();
        assertTrue(recorder.isRecording());
        assertEquals(voice, recorder.getFileName());
        assertTrue(new File(voice).exists());
        recorder.stopRecord();
        assertFalse(recorder.isRecording());
    }

    @Test
    @Config(shadows = BusyMicrophone.class)
    public void aBusyMicrophoneLeavesNothingRecording()
    {
        shadowOf(activity).grantPermissions(Manifest.permission.RECORD_AUDIO);
        recorder.startRecord();
        assertFalse(recorder.isRecording());
        // After a failed start the proxy is expected to drop its MediaRecorder; this is checked
        // through the private field.
        assertNull(ReflectionHelpers.getField(recorder, "mediaRecorder"));
    }

    @Test
    public void recordWithoutPermissionAsksForItAndADenialTellsTheUser()
    {
        shadowOf(activity).denyPermissions(Manifest.permission.RECORD_AUDIO);
        recorder.startRecord();
        assertFalse(recorder.isRecording());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request code 4 is the one MainActivity.onRequestPermissionsResult passes back below.
        assertEquals(4, request.requestCode);
        assertEquals(Collections.singletonList(Manifest.permission.RECORD_AUDIO), Arrays.asList(request.requestedPermissions));

        // The rationale flag is switched on, so shouldShowRequestPermission shows the toast after
        // the denial.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        activity.onRequestPermissionsResult(4, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals("This feature needs the permission android.permission.RECORD_AUDIO.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playsTheRecording()
    {
        recorder.play(1f);
        // Playing before anything was recorded must not report anything to the engine.
        assertEquals(Collections.emptyList(), Engine.calls);

        shadowOf(activity).grantPermissions(Manifest.permission.RECORD_AUDIO);
        recorder.startRecord();
        recorder.stopRecord();
        recorder.play(1f);
        MediaPlayer first = ReflectionHelpers.getField(recorder, "mediaPlayer");
        // A second play replaces the player, and the first one is expected to reach END once the
        // looper runs.
        recorder.play(1f);
        runFor(0);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        // pause is expected to act as a toggle: playing after the first call, stopped after the
        // second, and playing again after the third, before the seek.
        recorder.pause();
        assertTrue(recorder.isPlaying());
        recorder.pause();
        assertFalse(recorder.isPlaying());
        recorder.pause();
        recorder.setPosition(2000);
        runFor(100);
        assertTrue(recorder.isPlaying());
        // Starting at 2000, 1100 ms of looper time passes the 3000 ms end, so playback has
        // stopped.
        runFor(1000);
        assertFalse(recorder.isPlaying());
        assertEquals(Arrays.asList("JNIonMediaPrepared 3000", "JNIonMediaSeekto 2000", "JNIonMediaPrepared 3000"), Engine.calls);
        recorder.close();
        // After close, -1 means there is no player to ask.
        assertEquals(-1, recorder.getPosition());
    }

    @Test
    public void playUrlOpensHlsInAViewerAndPlaysOthers()
    {
        // An empty URL is expected to start nothing. The HLS viewer is the only started activity,
        // and none follows it.
        recorder.playUrl("", 1f);
        recorder.playUrl("http://media.test/live.m3u8", 1f);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(Uri.parse("http://media.test/live.m3u8"), viewer.getData());
        assertEquals("audio/*", viewer.getType());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Other URLs are played from a Uri, so their info is registered under the context-and-Uri
        // form of DataSource.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse("http://media.test/song.mp3")), new ShadowMediaPlayer.MediaInfo(5000, 0));
        recorder.playUrl("http://media.test/song.mp3", 1f);
        runFor(0);
        recorder.pause();
        recorder.setPosition(1000);
        runFor(0);
        assertEquals(Arrays.asList("JNIonMediaPrepared 5000", "JNIonMediaSeekto 1000"), Engine.calls);
        MediaPlayer song = ReflectionHelpers.getField(recorder, "mediaPlayer");
        // Playing the same URL again is expected to release the previous player at once, without a
        // looper run.
        recorder.playUrl("http://media.test/song.mp3", 1f);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(song).getState());
    }
}
