// Stand-in for pedroSG94's rtplibrary / encoder (com.pedro), which no registry serves: camera
// encoding and streaming. It lets the recorder's code run; nothing is captured or encoded.
// What the microphone hands its owner: PCM frames.
package com.pedro.encoder.input.audio;

import com.pedro.encoder.Frame;

public interface GetMicrophoneData {

    void inputPCMData(Frame frame);
}
