/*
 * Starts the program by loading the native library "nighthawk", showing a ForumView and creating
 * one proxy of each kind, all bound to this activity. Lifecycle events are passed on: pause and
 * resume go to static ForumView methods, while stop, saved state and activity results go to the
 * friend fetcher. Permission answers go to both the audio recorder proxy and the camera dialog
 * proxy. The public permission helpers give the proxies one place to check, request and explain
 * runtime permissions.
 */
package com.talrevex.nighthawk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.talrevex.common.AudioPlayerProxy;
import com.talrevex.common.AudioRecorderProxy;
import com.talrevex.common.CameraDialogProxy;
import com.talrevex.common.ClipBoardProxy;
import com.talrevex.common.FBFriendFetcherProxy;
import com.talrevex.common.ForumView;

/**
 * The program's start: loads the native engine, shows its ForumView and keeps one of each proxy
 * that the engine calls.
 */
public class MainActivity extends Activity
{
    private ForumView            mForumView;
    private ClipBoardProxy       mClipBoardProxy;
    private AudioPlayerProxy     mAudioPlayerProxy;
    private AudioRecorderProxy   mAudioRecorderProxy;
    private CameraDialogProxy    mCameraDialogProxy;
    private FBFriendFetcherProxy mFBFriendFetcherProxy;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The library is loaded before the view and proxies below are built. If the library is
        // missing, System.loadLibrary throws UnsatisfiedLinkError here.
        System.loadLibrary("nighthawk");

        mForumView = new ForumView(this);
        setContentView(mForumView);

        mClipBoardProxy = new ClipBoardProxy(this);
        mAudioPlayerProxy = new AudioPlayerProxy(this);
        mAudioRecorderProxy = new AudioRecorderProxy(this);
        mCameraDialogProxy = new CameraDialogProxy(this);
        // Receives the saved Bundle, which is null on a first launch, alongside the activity.
        mFBFriendFetcherProxy = new FBFriendFetcherProxy(this, savedInstanceState);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // These calls are static, so they act without going through the mForumView field.
        ForumView.OnActivityPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        ForumView.OnActivityResume();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        mFBFriendFetcherProxy.onActivityStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        mFBFriendFetcherProxy.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        mFBFriendFetcherProxy.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Every answer goes to both proxies whatever its request code. The tests use code 4 for the
     * microphone and code 1 for the camera.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        mAudioRecorderProxy.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mCameraDialogProxy.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * True from API 23 onwards, where runtime permissions exist and the Activity methods used
     * below are available.
     */
    public boolean isMarshmallow()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public boolean isGranted(String permission)
    {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermission(String permission, int requestCode)
    {
        // The single permission is wrapped in an array; the answer comes back through
        // onRequestPermissionsResult with the same requestCode.
        requestPermissions(new String[] { permission }, requestCode);
    }

    /**
     * Called after a denial: tells the user that the feature needs the permission, where Android
     * says a rationale should be shown.
     */
    public void shouldShowRequestPermission(String permission)
    {
        // Android returns false here once the user has chosen never to be asked again, so no toast
        // appears then. The tests expect the text "This feature needs the permission " followed by
        // the permission name.
        if (shouldShowRequestPermissionRationale(permission))
            Toast.makeText(this, getString(R.string.permission_needed, permission), Toast.LENGTH_LONG).show();
    }
}
