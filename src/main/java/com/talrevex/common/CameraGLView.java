/*
 * Draws the live preview of the camera with the given facing through OpenGL ES 2.0. Init opens the
 * camera and installs this view as its own renderer, drawing only on request. When the GL surface
 * is created, onSurfaceCreated builds the shader program and an external texture wrapped in a
 * SurfaceTexture, then starts the camera previewing into it. Each new camera frame calls
 * onFrameAvailable, which asks for a render, and onDrawFrame latches that frame and draws it over
 * the whole view. takePicture and releaseCamera act on the same camera handle.
 */
package com.talrevex.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Shows the preview of the camera with the given facing through GL: the camera previews into a
 * SurfaceTexture, which the renderer draws over the whole view at each new frame.
 */
public class CameraGLView extends GLSurfaceView implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener
{
    /**
     * Passes each corner's clip-space position through unchanged and multiplies its texture
     * coordinate by uTexMatrix, the SurfaceTexture's per-frame transform, so the sampled area and
     * its orientation follow the camera stream.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n"
            + "attribute vec4 aTexCoord;\n"
            + "uniform mat4 uTexMatrix;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "    gl_Position = aPosition;\n"
            + "    vTexCoord = (uTexMatrix * aTexCoord).xy;\n"
            + "}\n";
    /**
     * A texture fed by a SurfaceTexture can only be read through samplerExternalOES, which needs
     * the GL_OES_EGL_image_external extension; a plain sampler2D cannot sample it.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(sTexture, vTexCoord);\n"
            + "}\n";
    /** x, y and then s, t of each corner of a strip over the whole view. */
    private static final float[] QUAD = { -1, -1, 0, 0,  1, -1, 1, 0,  -1, 1, 0, 1,  1, 1, 1, 1 };

    /**
     * Compared with Camera.CameraInfo.facing when CameraView.openCamera searches for a camera.
     */
    private final int mCameraFacing;
    /**
     * Refilled from the SurfaceTexture on every draw and uploaded as uTexMatrix; one array is
     * reused for all frames.
     */
    private final float[] mTexMatrix = new float[16];
    /**
     * GL reads vertex arrays from native memory, so the buffer is direct and in native order. Each
     * corner is four 4-byte floats, which gives the 16-byte stride used in onDrawFrame. put leaves
     * the position at the end of the data, so onDrawFrame sets the position before each pointer
     * call.
     */
    private final FloatBuffer mQuad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(QUAD);
    /**
     * Null when no camera has this facing, or after releaseCamera; every use checks for null
     * first.
     */
    private Camera mCamera;
    /**
     * Created on the GL thread in onSurfaceCreated, and onDrawFrame expects it to exist by then.
     */
    private SurfaceTexture mSurfaceTexture;
    private CameraDialogProxy.CallBack mCallback;
    private int mProgram;

    public CameraGLView(Context context, int cameraFacing)
    {
        super(context);
        mCameraFacing = cameraFacing;
    }

    /**
     * Opens the camera before rendering starts, so onSurfaceCreated can attach it to the texture.
     * With RENDERMODE_WHEN_DIRTY, a frame is drawn only after onFrameAvailable calls
     * requestRender, not continuously.
     */
    public void Init()
    {
        mCamera = CameraView.openCamera(mCameraFacing);
        // The ES 2.0 context version has to be chosen before setRenderer is called.
        setEGLContextClientVersion(2);
        setRenderer(this);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public void setPictureTakenCallback(CameraDialogProxy.CallBack callback)
    {
        mCallback = callback;
    }

    /** The shot reaches the callback as a Bitmap, and the preview goes on. */
    public void takePicture()
    {
        if (mCamera == null)
            return;
        // Only the JPEG callback is passed; the shutter and raw callbacks are null.
        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // The camera stops its preview after a shot, so the preview is restarted first to
                // keep the view live.
                camera.startPreview();
                // decodeByteArray returns null for data it cannot decode, and then nothing reaches
                // the callback.
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bitmap != null && mCallback != null)
                    mCallback.onTakePictureCallback(bitmap);
            }
        });
    }

    public void releaseCamera()
    {
        if (mCamera == null)
            return;
        // The preview is stopped before release. Setting the field to null makes later calls
        // return early instead of using a released camera.
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        // Both shaders have to be attached to mProgram before the link, which is why the program
        // is created first.
        mProgram = GLES20.glCreateProgram();
        attachShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        attachShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        GLES20.glLinkProgram(mProgram);

        // A single texture name is bound as GL_TEXTURE_EXTERNAL_OES, the target a SurfaceTexture
        // writes to, with linear filtering for both shrinking and enlarging.
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        // The listener is set before the preview starts, so the very first camera frame already
        // asks for a render.
        mSurfaceTexture = new SurfaceTexture(textures[0]);
        mSurfaceTexture.setOnFrameAvailableListener(this);
        // Without a camera the texture exists but nothing fills it, so no frame ever arrives to
        // render.
        if (mCamera == null)
            return;
        try
        {
            mCamera.setPreviewTexture(mSurfaceTexture);
            mCamera.startPreview();
        }
        catch (IOException e)
        {
            // If setPreviewTexture throws, the trace is printed and the preview stays off.
            e.printStackTrace();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        // The viewport covers the whole surface, so the -1..1 quad maps onto the full view.
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl)
    {
        // updateTexImage latches the newest camera frame into the texture; it has to run on the GL
        // thread that owns the context. getTransformMatrix then gives the matrix for that frame.
        mSurfaceTexture.updateTexImage();
        mSurfaceTexture.getTransformMatrix(mTexMatrix);

        GLES20.glUseProgram(mProgram);
        int position = GLES20.glGetAttribLocation(mProgram, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
        // Offsets 0 and 2 select the x,y half and the s,t half of each 4-float corner. For
        // example, corner 1 starts at float 4, so its texture coordinate is floats 6 and 7, which
        // is (1, 0).
        mQuad.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, mQuad);
        GLES20.glEnableVertexAttribArray(position);
        mQuad.position(2);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, mQuad);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(mProgram, "uTexMatrix"), 1, false, mTexMatrix, 0);
        // Four vertices drawn as a strip make two triangles that span -1..1 in both x and y.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture)
    {
        // This callback can arrive on any thread. requestRender only schedules onDrawFrame on the
        // GL thread, where the texture may be updated.
        requestRender();
    }

    /**
     * Compiles the source as the given shader type and attaches it to mProgram, so
     * onSurfaceCreated must create the program before calling this.
     */
    private void attachShader(int type, String source)
    {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        GLES20.glAttachShader(mProgram, shader);
    }
}
