// Stand-in for pedroSG94's rtplibrary / encoder (com.pedro), which no registry serves: camera
// encoding and streaming. It lets the recorder's code run; nothing is captured or encoded.
// A block of PCM audio from the microphone; the stand-in microphone captures none.
package com.pedro.encoder;

/**
 * Empty here; the library's Frame holds a data buffer.
 */
public class Frame {
}
