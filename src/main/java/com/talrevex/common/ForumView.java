/*
 * Hosts a native renderer in a GL surface view. The constructor hands the asset manager and files
 * directory to native code, registers the view as the static singleton, and installs a
 * continuously drawing renderer. The renderer initialises native code at the first surface size,
 * and on later size changes it resets, restores and resizes. It draws each frame under the class
 * lock only while the singleton is set. backToMainThread clears the singleton and deinitialises
 * under that same lock. Touches map Android pointer ids to ten slots, and native touch calls
 * receive the slot index.
 */
package com.talrevex.common;

import android.content.Context;
import android.content.res.AssetManager;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ForumView extends GLSurfaceView
{
    private static final String TAG = "ForumView";

    static ForumView mGLView;

    ForumViewRenderer mRenderer;

    /**
     * Each slot holds pointer id + 1, and 0 marks a free slot.
     */
    int[]             mTouches = new int[10];

    public ForumView(final Context context)
    {
        super(context);
        JNIInit(context.getResources().getAssets(), context.getFilesDir().getAbsolutePath());

        mGLView = this;

        // RGBA with 8 bits per channel and a 16-bit depth buffer
        this.setEGLConfigChooser(8, 8, 8, 8, 16, 0);

        // Set the Renderer for drawing on the GLSurfaceView
        mRenderer = new ForumViewRenderer();
        setRenderer(mRenderer);

        this.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

        for (int i=0; i<mTouches.length; ++i)
            mTouches[i] = 0;
    }

    public void backToMainThread()
    {
        Log.e(TAG, "backToMainThread begin");
        // destroy the instance
        synchronized (ForumView.class)
        {
            if (mGLView != null)
            {
                // Cleared before deinit under the lock that onDrawFrame draws under, so no frame is
                // drawn during or after deinit.
                mGLView = null;
                ForumViewDeinit();
            }
        }
    }

    /**
     * Calls native frame clear with tick 0.
     */
    public void Rotate(final int degree)
    {
        ForumViewFrameClear(0);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
	Log.e(TAG, "onTouchEvent");
        int count = event.getPointerCount();
        int actionIndex = event.getActionIndex();
        // Shifted by one so that pointer id 0 is stored as 1 and never looks like a free slot.
        int touch = event.getPointerId(actionIndex) + 1;

        int index;
        switch(event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            {
                // Takes the first free slot. An eleventh finger gets -1 and is ignored, and its
                // later move and up events find no slot and are dropped too.
                index = findTouchIndex(0);
                if (index != -1)
                {
                    mTouches[index] = touch;
                    ForumViewOnTouchBegin(index, (int) event.getX(actionIndex), (int) event.getY(actionIndex));
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            {
                index = findTouchIndex(touch);
                if (index != -1)
                {
                    mTouches[index] = 0;
                    ForumViewOnTouchEnd(index, (int)event.getX(actionIndex), (int)event.getY(actionIndex));
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            {
                // A cancelled gesture ends every finger that still holds a slot.
                for (int i=0; i<count; ++i)
                {
                    index = findTouchIndex(event.getPointerId(i) + 1);
                    if (index != -1)
                    {
                        mTouches[index] = 0;
                        ForumViewOnTouchEnd(index, (int)event.getX(i), (int)event.getY(i));
                    }
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:
            {
                // Each pointer that holds a slot gets a move report, whether or not it moved.
                for (int i=0; i<count; ++i)
                {
                    touch = event.getPointerId(i) + 1;
                    index = findTouchIndex(touch);
                    if (index != -1)
                        ForumViewOnTouchMove(index, (int)event.getX(i), (int)event.getY(i));
                }
                break;
            }
        }

        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }

    private int findTouchIndex(final int touch)
    {
        for (int i = 0; i < mTouches.length; ++i)
        {
            if (touch == mTouches[i])
                return i;
        }

        return -1;
    }

    native void JNIInit(final AssetManager assets, final String sdcard);

    native void ForumViewInit(int width, int height);

    native void ForumViewDeinit();

    native void ForumViewDraw();
    
    native void ForumViewChangeClientSize(int width, int height);

    native void ForumViewFrameClear(long tick);

    native void ForumViewDeviceReset();

    native void ForumViewDeviceRestore();

    native void ForumViewOnTouchBegin(final int index, final int x, final int y);
    native void ForumViewOnTouchMove(final int index, final int x, final int y);
    native void ForumViewOnTouchEnd(final int index, final int x, final int y);
    native void ForumViewOnLongPress();

    /**
     * After backToMainThread the singleton is null, and these static calls do nothing.
     */
    public static void OnActivityPause()
    {
        if (mGLView != null)
            mGLView.onPause();
    }

    public static void OnActivityResume()
    {
        if (mGLView != null)
            mGLView.onResume();
    }

    public static ForumView GetSingleton()
    {
        return mGLView;
    }

    public class ForumViewRenderer implements GLSurfaceView.Renderer
    {
        /**
         * Only this renderer reads or writes it, and it tells the first surface size apart from
         * later changes.
         */
        boolean mInited = false;

        public void onSurfaceCreated(GL10 gl, EGLConfig config)
        {
            Log.e(TAG, "surfaceCreated");

            // Clear to fully transparent black.
            gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        }

        public void onDrawFrame(GL10 gl)
        {
            synchronized (ForumView.class)
            {
                if (mGLView == null)
                    return;
                ForumViewDraw();
            }
        }

        public void onSurfaceChanged(GL10 gl, int width, int height)
        {
            // The first size calls native init. Later changes, e.g. 1080x1920 rotated to
            // 1920x1080, reset and restore the device and then pass the new size.
            if (!mInited)
            {
                Log.e(TAG, "surfaceChanged first w*h " + width + "_" + height);
                ForumViewInit(width, height);

                mInited = true;
            }
            else
            {
                Log.e(TAG, "surfaceChanged w*h " + width + "_" + height);
                ForumViewDeviceReset();
                ForumViewDeviceRestore();
                ForumViewChangeClientSize(width, height);
            }
        }
    }
}
