package com.brisazo.rollingbuffer;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.SurfaceView;
import android.view.TextureView;

import com.pedro.encoder.input.a.d;
import com.pedro.encoder.video.FormatVideoEncoder;
import com.pedro.rtplibrary.util.RecordController;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Ties the camera, the video and audio encoders and a RollingMuxer together. The encoders call
 * back into the overrides below, which feed the muxer.
 */
public class RecordingStreamer implements com.pedro.encoder.a.b, com.pedro.encoder.input.a.c, com.pedro.encoder.video.a_2 {

    protected Context context;
    private com.pedro.rtplibrary.a.b streamer;
    private com.pedro.encoder.input.video.a_2 cameraSource;
    private boolean streaming = false;
    private boolean previewReady = false;
    private boolean videoStarted = false;
    private boolean previewOnly = false;
    protected com.pedro.encoder.video.b videoEncoder;
    private d audioSource;
    private com.pedro.encoder.a.a_2 audioEncoder;
    private SurfaceView surfaceView;
    private TextureView textureView;
    private RollingMuxer muxer;
    private com.pedro.rtplibrary.util.a_2 eventNotifier = new com.pedro.rtplibrary.util.a_2();
    private int videoWidth;
    private int videoHeight;

    public RecordingStreamer(Context context, boolean streamCapable) {
        this.context = context;
        if(streamCapable){
           this.streamer = new com.pedro.rtplibrary.a.c(context);
           this.streamer.a();
        }
        // Set true in every construction. As a result stopPreview's body never runs, and
        // stopStreaming always takes its previewOnly branches.
        previewOnly=true;
        initComponents(context);
    }

    private void initComponents(Context context) {
        cameraSource = new com.pedro.encoder.input.video.a_2(context);
        // The encoders get this object as their callback, so encoded data and formats arrive in
        // the a/b overrides here.
        videoEncoder = new com.pedro.encoder.video.b(this);
        audioSource = new d(this);
        audioEncoder = new com.pedro.encoder.a.a_2(this);
        muxer = new RollingMuxer();
    }


    public void setStatsListener(com.pedro.rtplibrary.util.a_2.a_3 listener) {
        eventNotifier.a(listener);
    }

    public boolean prepareVideo(int width, int height, int fps, int bitrate, boolean forceGPU, int iFrameInterval, int rotation, int maxBFrames, int avcProfile) {
        if (videoStarted && (streamer==null || width != videoWidth || height != videoHeight)) {
            stopPreview();
            videoStarted = true;
        }
        boolean result = videoEncoder.a(width, height, fps, bitrate, rotation, forceGPU,
                iFrameInterval, FormatVideoEncoder.SURFACE, maxBFrames, avcProfile);
        // Runs after the encoder is prepared, because the surface calls pass videoEncoder.g().
        updatePreviewSurface();
        return result;
    }

    public boolean prepareAudio(int bitrate, int sampleRate, boolean isStereo, boolean echoCanceler,
                                boolean noiseSuppressor) {
        audioSource.a(sampleRate, isStereo, echoCanceler, noiseSuppressor);
        return audioEncoder.a(bitrate, sampleRate, isStereo, audioSource.c());
    }

    public boolean prepareDefaultAudio() {
        // 64 * 1024 = 65536 bps, 32000 Hz, stereo, with echo canceller and noise suppressor off.
        return prepareAudio(64 * 1024, 32000, true, false, false);
    }

    /**
     * The muxer is opened first, so its status is STARTED before encoder output arrives. It only
     * begins writing at the first key frame once both formats are known.
     */
    public void startRecording(String video_file, RecordController.a_2 callback) {
        muxer.startMuxer(video_file,callback);
        if (!streaming) {
            startEncoders();
        } else if (videoEncoder.e()) {
            restartCamera();
        }
    }

    public void startRecording(String video_file) {
        startRecording(video_file,null);
    }

    public void stopRecording() {
        muxer.stopMuxer();
    }

    public void stopPreview() {
        // Does nothing while recording, streaming or not started, or when previewOnly.
        if (!isStreaming() && !isRecording() && videoStarted && !previewOnly) {
            if (streamer != null) streamer.e();
            cameraSource.e();
            videoStarted = false;
            videoWidth = 0;
            videoHeight = 0;
        }
    }

    private void startEncoders() {
        videoEncoder.a();
        audioEncoder.a();
        reconfigureStreamer();
        audioSource.a();
        // && binds tighter than ||, so a height mismatch alone enters this branch whatever the
        // other conditions are.
        if (streamer == null && !cameraSource.c() && videoEncoder.h() != videoWidth
                || videoEncoder.i() != videoHeight) {
            if (videoStarted) cameraSource.b();
            else cameraSource.a();
        }
        videoStarted = true;
    }

    private void restartCamera() {
        if (streamer != null) {
            streamer.c();
        }
        videoEncoder.f();
        if (streamer != null) {
            streamer.a(videoEncoder.g());
        } else {
            cameraSource.e();
            cameraSource.a(videoEncoder.g());
            cameraSource.b();
        }
    }

    private void reconfigureStreamer() {
        if (streamer != null && previewReady) {
            if (streamer instanceof com.pedro.rtplibrary.a.c) {
                streamer = new com.pedro.rtplibrary.a.c(context);
                streamer.a();
            }
            streamer.b(videoEncoder.k());
            // At 90 or 270 degrees, width and height are passed swapped.
            if (videoEncoder.j() == 90 || videoEncoder.j() == 270) {
                streamer.a(videoEncoder.i(), videoEncoder.h());
            } else {
                streamer.a(videoEncoder.h(), videoEncoder.i());
            }
            // Maps 90 to 0, 180 to 90, 270 to 180 and 0 to 270.
            streamer.a(videoEncoder.j() != 0 ? videoEncoder.j() - 90 : 270);
            // The same precedence applies: a height mismatch alone triggers the call.
            if (!cameraSource.c() && videoEncoder.h() != videoWidth || videoEncoder.i() != videoHeight) {
                streamer.d();
            }
            if (videoEncoder.g() != null) streamer.a(videoEncoder.g());
            cameraSource.a(streamer.b(), videoEncoder.h(), videoEncoder.i());
        }
    }

    public void stopStreaming() {
        if (streaming) streaming = false;
        // muxer.isRecording() is true only in RECORDING, unlike this class's isRecording(). In
        // STARTED, teardown still runs.
        if (!muxer.isRecording()) {
            videoStarted = previewOnly ?  false :true;
            audioSource.b();
            if (streamer != null) {
                streamer.c();
                if (streamer instanceof com.pedro.rtplibrary.a.c) {
                    streamer.e();
                    cameraSource.e();
                }
            } else {
                if (previewOnly) cameraSource.e(); else cameraSource.d();
            }
            videoEncoder.c();
            audioEncoder.c();
            // Clears the formats, so the next recording waits for fresh format callbacks before
            // adding tracks.
            muxer.clearFormats();
        }
    }

    private void updatePreviewSurface() {
        if (textureView != null) {
            cameraSource.a(textureView, videoEncoder.g());
        } else if (surfaceView != null) {
            cameraSource.a(surfaceView, videoEncoder.g());
        } else if (streamer == null) {
            cameraSource.a(videoEncoder.g());
        }
        // Set even when no branch above ran, i.e. with a streamer present and no view.
        previewReady = true;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public boolean isRecording() {
        return muxer.isActive();
    }

    @Override
    public void a(ByteBuffer bb, MediaCodec.BufferInfo bi) {
        muxer.writeAudio(bb, bi);
        Log.d("Camera2Base2", "getAacData: audio packet " + bi.size );
    }

    @Override
    public void b(ByteBuffer bb, MediaCodec.BufferInfo bi) {
        // An IOException from a file rollover is logged here, so the encoder callback keeps
        // running. That frame is not written.
        eventNotifier.a();
        try {
           muxer.writeVideo(bb, bi);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d("Camera2Base2", "getVideoData: video packet " + bi.size);
    }

    @Override
    public void a(com.pedro.encoder.c audioFormat) {
        audioEncoder.a(audioFormat);
    }

    @Override
    public void a(MediaFormat mediaFormat) {
        muxer.setVideoFormat(mediaFormat);
    }

    @Override
    public void b(MediaFormat mediaFormat) {
        muxer.setAudioFormat(mediaFormat);
    }

    /**
     * Empty: the muxer gets codec setup through the MediaFormat passed to a(MediaFormat).
     */
    @Override
    public void a(ByteBuffer sps, ByteBuffer pps) {

    }

    @Override
    public void a(ByteBuffer sps, ByteBuffer pps, ByteBuffer vps) {

    }

}
