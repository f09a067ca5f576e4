// Stand-in for pedroSG94's rtplibrary / encoder (com.pedro), which no registry serves: camera
// encoding and streaming. It lets the recorder's code run; nothing is captured or encoded.
// The recording's states and who hears of them.
package com.pedro.rtplibrary.util;

public class RecordController {

    public enum Status {
        STARTED, STOPPED, RECORDING, PAUSED, RESUMED
    }

    public interface Listener {
        void onStatusChange(Status status);
    }
}
