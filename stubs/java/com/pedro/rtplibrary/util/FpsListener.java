// Stand-in for pedroSG94's rtplibrary / encoder (com.pedro), which no registry serves: camera
// encoding and streaming. It lets the recorder's code run; nothing is captured or encoded.
// Counts the frames that pass each second and reports the count.
package com.pedro.rtplibrary.util;

public class FpsListener {

    public interface Callback {
        void onFps(int fps);
    }

    private Callback callback;

    private int frames;

    private long windowStart = System.currentTimeMillis();

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /** Called once per frame; once a second has passed, the frames counted in it are reported. */
    public void calculateFps() {
        frames++;
        final long now = System.currentTimeMillis();
        if (now - windowStart >= 1000) {
            if (callback != null) {
                callback.onFps(frames);
            }
            frames = 0;
            windowStart = now;
        }
    }
}
