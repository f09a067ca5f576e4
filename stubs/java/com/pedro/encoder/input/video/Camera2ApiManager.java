// Stand-in for pedroSG94's rtplibrary / encoder (com.pedro), which no registry serves: camera
// encoding and streaming. It lets the recorder's code run; nothing is captured or encoded.
// The camera (camera2 API): it would draw its preview into the prepared view or surface and its
// frames into the encoder's surface. The stand-in keeps only whether it is open.
package com.pedro.encoder.input.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;

public class Camera2ApiManager {

    private boolean running;

    public Camera2ApiManager(Context context) {
    }

    public void prepareCamera(TextureView textureView, Surface surface) {
    }

    public void prepareCamera(SurfaceView surfaceView, Surface surface) {
    }

    public void prepareCamera(Surface surface) {
    }

    public void prepareCamera(SurfaceTexture surfaceTexture, int width, int height) {
    }

    public void openCameraBack() {
        // Only sets the flag here; the library opens the back camera device and starts its
        // preview.
        running = true;
    }

    /** Opens the camera that was open last. */
    public void openLastCamera() {
        running = true;
    }

    public void closeCamera() {
        running = false;
    }

    /** Stops sending frames to the encoder; the preview goes on. */
    public void stopRepeatingEncoder() {
    }

    public boolean isRunning() {
        return running;
    }
}
