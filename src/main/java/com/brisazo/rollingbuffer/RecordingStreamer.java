/*
 * Captures from the camera and microphone through video and AAC audio encoders and sends the
 * encoded output to a RollingMuxer, which writes MP4 files. The encoders and microphone call back
 * into this object, which passes raw PCM to the audio encoder and encoded samples and formats to
 * the muxer. Callers prepare video and audio first, then start recording. stopRecording closes
 * only the muxer, while stopStreaming releases the capture chain.
 */
package com.brisazo.rollingbuffer;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.SurfaceView;
import android.view.TextureView;

import com.pedro.encoder.input.audio.MicrophoneManager;
import com.pedro.encoder.video.FormatVideoEncoder;
import com.pedro.rtplibrary.util.RecordController;

import java.io.IOException;
import java.nio.ByteBuffer;

public class RecordingStreamer implements com.pedro.encoder.audio.GetAacData, com.pedro.encoder.input.audio.GetMicrophoneData, com.pedro.encoder.video.GetVideoData {

    protected Context context;
    /**
     * Set only when the object is built stream-capable. When it is null, the camera is prepared
     * straight onto the encoder's input surface instead of going through this off-screen GL
     * thread.
     */
    private com.pedro.rtplibrary.view.GlInterface streamer;
    private com.pedro.encoder.input.video.Camera2ApiManager cameraSource;
    private boolean streaming = false;
    private boolean previewReady = false;
    private boolean videoStarted = false;
    private boolean previewOnly = false;
    protected com.pedro.encoder.video.VideoEncoder videoEncoder;
    private MicrophoneManager audioSource;
    private com.pedro.encoder.audio.AudioEncoder audioEncoder;
    private SurfaceView surfaceView;
    private TextureView textureView;
    private RollingMuxer muxer;
    private com.pedro.rtplibrary.util.FpsListener eventNotifier = new com.pedro.rtplibrary.util.FpsListener();
    private int videoWidth;
    private int videoHeight;

    public RecordingStreamer(Context context, boolean streamCapable) {
        this.context = context;
        if(streamCapable){
           this.streamer = new com.pedro.rtplibrary.view.OffScreenGlThread(context);
           this.streamer.init();
        }
        previewOnly=true;
        initComponents(context);
    }

    private void initComponents(Context context) {
        cameraSource = new com.pedro.encoder.input.video.Camera2ApiManager(context);
        // The encoders get this object as their callback, so encoded data and formats arrive in
        // the overrides here.
        videoEncoder = new com.pedro.encoder.video.VideoEncoder(this);
        audioSource = new MicrophoneManager(this);
        audioEncoder = new com.pedro.encoder.audio.AudioEncoder(this);
        muxer = new RollingMuxer();
    }


    public void setStatsListener(com.pedro.rtplibrary.util.FpsListener.Callback listener) {
        eventNotifier.setCallback(listener);
    }

    /**
     * FormatVideoEncoder.SURFACE makes the encoder take frames from its input surface, which the
     * preview setup then hands to the camera. The encoder's result is returned, but the surface
     * setup runs even when that result is false.
     */
    public boolean prepareVideo(int width, int height, int fps, int bitrate, boolean forceGPU, int iFrameInterval, int rotation, int maxBFrames, int avcProfile) {
        if (videoStarted && (streamer==null || width != videoWidth || height != videoHeight)) {
            stopPreview();
            videoStarted = true;
        }
        boolean result = videoEncoder.prepareVideoEncoder(width, height, fps, bitrate, rotation, forceGPU,
                iFrameInterval, FormatVideoEncoder.SURFACE, maxBFrames, avcProfile);
        // Runs after the encoder is prepared, because the surface calls pass videoEncoder.getInputSurface().
        updatePreviewSurface();
        return result;
    }

    public boolean prepareAudio(int bitrate, int sampleRate, boolean isStereo, boolean echoCanceler,
                                boolean noiseSuppressor) {
        // The microphone is created first because its maximum input size is passed on to the audio
        // encoder.
        audioSource.createMicrophone(sampleRate, isStereo, echoCanceler, noiseSuppressor);
        return audioEncoder.prepareAudioEncoder(bitrate, sampleRate, isStereo, audioSource.getMaxInputSize());
    }

    public boolean prepareDefaultAudio() {
        // 64 * 1024 = 65536 bits per second at 32000 Hz stereo, with echo cancelling and noise
        // suppression off.
        return prepareAudio(64 * 1024, 32000, true, false, false);
    }

    public void startRecording(String video_file, RecordController.Listener callback) {
        // Opening the muxer first puts it in STARTED, so it adds tracks on the first key frame
        // after both formats arrive. Video samples before that are dropped.
        muxer.startMuxer(video_file,callback);
        if (!streaming) {
            startEncoders();
        } else if (videoEncoder.isRunning()) {
            restartCamera();
        }
    }

    public void startRecording(String video_file) {
        startRecording(video_file,null);
    }

    /**
     * Finalises the current file only; the camera, microphone and encoders keep running until
     * stopStreaming.
     */
    public void stopRecording() {
        muxer.stopMuxer();
    }

    public void stopPreview() {
        if (!isStreaming() && !isRecording() && videoStarted && !previewOnly) {
            if (streamer != null) streamer.stop();
            cameraSource.closeCamera();
            videoStarted = false;
            videoWidth = 0;
            videoHeight = 0;
        }
    }

    private void startEncoders() {
        // The encoders start before reconfigureStreamer so that an input surface exists to attach.
        // The microphone starts last so that its first PCM frames reach a running audio encoder.
        videoEncoder.start();
        audioEncoder.start();
        reconfigureStreamer();
        audioSource.start();
        if (streamer == null && !cameraSource.isRunning() && videoEncoder.getWidth() != videoWidth
                || videoEncoder.getHeight() != videoHeight) {
            if (videoStarted) cameraSource.openLastCamera();
            else cameraSource.openCameraBack();
        }
        videoStarted = true;
    }

    /**
     * The encoder surface is detached before the reset and fetched again afterwards rather than
     * reused.
     */
    private void restartCamera() {
        if (streamer != null) {
            streamer.removeMediaCodecSurface();
        }
        videoEncoder.reset();
        if (streamer != null) {
            streamer.addMediaCodecSurface(videoEncoder.getInputSurface());
        } else {
            cameraSource.closeCamera();
            cameraSource.prepareCamera(videoEncoder.getInputSurface());
            cameraSource.openLastCamera();
        }
    }

    private void reconfigureStreamer() {
        // Runs only when a GL thread exists and the preview surface setup has finished. An
        // off-screen thread is replaced by a new, initialised one before use.
        if (streamer != null && previewReady) {
            if (streamer instanceof com.pedro.rtplibrary.view.OffScreenGlThread) {
                streamer.stop();
                streamer = new com.pedro.rtplibrary.view.OffScreenGlThread(context);
                streamer.init();
            }
            streamer.setFps(videoEncoder.getFps());
            // Quarter-turn rotations swap the sizes: a 1280x720 encoder at rotation 90 gives the
            // GL thread 720x1280.
            if (videoEncoder.getRotation() == 90 || videoEncoder.getRotation() == 270) {
                streamer.setEncoderSize(videoEncoder.getHeight(), videoEncoder.getWidth());
            } else {
                streamer.setEncoderSize(videoEncoder.getWidth(), videoEncoder.getHeight());
            }
            // Subtracts 90 from the encoder rotation, with 0 wrapping to 270: 90 becomes 0, 180
            // becomes 90 and 270 becomes 180.
            streamer.setRotation(videoEncoder.getRotation() != 0 ? videoEncoder.getRotation() - 90 : 270);
            if (!cameraSource.isRunning() && videoEncoder.getWidth() != videoWidth || videoEncoder.getHeight() != videoHeight) {
                streamer.start();
            }
            if (videoEncoder.getInputSurface() != null) streamer.addMediaCodecSurface(videoEncoder.getInputSurface());
            cameraSource.prepareCamera(streamer.getSurfaceTexture(), videoEncoder.getWidth(), videoEncoder.getHeight());
        }
    }

    public void stopStreaming() {
        if (streaming) streaming = false;
        // Checks only the muxer's RECORDING status, so teardown also runs while the muxer is
        // STARTED and still waiting for its first key frame.
        if (!muxer.isRecording()) {
            videoStarted = previewOnly ?  false :true;
            audioSource.stop();
            if (streamer != null) {
                streamer.removeMediaCodecSurface();
                if (streamer instanceof com.pedro.rtplibrary.view.OffScreenGlThread) {
                    streamer.stop();
                    cameraSource.closeCamera();
                }
            } else {
                if (previewOnly) cameraSource.closeCamera(); else cameraSource.stopRepeatingEncoder();
            }
            videoEncoder.stop();
            audioEncoder.stop();
            // With the formats cleared, the muxer waits for fresh onVideoFormat and onAudioFormat
            // calls before adding tracks in a later session.
            muxer.clearFormats();
        }
    }

    private void updatePreviewSurface() {
        // Picks the camera output in this order: texture view, then surface view, then the bare
        // encoder surface when there is no GL thread. With a GL thread and no view,
        // reconfigureStreamer prepares the camera instead.
        if (textureView != null) {
            cameraSource.prepareCamera(textureView, videoEncoder.getInputSurface());
        } else if (surfaceView != null) {
            cameraSource.prepareCamera(surfaceView, videoEncoder.getInputSurface());
        } else if (streamer == null) {
            cameraSource.prepareCamera(videoEncoder.getInputSurface());
        }
        previewReady = true;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public boolean isRecording() {
        // True while the muxer status is STARTED, RECORDING, RESUMED or PAUSED, so also before any
        // sample has been written.
        return muxer.isActive();
    }

    @Override
    public void getAacData(ByteBuffer bb, MediaCodec.BufferInfo bi) {
        // The muxer drops audio unless it is RECORDING, so audio before the first file's first
        // video key frame is lost.
        muxer.writeAudio(bb, bi);
        Log.d("Camera2Base2", "getAacData: audio packet " + bi.size );
    }

    @Override
    public void getVideoData(ByteBuffer bb, MediaCodec.BufferInfo bi) {
        // Frames are counted before writing, so the rate includes frames the muxer drops. An
        // IOException from the write is printed and that frame is lost, while the callback still
        // returns normally.
        eventNotifier.calculateFps();
        try {
           muxer.writeVideo(bb, bi);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d("Camera2Base2", "getVideoData: video packet " + bi.size);
    }

    @Override
    public void inputPCMData(com.pedro.encoder.Frame audioFormat) {
        audioEncoder.inputPCMData(audioFormat);
    }

    @Override
    public void onVideoFormat(MediaFormat mediaFormat) {
        // The muxer adds its tracks only once both this format and the audio format are set.
        muxer.setVideoFormat(mediaFormat);
    }

    @Override
    public void onAudioFormat(MediaFormat mediaFormat) {
        muxer.setAudioFormat(mediaFormat);
    }

    /**
     * Empty: the muxer gets codec setup through the MediaFormat passed to onVideoFormat(MediaFormat).
     */
    @Override
    public void onSpsPps(ByteBuffer sps, ByteBuffer pps) {

    }

    @Override
    public void onSpsPpsVps(ByteBuffer sps, ByteBuffer pps, ByteBuffer vps) {

    }

}
