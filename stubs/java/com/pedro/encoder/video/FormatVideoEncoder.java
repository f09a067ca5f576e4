// Stand-in for pedroSG94's rtplibrary / encoder (com.pedro), which no registry serves: camera
// encoding and streaming. It lets the recorder's code run; nothing is captured or encoded.
// How frames reach the video encoder.
package com.pedro.encoder.video;

/**
 * Only SURFACE here; the library's enum also lists YUV buffer formats.
 */
public enum FormatVideoEncoder {
    /** Drawn into the encoder's input surface. */
    SURFACE
}
