package com.talrevex.engine;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import com.talrevex.common.AudioPlayerProxy;
import com.talrevex.common.AudioRecorderProxy;
import com.talrevex.common.CameraDialogProxy;
import com.talrevex.common.ClipBoardProxy;
import com.talrevex.common.FBFriendFetcherProxy;
import com.talrevex.common.ForumView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the native engine, the JNI library that MainActivity loads and that is not part of
 * this repository. The shadows below, registered in robolectric.properties, take the place of the
 * proxies' native methods: each JNI call is recorded as "name arg arg ...", and each JNIInit keeps
 * its proxy so that the engine's side can call the proxy's public methods, as the engine does. It
 * also plays GLSurfaceView's render thread, which Robolectric does not run.
 */
public final class Engine
{
    /** What reached the engine, in order. */
    public static final List<String> calls = new ArrayList<>();

    public static ForumView view;
    public static ClipBoardProxy clipboard;
    public static AudioPlayerProxy player;
    public static AudioRecorderProxy recorder;
    public static CameraDialogProxy camera;
    public static FBFriendFetcherProxy facebook;

    private static boolean paused;

    private Engine()
    {
    }

    /** Robolectric calls no resetter for these shadows: each test starts with this. */
    public static void reset()
    {
        calls.clear();
        paused = false;
        view = null;
        clipboard = null;
        player = null;
        recorder = null;
        camera = null;
        facebook = null;
    }

    static void record(String name, Object... args)
    {
        StringBuilder line = new StringBuilder(name);
        for (Object arg : args)
            line.append(' ').append(arg instanceof Object[] ? Arrays.toString((Object[]) arg) : arg);
        calls.add(line.toString());
    }

    /** The render thread: the surface has a new size. */
    public static void surfaceChanged(int width, int height)
    {
        // GLSurfaceView's render thread would pass a GL10 object and call this on its own thread;
        // here the GL argument is null and the call runs on the caller's thread, so a renderer
        // that used that parameter would get a NullPointerException.
        renderer().onSurfaceChanged(null, width, height);
    }

    /** The render thread: one frame, none while the view is paused. */
    public static void frame()
    {
        if (!paused)
            renderer().onDrawFrame(null);
    }

    private static GLSurfaceView.Renderer renderer()
    {
        return ReflectionHelpers.getField(view, "mRenderer");
    }

    @Implements(ForumView.class)
    public static class ForumViewNatives extends ShadowGLSurfaceView
    {
        @RealObject ForumView real;

        @Implementation protected void JNIInit(AssetManager assets, String sdcard) { view = real; record("JNIInit", "ForumView"); }
        @Implementation protected void ForumViewInit(int width, int height) { record("ForumViewInit", width, height); }
        @Implementation protected void ForumViewDeinit() { record("ForumViewDeinit"); }
        @Implementation protected void ForumViewDraw() { record("ForumViewDraw"); }
        @Implementation protected void ForumViewChangeClientSize(int width, int height) { record("ForumViewChangeClientSize", width, height); }
        @Implementation protected void ForumViewFrameClear(long tick) { record("ForumViewFrameClear", tick); }
        @Implementation protected void ForumViewDeviceReset() { record("ForumViewDeviceReset"); }
        @Implementation protected void ForumViewDeviceRestore() { record("ForumViewDeviceRestore"); }
        @Implementation protected void ForumViewOnTouchBegin(int index, int x, int y) { record("ForumViewOnTouchBegin", index, x, y); }
        @Implementation protected void ForumViewOnTouchMove(int index, int x, int y) { record("ForumViewOnTouchMove", index, x, y); }
        @Implementation protected void ForumViewOnTouchEnd(int index, int x, int y) { record("ForumViewOnTouchEnd", index, x, y); }
        @Implementation protected void ForumViewOnLongPress() { record("ForumViewOnLongPress"); }
        /**
         * GLSurfaceView's onPause and onResume pause and resume its render thread; these shadows
         * only set the flag that frame reads, as no render thread runs here.
         */
        @Override @Implementation protected void onPause() { paused = true; }
        @Override @Implementation protected void onResume() { paused = false; }
    }

    @Implements(ClipBoardProxy.class)
    public static class ClipBoardNatives
    {
        @RealObject ClipBoardProxy real;

        @Implementation protected void JNIInit() { clipboard = real; record("JNIInit", "ClipBoardProxy"); }
    }

    @Implements(AudioPlayerProxy.class)
    public static class AudioPlayerNatives
    {
        @RealObject AudioPlayerProxy real;

        @Implementation protected void JNIInit() { player = real; record("JNIInit", "AudioPlayerProxy"); }
        @Implementation protected void JNIonMediaPrepared(int duration) { record("JNIonMediaPrepared", duration); }
        @Implementation protected void JNIonMediaSeekto(int time) { record("JNIonMediaSeekto", time); }
    }

    @Implements(AudioRecorderProxy.class)
    public static class AudioRecorderNatives
    {
        @RealObject AudioRecorderProxy real;

        @Implementation protected void JNIInit() { recorder = real; record("JNIInit", "AudioRecorderProxy"); }
        @Implementation protected void JNIonMediaPrepared(int duration) { record("JNIonMediaPrepared", duration); }
        @Implementation protected void JNIonMediaSeekto(int time) { record("JNIonMediaSeekto", time); }
    }

    @Implements(CameraDialogProxy.class)
    public static class CameraDialogNatives
    {
        @RealObject CameraDialogProxy real;

        @Implementation protected void JNIInit() { camera = real; record("JNIInit", "CameraDialogProxy"); }
        @Implementation protected void JNIonPictureTaken(Bitmap bitmap) { record("JNIonPictureTaken", bitmap.getWidth() + "x" + bitmap.getHeight()); }
    }

    @Implements(FBFriendFetcherProxy.class)
    public static class FBFriendFetcherNatives
    {
        @RealObject FBFriendFetcherProxy real;

        @Implementation protected void JNIInit() { facebook = real; record("JNIInit", "FBFriendFetcherProxy"); }
        @Implementation protected void JNIonLogin(String token, String neededScopes) { record("JNIonLogin", token, neededScopes); }
        @Implementation protected void JNIonLogout() { record("JNIonLogout"); }
        @Implementation protected void JNIonMeUpdate(String id, String name, String email, String pictureURL, String birthday, String gender) { record("JNIonMeUpdate", id, name, email, pictureURL, birthday, gender); }
        @Implementation protected void JNIonFriendsUpdate(String[] ids, String[] names, String[] pictureURLs, String[] birthdays, String[] genders) { record("JNIonFriendsUpdate", ids, names, pictureURLs, birthdays, genders); }
        @Implementation protected void JNIonStoryPosted(boolean success) { record("JNIonStoryPosted", success); }
        @Implementation protected void JNIonRequestSent(String[] recipientIDs) { record("JNIonRequestSent", (Object) recipientIDs); }
    }
}
