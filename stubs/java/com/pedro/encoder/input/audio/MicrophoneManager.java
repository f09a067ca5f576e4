// Stand-in for pedroSG94's rtplibrary / encoder (com.pedro), which no registry serves: camera
// encoding and streaming. It lets the recorder's code run; nothing is captured or encoded.
// The microphone: once started it would read PCM frames and hand them to GetMicrophoneData.
package com.pedro.encoder.input.audio;

public class MicrophoneManager {

    /** An AAC frame holds 1024 samples per channel. */
    private static final int SAMPLES_PER_FRAME = 1024;

    private int channels = 1;

    /** @param getMicrophoneData receives the PCM frames; the stand-in captures none */
    public MicrophoneManager(GetMicrophoneData getMicrophoneData) {
    }

    public void createMicrophone(int sampleRate, boolean isStereo, boolean echoCanceler, boolean noiseSuppressor) {
        // Keeps only the channel count; the library creates an AudioRecord with these settings
        // here.
        channels = isStereo ? 2 : 1;
    }

    /** Bytes of one 16-bit PCM frame, the most the microphone puts in the encoder at once. */
    public int getMaxInputSize() {
        return SAMPLES_PER_FRAME * channels * 2;
    }

    public void start() {
    }

    public void stop() {
    }
}
