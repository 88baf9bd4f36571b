/*
 * Records MP4 video from an android.hardware.Camera through MediaRecorder for a fixed duration,
 * reporting to a RecorderListener. startTimed builds a CountDownTimer, starts the recorder, and
 * only then starts the timer, whose ticks report elapsed milliseconds and whose finish stops
 * recording. release cancels the timer and stops an active recording. Starting saves the camera
 * parameters, switches focus for video and unlocks the camera for the recorder; stopping restores
 * the saved parameters. Each recording goes to a new timestamp-named file in the output directory.
 */
package com.lanralor.mobile;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.CountDownTimer;
import android.view.Surface;

import com.lanralor.mobile.util.DbLogger;

import java.io.File;
import java.io.IOException;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class VideoRecorder {

    private Camera camera;
    private Camera.Parameters savedParameters;
    private CamcorderProfile profile;
    private MediaRecorder recorder;
    private Surface previewSurface;
    private File outputDirectory;
    private String outputPath;
    private RecorderListener listener;
    private boolean recording;
    private boolean audioEnabled = true;
    private CountDownTimer timer;


    VideoRecorder(Camera camera, Surface previewSurface, RecorderListener listener, File videoPath) {
        this.camera = camera;
        this.previewSurface = previewSurface;
        this.listener = listener;
        this.outputDirectory = videoPath;
    }

    /**
     * Returns true only when recording actually began. Setup failures release the recorder, try to
     * relock the camera and report via onError; onRecordingStarted fires only after start
     * succeeds.
     */
    private boolean startRecorder(int orientation) {
        recording = false;
        recorder = new MediaRecorder();
        try {
            final Camera.Parameters parameters = camera.getParameters();
            // This snapshot is taken before the focus change so stopRecorder can put the camera
            // back as it was.
            savedParameters = camera.getParameters();

            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            } else if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            camera.setParameters(parameters);

            // The camera must be unlocked before MediaRecorder.setCamera so the recorder can take
            // it over.
            camera.unlock();

            recorder.setCamera(camera);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            // MediaRecorder needs the sources set before the output format and the encoders after
            // it, so this order must be kept.
            if (audioEnabled) recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            if (audioEnabled) {
                recorder.setAudioChannels(1);
                recorder.setAudioSamplingRate(11025);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                recorder.setAudioEncodingBitRate(24000); //24kbps
            }
            recorder.setVideoSize(640,480);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setVideoEncodingBitRate(768000); //768kbps

            if (profile != null) {
                recorder.setProfile(profile);
            }
        } catch (RuntimeException e) {
            recorder.release();
            recorder = null;
            try {
                camera.lock();
            } catch (RuntimeException ignored) {
            }
            listener.onError(e);
            return false;
        }
        String timestamp = String.valueOf(System.currentTimeMillis());
        outputDirectory.mkdirs();
        if (!outputDirectory.isDirectory()) {
            listener.onError(new IOException("Unable to create video directory"));
            return false;
        }
        // Example: a start at millisecond time T writes outputDirectory/T.mp4.
        outputPath = outputDirectory.getPath() + File.separator + timestamp + ".mp4";
        recorder.setOutputFile(outputPath);
        recorder.setPreviewDisplay(previewSurface);
        try {
            // The orientation hint only takes effect when set before prepare.
            recorder.setOrientationHint(orientation);
            recorder.prepare();
            recorder.start();
            recording = true;
            listener.onRecordingStarted(outputPath);
        } catch (IOException | RuntimeException e) {
            recording = false;
            recorder.release();
            recorder = null;
            camera.lock();
            listener.onError(e);
        }
        return recording;
    }

    private void stopRecorder(boolean didPause) {
        // didPause true resets the recorder before release. A failed stop (for example when no
        // valid data was received) deletes the partial file, reports the error and suppresses
        // onRecordingStopped.
        boolean recordingSuccessful = false;
        if (recorder != null) {
            recordingSuccessful = true;
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                File video = new File(outputPath);
                if (video.exists()) video.delete();
                listener.onError(e);
                didPause = true;
                recordingSuccessful = false;
            }
            if (didPause) recorder.reset();
            recorder.release();
        }
        recorder = null;
        recording = false;
        // Restoring the parameters is best effort; a failure is only logged.
        if (savedParameters != null) {
            try {
                camera.setParameters(savedParameters);
            } catch (RuntimeException e) {
                DbLogger.logError("VideoRecorder", "Setting parameters failed: " + e.getMessage());
            }
        }
        // outputPath is cleared only after the callback, so the listener still receives the
        // finished file's path.
        if (recordingSuccessful) listener.onRecordingStopped(outputPath);
        outputPath = null;
    }

    public void release() {
        // Stops only while recording; a timer that already finished has stopped the recorder
        // itself.
        if (timer != null) timer.cancel();
        if (recording) {
            stopRecorder(false);
        }
    }

    public boolean isRecording() {
        return recording;
    }

    public void setCamera(Camera camera) {
        // A null camera is ignored and the previous one is kept.
        if (camera != null) this.camera = camera;
    }

    public boolean startTimed(final int durationMillis, int orientation) {
        // Ticks every 100 ms and reports elapsed time: with a duration of 10000 and 7500 left,
        // onProgress gets 2500.
        timer = new CountDownTimer(durationMillis, 100) {
            @Override
            public void onFinish() {
                stopRecorder(false);
            }

            @Override
            public void onTick(long millisUntilFinished) {
                listener.onProgress(durationMillis - millisUntilFinished);
            }
        };
        // The timer starts only after the recorder has started, so a failed start produces no
        // ticks and no stop call.
        boolean started = startRecorder(orientation);
        if (started) timer.start();
        return started;
    }

    /**
     * Takes effect at the next start; when disabled, the audio source and encoder setup are
     * skipped.
     */
    public void setAudioEnabled(boolean enabled) {
        audioEnabled = enabled;
    }
}
