/*
 * Opens full-screen camera dialogs over the activity and passes captured bitmaps to native code.
 * show(), record() and record2() each return early if a dialog is already open or if camera
 * permission is still missing, and then post the work of building the dialog to a Handler on the
 * main looper. hide() posts the matching teardown. mDialog is the shared guard: it is set only
 * inside the posted runnables and cleared only by hide(). The constructor calls JNIInit before any
 * picture can reach JNIonPictureTaken.
 */
package com.talrevex.common;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.InputStream;

import com.talrevex.nighthawk.MainActivity;

public class CameraDialogProxy {
	private static final int DEFAULT_THEME = android.R.style.Theme_Translucent_NoTitleBar;
	private static final String TAG = "CameraDialogProxy";
    /**
     * Passed to requestPermission by all three entry points and matched again in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CAMERA_CODE = 1;

	private final MainActivity mActivity;
	/**
	 * Built once in the constructor, so every posted Runnable here runs on the main thread.
	 */
	private Handler mHandler;
	/**
	 * Stays non-null from the moment a posted builder creates the dialog until hide() runs on the
	 * main thread.
	 */
	private Dialog mDialog;
	/**
	 * Set by show() and record2(); record() uses mCameraGLView instead.
	 */
	private CameraView mCameraView = null;
	private CameraGLView mCameraGLView = null;
    /**
     * Only record2() creates it, and only hide() stops and releases it.
     */
    private AudioRecord mAudioRecord = null;
	// Back-key cancel of the show() and record2() dialogs goes through hide(), as in record(), so
	// the microphone is stopped and mDialog is cleared.
	private final DialogInterface.OnCancelListener mHideOnCancel = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			hide();
		}
	};

    public CameraDialogProxy(MainActivity activity) {
		mActivity = activity;

		// All UI work is posted through a Handler on the main looper.
		mHandler = new Handler(mActivity.getMainLooper());
		JNIInit();
	}

    /**
     * Only the first result is checked, and an empty grantResults array is ignored. On a denial,
     * the first permission name goes to the activity. Nothing here opens the dialog again after a
     * grant, so the caller must call show() again.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CAMERA_CODE) {
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                mActivity.shouldShowRequestPermission(permissions[0]);
            }
        }
    }

	/**
	 * The checks before the post run on the caller's thread, and the camera permission is checked
	 * only when the activity reports isMarshmallow().
	 */
	public void show() {
		if (mDialog != null)
			return;
        if (mActivity.isMarshmallow()) {
            if (!mActivity.isGranted(Manifest.permission.CAMERA)) {
                mActivity.requestPermission(Manifest.permission.CAMERA, PERMISSION_REQUEST_CAMERA_CODE);
                return;
            }
        }
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Checked a second time because mDialog is assigned only inside this posted
				// runnable, so two calls made before it runs both pass the first check.
				if (mDialog != null)
					return;
				mCameraView = new CameraView(mActivity, Camera.CameraInfo.CAMERA_FACING_BACK);
				mCameraView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mCameraView.autoFocus();
					}
				});
				FrameLayout frameLayout = new FrameLayout(mActivity);
				frameLayout.addView(mCameraView);
				frameLayout.setBackgroundColor(Color.BLACK);
				
				DisplayMetrics displayMetrics = new DisplayMetrics();
				mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

				int screenHeight = displayMetrics.heightPixels;
				int screenWidth = displayMetrics.widthPixels;
				// Scales against a 640x960 reference layout, using the smaller ratio so buttons
				// fit both ways. For example, on a 1080x1920 screen rateW is 1.6875 and rateH is
				// 2.0, so rate is 1.6875.
				float rateW = (float)screenWidth/640;
				float rateH = (float)screenHeight/960;
				float rate = rateW < rateH ? rateW : rateH;
				// If the asset is missing, getBitmapFromAsset returns null and bm.getWidth()
				// throws. The catch then skips this button, and the preview still opens.
				try {
					ImageButton ib = new ImageButton(mActivity);
					Bitmap bm = getBitmapFromAsset("img/shoot.png");
					ib.setImageBitmap(bm);
					ib.setBackgroundColor(Color.TRANSPARENT);
					ib.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							System.out.println("snap button clicked.");
							mCameraView.takePicture();
						}
					});
					int imageW = (int) (bm.getWidth()*rate);
					int imageH = (int) (bm.getHeight()*rate);
					ib.setLayoutParams(new LayoutParams(imageW, imageH));
					ib.setPadding(0,0,0,0);
					ib.setX((screenWidth-imageW)/2);
					// Sets the top edge one and a half button heights above the bottom, which
					// leaves a gap of half a height. For example, with imageH 200 on a 1920-pixel
					// screen, y is 1620, the button ends at 1820, and 100 pixels remain below it.
					ib.setY(screenHeight-imageH*3/2);
					ib.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					
					frameLayout.addView(ib);
				} catch (Exception e) {
					e.printStackTrace();
				}


				// The close button gets no setX or setY, so it stays in the top-left corner of the
				// frame.
				try {
					ImageButton ib = new ImageButton(mActivity);
					Bitmap bm = getBitmapFromAsset("img/icon_close.png");
					ib.setImageBitmap(bm);
					ib.setBackgroundColor(Color.TRANSPARENT);
					ib.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							hide();
							System.out.println("exit button clicked.");
						}
					});
					int imageW = (int) (bm.getWidth()*rate);
					int imageH = (int) (bm.getHeight()*rate);
					ib.setLayoutParams(new LayoutParams(imageW, imageH));
					ib.setPadding(0,0,0,0);
					ib.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					
					frameLayout.addView(ib);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				mDialog = new Dialog(mActivity, DEFAULT_THEME);
				mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				mDialog.setOnCancelListener(mHideOnCancel);
				mDialog.addContentView(frameLayout, new LayoutParams(
								LayoutParams.MATCH_PARENT,
								LayoutParams.MATCH_PARENT));
				mCameraView.Init();
				// Applies to back-camera JPEG captures only.
				mCameraView.setJpegPictureCallback(new Camera.PictureCallback() {
					@Override
					public void onPictureTaken(byte[] data, Camera camera) {
						try {
							Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
							if (bitmap != null) {
								
								Camera.CameraInfo info = new Camera.CameraInfo();
								// Rotates by the back camera's mounting angle. At 90 degrees, for
								// example, a 1920x1080 decode becomes a 1080x1920 bitmap.
								Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info);
								if (info.orientation != 0) {
									Matrix matrix = new Matrix();
									matrix.preRotate(info.orientation);
									bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
								}
								// The bitmap is recycled right after this call returns, so native
								// code can use its pixels only during the call.
								JNIonPictureTaken(bitmap);
								// releases resource that the Bitmap uses.
								bitmap.recycle();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Runs even when decoding fails or throws, so each shutter press closes
						// the dialog after one capture attempt.
						hide();
					}
				});
				mDialog.show();
			}// end of run()
		});
	}//end of show()


	/**
	 * Opens a front-camera preview with no buttons and, in a separate post, starts a microphone
	 * reader; hide() ends both.
	 */
	public void record2() {
		if (mDialog != null)
			return;
        if (mActivity.isMarshmallow()) {
            if (!mActivity.isGranted(Manifest.permission.CAMERA)) {
                mActivity.requestPermission(Manifest.permission.CAMERA, PERMISSION_REQUEST_CAMERA_CODE);
                return;
            }
        }
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mDialog != null)
					return;
				mCameraView = new CameraView(mActivity, Camera.CameraInfo.CAMERA_FACING_FRONT);
				FrameLayout frameLayout = new FrameLayout(mActivity);
				frameLayout.addView(mCameraView);
				frameLayout.setBackgroundColor(Color.BLACK);
				mDialog = new Dialog(mActivity, DEFAULT_THEME);
				mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				mDialog.setOnCancelListener(mHideOnCancel);
				mDialog.addContentView(frameLayout, new LayoutParams(
						LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT));
				
				mCameraView.Init();
				mCameraView.setPreviewCallback(new Camera.PreviewCallback() {
					@Override
					public void onPreviewFrame(byte[] data, Camera camera) {
						// Hands the frame buffer back to the camera for reuse; the frame data
						// itself is not kept.
						camera.addCallbackBuffer(data);
						System.out.println("onPreviewFrame");
					}
				});
				mDialog.show();
			}
		});



		// Starts audio record.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Keeps to one recorder at a time, even if the dialog builder returned early.
				if (mAudioRecord != null)
					return;
				final int sampleRate = 44100;
				final int channel = AudioFormat.CHANNEL_IN_STEREO;
				final int formatAudioData = AudioFormat.ENCODING_PCM_16BIT;

				// Creates a AudioRecord instance to record audio data.
				final int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channel, formatAudioData);
				// Uses twice the platform minimum, and the read buffer below has the same size.
				int bufferSize = minBufferSize * 2;

				mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channel, formatAudioData, bufferSize);
				mAudioRecord.startRecording();

				// The thread keeps this local reference, because hide() sets mAudioRecord to null
				// after stopping it.
				final AudioRecord audioRecord = mAudioRecord;
				final byte[] audioBuffer = new byte[bufferSize];
				// The blocking reads run on their own thread, so the main looper stays free for
				// hide(), whose stop and release end them.
				new Thread(new Runnable() {
					@Override
					public void run() {
						android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

						// Audio recording loop.
						for(;;) {
							// The loop exits on an interrupt or when read returns zero or a
							// negative error code.
							if (Thread.interrupted())
								break;

							// Reads audio data. Blocks.
							// Store the read data into audio buffer.
							int bufferReadResult = audioRecord.read(audioBuffer, 0, audioBuffer.length);

							if (bufferReadResult <= 0)	{
								Log.e(TAG, "***** audio ignored, no data to read.");
								break;
							}

							// Only the byte count is logged, and audioBuffer is overwritten on the
							// next read.
							Log.e(TAG, "bufferReadResult: " + bufferReadResult);
						}// end of for loop.
					}
				}).start();

			}// end of run()
		});
	}




	/**
	 * Uses the GL camera view on the front camera. Unlike show(), a capture leaves the dialog
	 * open, and the bitmap is passed on without being recycled.
	 */
	public void record() {
		if (mDialog != null)
			return;
        if (mActivity.isMarshmallow()) {
            if (!mActivity.isGranted(Manifest.permission.CAMERA)) {
                mActivity.requestPermission(Manifest.permission.CAMERA, PERMISSION_REQUEST_CAMERA_CODE);
                return;
            }
        }
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mDialog != null)
					return;
				mCameraGLView = new CameraGLView(mActivity, Camera.CameraInfo.CAMERA_FACING_FRONT);
				FrameLayout frameLayout = new FrameLayout(mActivity);
				frameLayout.addView(mCameraGLView);
				frameLayout.setBackgroundColor(Color.BLACK);
				
				DisplayMetrics displayMetrics = new DisplayMetrics();
				mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

				int screenHeight = displayMetrics.heightPixels;
				int screenWidth = displayMetrics.widthPixels;
				float rateW = (float)screenWidth/640;
				float rateH = (float)screenHeight/960;
				float rate = rateW < rateH ? rateW : rateH;
				try {
					ImageButton ib = new ImageButton(mActivity);
					Bitmap bm = getBitmapFromAsset("img/shoot.png");
					ib.setImageBitmap(bm);
					ib.setBackgroundColor(Color.TRANSPARENT);
					ib.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							System.out.println("snap button clicked.");
                            mCameraGLView.takePicture();
						}
					});
					int imageW = (int) (bm.getWidth()*rate);
					int imageH = (int) (bm.getHeight()*rate);
					ib.setLayoutParams(new LayoutParams(imageW, imageH));
					ib.setPadding(0,0,0,0);
					ib.setX((screenWidth-imageW)/2);
					// Places the button one full height above the bottom edge, so its bottom sits
					// imageH pixels above the screen bottom.
					ib.setY(screenHeight-imageH*2);
					ib.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					
					frameLayout.addView(ib);
				} catch (Exception e) {
					e.printStackTrace();
				}

				mDialog = new Dialog(mActivity, DEFAULT_THEME);
				mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				// Back-key cancel logs and then goes through hide(), the same as mHideOnCancel.
				mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Log.e(TAG, "received Cancel event.");
						hide();
					}
				});
				mDialog.addContentView(frameLayout, new LayoutParams(
						LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT));
				mCameraGLView.Init();
				mCameraGLView.setPictureTakenCallback(new CallBack() {
					@Override
					public void onTakePictureCallback(Bitmap bitmap) {
						JNIonPictureTaken(bitmap);
					}
				});
				mDialog.show();
			}// end of run()
		});

	}//end of record()

	
	/**
	 * Can be called with nothing open, because each resource is checked for null first. Since the
	 * work is posted, a show() call made right after still sees the old mDialog and returns early.
	 */
	public void hide() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Stops the audio recorder.
				if(mAudioRecord != null) {
					// Stopping first makes the blocked read in record2()'s thread return, so its
					// loop can end.
					mAudioRecord.stop();
					mAudioRecord.release();
					mAudioRecord = null;
				}

				if (mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
				}
				if (mCameraView != null) {
					// The CameraView reference is only dropped; only the GL view gets
					// releaseCamera().
					mCameraView = null;
				}

                // Runs after the dialog is dismissed, and then clears the field so a later
                // record() starts with a new view.
                if (mCameraGLView != null) {
                    mCameraGLView.releaseCamera();
                    mCameraGLView = null;
                }
			}
		});
	}
	
	/**
	 * Runs on the caller's thread and does nothing until a posted builder has set mDialog, so
	 * calling it right after show() has no effect. With LEFT|TOP gravity, x and y measure from the
	 * top-left corner, so (0,0,640,480) puts a 640x480 window in that corner.
	 */
	public void setBounds(int x, int y, int width, int height) {
		if (mDialog == null)
			return;
		WindowManager.LayoutParams layoutParams = mDialog.getWindow().getAttributes();
		layoutParams.x = x;
		layoutParams.y = y;
		layoutParams.width = width;
		layoutParams.height = height;
		layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		mDialog.getWindow().setAttributes(layoutParams);
	}
	
	/**
	 * Returns null if the asset cannot be opened or read; decodeStream also gives null for data it
	 * cannot decode.
	 */
	Bitmap getBitmapFromAsset(String path) {  
        AssetManager assetManager = mActivity.getAssets();  
        InputStream istr;
        Bitmap bitmap = null;
        try {
            istr = assetManager.open(path);
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
        } catch (Exception e) {
        	return null;
        }
        return bitmap;  
    }

    /**
	 * Native functions
	 */
	private native void JNIInit();
	/**
	 * Receives JPEG captures from show() and GL captures from record().
	 */
	private native void JNIonPictureTaken(Bitmap bitmap);

	/**
	 * record() implements this to pass CameraGLView captures on to JNIonPictureTaken.
	 */
	public interface CallBack {
		void onTakePictureCallback(Bitmap bitmap);
	}
	
}
