// Stand-in for pedroSG94's rtplibrary / encoder (com.pedro), which no registry serves: camera
// encoding and streaming. It lets the recorder's code run; nothing is captured or encoded.
// The H.264 encoder: it would encode what is drawn into its input surface and hand the frames to
// GetVideoData. The stand-in keeps the settings it was prepared with.
package com.pedro.encoder.video;

import android.view.Surface;

public class VideoEncoder {

    private int width;

    private int height;

    private int fps;

    private int rotation;

    private boolean running;

    /** @param getVideoData receives the encoded frames; the stand-in encodes none */
    public VideoEncoder(GetVideoData getVideoData) {
    }

    /**
     * @param rotation       degrees the frames are turned by
     * @param forceGpu       whether the frames are drawn through the GPU
     * @param iFrameInterval seconds between key frames
     */
    public boolean prepareVideoEncoder(int width, int height, int fps, int bitRate, int rotation, boolean forceGpu,
            int iFrameInterval, FormatVideoEncoder formatVideoEncoder, int maxBFrames, int avcProfile) {
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.rotation = rotation;
        // Always true here; the library's prepareVideoEncoder returns false when no codec accepts
        // the settings.
        return true;
    }

    public void start() {
        // Sets only the flag; nothing is encoded, so getVideoData is never called.
        running = true;
    }

    public void stop() {
        running = false;
    }

    /** Restarts the encoder with the same settings. */
    public void reset() {
    }

    public boolean isRunning() {
        return running;
    }

    /** The surface to draw the frames into; the stand-in has no codec, so there is none. */
    public Surface getInputSurface() {
        return null;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRotation() {
        return rotation;
    }

    public int getFps() {
        return fps;
    }
}
