// Stand-in for pedroSG94's rtplibrary / encoder (com.pedro), which no registry serves: camera
// encoding and streaming. It lets the recorder's code run; nothing is captured or encoded.
// The renderer without a view on screen. The stand-in renders nothing, so it has no surface
// texture for the camera.
package com.pedro.rtplibrary.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;

public class OffScreenGlThread implements GlInterface {

    public OffScreenGlThread(Context context) {
    }

    /**
     * Empty here; the library's init() sets up the GL thread that feeds the encoder surface.
     */
    @Override
    public void init() {
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void setFps(int fps) {
    }

    @Override
    public void setEncoderSize(int width, int height) {
    }

    @Override
    public void setRotation(int rotation) {
    }

    @Override
    public void addMediaCodecSurface(Surface surface) {
    }

    @Override
    public void removeMediaCodecSurface() {
    }

    @Override
    public SurfaceTexture getSurfaceTexture() {
        return null;
    }
}
