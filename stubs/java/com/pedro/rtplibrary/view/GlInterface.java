// Stand-in for pedroSG94's rtplibrary / encoder (com.pedro), which no registry serves: camera
// encoding and streaming. It lets the recorder's code run; nothing is captured or encoded.
// An OpenGL renderer between the camera and the encoder: the camera draws into its surface
// texture, it draws into the encoder's surface.
package com.pedro.rtplibrary.view;

import android.graphics.SurfaceTexture;
import android.view.Surface;

public interface GlInterface {

    void init();

    void start();

    void stop();

    void setFps(int fps);

    void setEncoderSize(int width, int height);

    void setRotation(int rotation);

    void addMediaCodecSurface(Surface surface);

    void removeMediaCodecSurface();

    SurfaceTexture getSurfaceTexture();
}
