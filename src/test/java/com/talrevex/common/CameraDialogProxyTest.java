/*
 * Tests CameraDialogProxy's three dialogs. show uses a back-camera CameraView, record uses a
 * front-camera CameraGLView, and record2 uses a front-camera CameraView together with the
 * microphone. Every test runs with the JpegCamera shadow and two registered cameras, back at index
 * 0 and front at index 1, so openCamera's search by facing opens 0 or 1. The tests also check the
 * dialogs' permission handling and their placement. Views are found by child index under the
 * dialog's content, and the camera behind a view is read through its mCamera field.
 */
package com.talrevex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioRecord;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.talrevex.engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import javax.imageio.ImageIO;

@Config(shadows = CameraDialogProxyTest.JpegCamera.class)
public class CameraDialogProxyTest extends AppTestBase
{
    /** A camera whose shot is a 40x30 JPEG, as a device's camera gives one. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera
    {
        /**
         * The real Camera behind this shadow, handed to the callback as the camera that took the
         * shot.
         */
        @RealObject Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg)
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try
            {
                // An empty 40x30 RGB image encoded as JPEG by ImageIO; the tests read only its
                // size.
                ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", out);
            }
            catch (IOException e)
            {
                throw new AssertionError(e);
            }
            // The JPEG callback runs synchronously, so a click's shot reaches the engine before
            // performClick returns.
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }

    private CameraDialogProxy proxy;

    @Before
    public void prepare()
    {
        proxy = Engine.camera;
        shadowOf(activity).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // The back camera is mounted at 90 degrees, so show is expected to rotate its shot and
        // turn 40x30 into 30x40.
        back.orientation = 90;
        Camera.CameraInfo front = new Camera.CameraInfo();
        // The front camera keeps orientation 0, so shots from record stay 40x30.
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        Engine.calls.clear();
    }

    private static ViewGroup content(Dialog dialog)
    {
        // The content frame holds one layout whose children are, in order, the preview, the shoot
        // button and the close button.
        return (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static ShadowCamera camera(Object view)
    {
        return shadowOf((Camera) ReflectionHelpers.getField(view, "mCamera"));
    }

    @Test
    public void showTakesAnUprightPictureWithTheBackCamera()
    {
        proxy.show();
        runFor(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup content = content(dialog);
        CameraView preview = (CameraView) content.getChildAt(0);
        ImageButton shoot = (ImageButton) content.getChildAt(1);
        // 0 is the back camera's index in the registered list.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // The button's expected position on Robolectric's default screen; these values follow from
        // the dialog's layout and move if the layout changes.
        assertEquals(136f, shoot.getX(), 0f);
        assertEquals(398f, shoot.getY(), 0f);

        preview.performClick();
        assertTrue(camera(preview).hasRequestedAutoFocus());
        // A second show while the dialog is open is expected to reuse the same dialog rather than
        // create another.
        proxy.show();
        runFor(0);
        assertSame(dialog, ShadowDialog.getLatestDialog());

        shoot.performClick();
        runFor(0);
        // 30x40 is the 40x30 JPEG after the back camera's 90-degree rotation, and the dialog
        // closes after the shot.
        assertEquals(Collections.singletonList("JNIonPictureTaken 30x40"), Engine.calls);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void closeButtonAndBackHide()
    {
        proxy.show();
        runFor(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        content(dialog).getChildAt(2).performClick();
        runFor(0);
        assertFalse(dialog.isShowing());

        proxy.show();
        runFor(0);
        ShadowDialog.getLatestDialog().onBackPressed();
        runFor(0);
        proxy.show();
        runFor(0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void recordKeepsShootingUntilBack()
    {
        proxy.record();
        runFor(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        CameraGLView preview = (CameraGLView) content(dialog).getChildAt(0);
        ShadowCamera camera = camera(preview);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // Two clicks give two unrotated 40x30 shots while the dialog stays open, because
        // CameraGLView.takePicture restarts the preview after each one.
        content(dialog).getChildAt(1).performClick();
        content(dialog).getChildAt(1).performClick();
        assertEquals(Arrays.asList("JNIonPictureTaken 40x30", "JNIonPictureTaken 40x30"), Engine.calls);
        assertTrue(dialog.isShowing());

        dialog.onBackPressed();
        runFor(0);
        assertFalse(dialog.isShowing());
        assertTrue(camera.isReleased());
    }

    @Test
    public void record2ReturnsFramesAndReadsTheMicrophoneOffTheMainThreadUntilBack() throws InterruptedException
    {
        // Records every thread that reads audio. Each read fails if it runs on the main looper's
        // thread, then sleeps about 1 ms and reports a full buffer.
        final BlockingQueue<Thread> readers = new LinkedBlockingQueue<>();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean block) {
                assertFalse("microphone read on the main thread", Looper.getMainLooper().isCurrentThread());
                readers.offer(Thread.currentThread());
                LockSupport.parkNanos(1000000);
                return size;
            }
        });
        proxy.record2();
        runFor(0);
        // Waits up to 5 s for the first read, which shows that a background reader has started.
        Thread reader = readers.poll(5, TimeUnit.SECONDS);
        Dialog dialog = ShadowDialog.getLatestDialog();
        CameraView preview = (CameraView) content(dialog).getChildAt(0);
        ShadowCamera camera = camera(preview);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The buffer CameraView.setPreviewCallback added, sized width times height times the
        // format's bits per pixel over 8. Delivering the frame is expected to hand the same array
        // back, so it appears a second time.
        byte[] frame = camera.getAddedCallbackBuffers().get(0);
        camera.invokePreviewCallback(frame);
        assertEquals(2, camera.getAddedCallbackBuffers().size());
        assertSame(frame, camera.getAddedCallbackBuffers().get(1));

        AudioRecord microphone = ReflectionHelpers.getField(proxy, "mAudioRecord");
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, microphone.getRecordingState());
        dialog.onBackPressed();
        runFor(0);
        reader.join(5000);
        assertFalse(reader.isAlive());
        // After back, the reader thread is expected to end and the microphone to be released,
        // which leaves it uninitialized.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, microphone.getState());
    }

    @Test
    public void setBoundsPlacesTheDialogFromItsTopLeft()
    {
        proxy.show();
        runFor(0);
        // The window is expected to get x 10, y 20, width 300 and height 200 with LEFT|TOP
        // gravity, so x and y are measured from the top-left corner.
        proxy.setBounds(10, 20, 300, 200);
        WindowManager.LayoutParams bounds = ShadowDialog.getLatestDialog().getWindow().getAttributes();
        assertEquals(Arrays.asList(10, 20, 300, 200, Gravity.LEFT | Gravity.TOP), Arrays.asList(bounds.x, bounds.y, bounds.width, bounds.height, bounds.gravity));
    }

    @Test
    public void withoutCameraPermissionNothingOpensAndADenialTellsTheUser()
    {
        // With CAMERA denied, none of the three calls opens a dialog, and the last permission
        // request uses code 1.
        shadowOf(activity).denyPermissions(Manifest.permission.CAMERA);
        proxy.show();
        proxy.record();
        proxy.record2();
        runFor(0);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.CAMERA }, new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals("This feature needs the permission android.permission.CAMERA.", ShadowToast.getTextOfLatestToast());
    }
}
