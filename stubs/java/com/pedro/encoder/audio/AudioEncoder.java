// Stand-in for pedroSG94's rtplibrary / encoder (com.pedro), which no registry serves: camera
// encoding and streaming. It lets the recorder's code run; nothing is captured or encoded.
// The AAC encoder: it would encode the microphone's PCM frames and hand them to GetAacData.
package com.pedro.encoder.audio;

import com.pedro.encoder.Frame;

public class AudioEncoder {

    /** @param getAacData receives the encoded packets; the stand-in encodes none */
    public AudioEncoder(GetAacData getAacData) {
    }

    /** @param maxInputSize bytes of the largest PCM frame that will be put in */
    public boolean prepareAudioEncoder(int bitRate, int sampleRate, boolean isStereo, int maxInputSize) {
        // Always true here; the library's returns false when no AAC codec can be configured.
        return true;
    }

    public void start() {
    }

    public void stop() {
    }

    /** A PCM frame to encode; without a codec it is dropped. */
    public void inputPCMData(Frame frame) {
    }
}
