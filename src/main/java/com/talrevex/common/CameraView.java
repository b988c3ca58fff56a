package com.talrevex.common;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the preview of the camera with the given facing. The camera is opened by Init(), previews
 * into this view's surface while it exists and is released when the surface goes.
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback
{
    private static final String TAG = "CameraView";

    private final int mCameraFacing;
    private Camera mCamera;
    private Camera.PictureCallback mJpegCallback;

    public CameraView(Context context, int cameraFacing)
    {
        super(context);
        mCameraFacing = cameraFacing;
    }

    public void Init()
    {
        mCamera = openCamera(mCameraFacing);
        getHolder().addCallback(this);
    }

    /** Opens the first camera with this facing, or null when there is none. */
    static Camera openCamera(int cameraFacing)
    {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); ++id)
        {
            Camera.getCameraInfo(id, info);
            if (info.facing == cameraFacing)
                return Camera.open(id);
        }
        Log.e(TAG, "no camera with facing " + cameraFacing);
        return null;
    }

    public void autoFocus()
    {
        if (mCamera != null)
            mCamera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    Log.i(TAG, "autoFocus " + success);
                }
            });
    }

    public void takePicture()
    {
        if (mCamera != null)
            mCamera.takePicture(null, null, mJpegCallback);
    }

    public void setJpegPictureCallback(Camera.PictureCallback callback)
    {
        mJpegCallback = callback;
    }

    /** Each frame reaches the callback in a buffer that the callback hands back to the camera. */
    public void setPreviewCallback(Camera.PreviewCallback callback)
    {
        if (mCamera == null)
            return;
        Camera.Parameters parameters = mCamera.getParameters();
        Camera.Size size = parameters.getPreviewSize();
        mCamera.addCallbackBuffer(new byte[size.width * size.height * ImageFormat.getBitsPerPixel(parameters.getPreviewFormat()) / 8]);
        mCamera.setPreviewCallbackWithBuffer(callback);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        if (mCamera == null)
            return;
        try
        {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        if (mCamera == null)
            return;
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
    }
}
