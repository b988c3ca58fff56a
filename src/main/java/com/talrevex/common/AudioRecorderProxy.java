/*
 * Records microphone audio to a file in the app cache and plays back that recording or a URL for
 * native code, reporting durations and seek positions through JNI. startRecord asks for the
 * microphone permission when needed and otherwise records AAC into voice.m4a; stopRecord ends it
 * and leaves the path in fileName for play. play and playUrl each release any earlier MediaPlayer,
 * then prepare a new one synchronously without starting it. pause toggles playback, and completion
 * returns the player to a prepared state through stopPlay. URLs ending in m3u8 are instead handed
 * to another app through an ACTION_VIEW intent.
 */
package com.talrevex.common;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.util.Log;

import com.talrevex.nighthawk.MainActivity;

import java.io.File;
import java.io.IOException;

public class AudioRecorderProxy {
    private static final String TAG = "AudioRecorderProxy";

    /**
     * Request code sent with the RECORD_AUDIO request; onRequestPermissionsResult acts only on
     * this value, so the activity must forward its results here.
     */
    private static final int PERMISSION_REQUEST_MICROPHONE_CODE=4;


    private MediaRecorder      mediaRecorder;
    private MediaPlayer        mediaPlayer;
    /**
     * Empty until a recording starts, and play returns early while it is empty.
     */
    private String             fileName="";

    private boolean            bIsRecording=false;
    private MainActivity  mActivity;

    public AudioRecorderProxy(Activity fromActivity)
    {
        // Throws ClassCastException unless the activity is a MainActivity.
        mActivity=(MainActivity)fromActivity;

        JNIInit();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {

        // A grant does nothing here, so recording does not start on its own; the caller must call
        // startRecord again.
        switch (requestCode) {
            case PERMISSION_REQUEST_MICROPHONE_CODE:
                // empty results mean the request was cancelled
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED)
                {
                    // Only the first result is read.
                    mActivity.shouldShowRequestPermission(permissions[0]);
                }

                break;

        }
    }

    public void startRecord()
    {
        // Cleared first so any early return or failure leaves isRecording false.
        bIsRecording=false;

        // When the permission is missing the request is made and the call returns without
        // recording.
        if (mActivity.isMarshmallow() && !mActivity.isGranted(Manifest.permission.RECORD_AUDIO))
        {
            mActivity.requestPermission(Manifest.permission.RECORD_AUDIO,PERMISSION_REQUEST_MICROPHONE_CODE);
        }
        else {


            try {

                File   root= mActivity.getCacheDir();
                File file = new File(root.getPath()+"/voice.m4a");
                // The same path is reused each time, so a new recording replaces the previous one.
                if(file.exists())
                {
                    file.delete();
                    Log.i(TAG, "Delete File");
                }
                try{
                    file.createNewFile();
                    Log.i(TAG, "Create File");
                }
                catch (IOException ex)
                {
                    // A failed create is only logged; MediaRecorder still tries to open the path.
                    Log.i(TAG, "Create File Fail");

                    ex.printStackTrace();
                }

                mediaRecorder = new MediaRecorder();
                // MediaRecorder requires this order: audio source, then output format, then
                // encoder and its settings, then output file, prepare and start; setting the
                // encoder before the format throws IllegalStateException.
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

                // 44100 Hz sampling and 96000 bit/s, i.e. 12000 bytes of audio per second, about
                // 720 KB per minute.
                mediaRecorder.setAudioSamplingRate(44100);
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                mediaRecorder.setAudioEncodingBitRate(96000);


                mediaRecorder.setOutputFile(file.getPath());
                mediaRecorder.prepare();
                mediaRecorder.start();


                // Set only after start succeeds, so a failed start keeps the previous path.
                fileName=file.getPath();
                bIsRecording=true;

                Log.i(TAG, fileName);

            } catch (IOException | RuntimeException e) {

                e.printStackTrace();
                // Releases the half-built recorder so the next startRecord begins with none.
                stopRecord();
            }

        }

    }


    public void stopRecord()
    {
        bIsRecording=false;
        if (mediaRecorder!=null) {

            try {
                // stop throws a RuntimeException when no valid audio was captured, such as a stop
                // right after start; the catch still resets and releases the recorder.
                mediaRecorder.stop();
                mediaRecorder.release();
                mediaRecorder = null;
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                mediaRecorder.reset();
                mediaRecorder.release();
                mediaRecorder=null;

            }
        }
    }

    public boolean isRecording()
    {
        return bIsRecording;
    }

    public String getFileName()
    {
        return fileName;
    }
    
    public void playUrl(String url, float volume)
    {
        // An empty URL is ignored; a null one throws NullPointerException.
        if(url.length()<=0)
            return;

        if(url.endsWith("m3u8"))
        {
            Uri uri=Uri.parse(url);
            Intent intent=new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri,"audio/*");

            this.mActivity.startActivity(intent);

        }
        else
        {
            try {
                Uri uri=Uri.parse(url);

                // A player left from an earlier playUrl or play is released first.
                close();
                // setDataSource with a context accepts content, file and network URIs.
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(mActivity, uri);

                // Reports the duration in milliseconds through the same native callback as play().
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {

                        int length= mediaPlayer.getDuration();
                        JNIonMediaPrepared(length);

                        Log.i(TAG, "onPrepared length=" + length);
                    }
                });

                mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mp) {

                        int pos= mp.getCurrentPosition();

                        // Unlike play(), this seek listener does not restart playback.
                        JNIonMediaSeekto(pos);
                    }


                });

                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        stopPlay();
                    }
                });

                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        // Returning true marks the error handled, so MediaPlayer does not also
                        // call the completion listener.
                        close();
                        return true;
                    }
                });

                mediaPlayer.setLooping(false);
                // Synchronous prepare blocks the calling thread until the source is ready, which
                // for a network URL includes fetching enough data; playback still waits for
                // pause().
                mediaPlayer.prepare();
                // Same volume for both channels, in the range 0.0 to 1.0.
                mediaPlayer.setVolume(volume,volume);


            } catch (IOException e) {

                e.printStackTrace();
                // As in play(), the player that could not be prepared is dropped.
                close();
            }

        }

    }
    public void play(float volume)
    {
        if(fileName.length()<=0)
            return;

        try {
            // A player left from an earlier play or playUrl is released first.
            close();
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(fileName);

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {

                    int length= mediaPlayer.getDuration();
                    JNIonMediaPrepared(length);

                    Log.i(TAG, "onPrepared length=" + length);
                }
            });

            mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    // Starts playback after each seek, so seeking a recording resumes it.
                    mp.start();
                    int pos= mp.getCurrentPosition();

                    JNIonMediaSeekto(pos);
                }



            });

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopPlay();
                }
            });

            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    close();
                    return true;
                }
            });

            mediaPlayer.setLooping(false);
            mediaPlayer.prepare();
            mediaPlayer.setVolume(volume,volume);


        } catch (IOException e) {

            e.printStackTrace();
            close();
        }

    }

    public void setVolume(float fVolume)
    {
        // isPlaying is false while paused, so volume changes, seeks and position reads are skipped
        // or return -1 until playback resumes; e.g. paused at 5000 ms, getPosition returns -1.
        if(isPlaying())
        {
            mediaPlayer.setVolume(fVolume,fVolume);
        }
    }

    public boolean isPlaying()
    {
        return (mediaPlayer!=null && mediaPlayer.isPlaying());
    }

    public void setPosition(int seekpos)
    {
        if(isPlaying())
            mediaPlayer.seekTo(seekpos);
    }

    public int getPosition()
    {
        if(isPlaying()) {

            int currentPosition = mediaPlayer.getCurrentPosition();
            Log.i(TAG, "get position" + currentPosition);
            return currentPosition;
        }
        else
        {
            return -1;
        }

    }

    public void pause()
    {
        if(mediaPlayer!=null)
        {
            // Pauses a playing player and starts it whenever it is not playing.
            if(isPlaying())
                mediaPlayer.pause();
            else
                mediaPlayer.start();
        }
    }
    public void stopPlay()
    {
        if(mediaPlayer!=null)
        {
            try {

                // stop followed by prepare returns the player to the prepared state at the start,
                // so pause() can play it again; a failed prepare is only logged.
                mediaPlayer.stop();
                mediaPlayer.prepare();

            } catch (IOException e) {

                e.printStackTrace();
            }
        }
    }

    public void close()
    {
        if(mediaPlayer!=null)
        {
            // Listeners are cleared before stopping so no callback reaches native code or calls
            // close again during teardown.
            mediaPlayer.setOnCompletionListener(null);
            mediaPlayer.setOnErrorListener(null);
            mediaPlayer.setOnSeekCompleteListener(null);
            mediaPlayer.setOnPreparedListener(null);
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer=null;
        }
    }


    /**
     * Implemented in native code and called once from the constructor; durations and positions
     * passed below are milliseconds.
     */
    private native void JNIInit();
    private native void JNIonMediaPrepared(int nDuration);
    private native void JNIonMediaSeekto(int nTime);
}
