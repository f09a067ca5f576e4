package com.brisazo.rollingbuffer;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import com.pedro.rtplibrary.util.RecordController;
import com.pedro.rtplibrary.util.RecordController.Status;

import java.io.IOException;
import java.nio.ByteBuffer;

import lombok.SneakyThrows;

/**
 * Rolling Muxer: keeps all received frames from the RecordingStreamer and saves them to an mp4
 * file. Rolls over to a new file every 30 seconds, making sure that the new file starts with a
 * keyframe and doesn't just have the remaining frames.
 */
public class RollingMuxer {
    private static final String TAG = "com.brisazo.rollingbuffer.b";
    private MediaMuxer mediaMuxer;
    private Status status = Status.STOPPED;
    private RecordController.Listener statusListener;
    /**
     * -1 means no track has been added to the current file.
     */
    private int videoTrack = -1;
    private int audioTrack = -1;
    private MediaFormat videoFormat;
    private MediaFormat audioFormat;
    public RollingMuxer(){}

    // reset together with the muxer, not read otherwise
    private long baseTimeUs = 0;

    //used to decide when to roll over to the new file and as the time offset of the current file
    private long segmentStartUs = 0;

    //just for copying
    private MediaCodec.BufferInfo videoBufferInfo = new MediaCodec.BufferInfo();
    private MediaCodec.BufferInfo audioBufferInfo = new MediaCodec.BufferInfo();

    /**
     * @param path a path that will be written to
     * @throws IOException
     */
    @SneakyThrows
    public void startMuxer(String path, RecordController.Listener callback){
        // Only creates the file and sets STARTED. Tracks are added in writeVideo. @SneakyThrows
        // rethrows the constructor's IOException undeclared.
        mediaMuxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        statusListener = callback;
        status = Status.STARTED;
        if (statusListener != null)
            statusListener.onStatusChange(status);
    }

    public synchronized void stopMuxer() {
        status = Status.STOPPED;
            if (mediaMuxer != null) {
                // Errors from stop/release are ignored, so the state reset below always runs.
                try {
                    mediaMuxer.stop();
                    mediaMuxer.release();
                } catch (Exception ignored) {
                }
            }
            mediaMuxer = null;
            videoTrack = -1;
            audioTrack = -1;
            baseTimeUs = 0;
            segmentStartUs = 0;
        if (statusListener != null)
            statusListener.onStatusChange(status);
    }

    public boolean isActive(){
        return (status == Status.STARTED
                || status == Status.RECORDING
                || status == Status.RESUMED
                || status == Status.PAUSED);
    }

    public boolean isRecording(){
        return status == Status.RECORDING;
    }

    public void clearFormats(){
        videoFormat=null;
        audioFormat=null;
    }

    /**
     * starts the muxer and then rolls over when the current file is 30 seconds old
     */
    @SuppressLint("NewApi")
    public synchronized void writeVideo(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) throws IOException {

        // flags must equal BUFFER_FLAG_KEY_FRAME exactly. A key frame carrying another flag bit
        // too does not start the file.
        if (status == Status.STARTED
                && bufferInfo.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME
                && videoFormat!=null
                && audioFormat!=null )
        {
            // Video goes first, then audio. Both must be added before start().
            videoTrack = mediaMuxer.addTrack(videoFormat);
            audioTrack = mediaMuxer.addTrack(audioFormat);
            mediaMuxer.start();
            status = Status.RECORDING;
            if (statusListener != null)
                statusListener.onStatusChange(status);
        } else if (status == Status.RESUMED
                && bufferInfo.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME) {
            status = Status.RECORDING;
            if (statusListener != null)
                statusListener.onStatusChange(status);
        }

        if (status == Status.RECORDING) {
            // 30 * 1000000 = 30,000,000 µs = 30 s, which fits in an int. The roll only happens at
            // a key frame after that. With key frames every 2 s from 0, it happens at 32 s, not
            // 30.
            if (bufferInfo.presentationTimeUs - segmentStartUs > (30 * 1000000) && bufferInfo.flags==MediaCodec.BUFFER_FLAG_KEY_FRAME) {
                RecordController.Listener listener = statusListener;
                statusListener = null;
                stopMuxer();
                // Must come after stopMuxer, which zeroes segmentStartUs.
                segmentStartUs = bufferInfo.presentationTimeUs;
                RollingBufferRecorder.renamePreviousRecording();
                // stopMuxer keeps the formats, so the recursive call adds tracks at once and
                // writes this key frame first. The difference is now 0, so it recurses only once.
                // The listener is handed on, so later files keep notifying it.
                startMuxer(RollingBufferRecorder.startNewRecordFile(),listener);
                writeVideo(byteBuffer, bufferInfo);
            } else {
                copyBufferInfo(videoBufferInfo, bufferInfo);
                mediaMuxer.writeSampleData(videoTrack, byteBuffer, videoBufferInfo);
            }
        }

    }

    public synchronized void writeAudio(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {

            // Audio is dropped until the first video key frame has started the file.
            if (status == Status.RECORDING) {
                copyBufferInfo(audioBufferInfo, bufferInfo);
                try {
                    mediaMuxer.writeSampleData(audioTrack, byteBuffer, audioBufferInfo);
                } catch (IllegalArgumentException | IllegalStateException e) {
                    Log.e(TAG, "recordAudio: we received bad audio frame to save: dropping", e);
                }
            }

    }


    public void setVideoFormat(MediaFormat mediaFormat) {
        videoFormat = mediaFormat;
    }

    public void setAudioFormat(MediaFormat mediaFormat) {
        audioFormat = mediaFormat;
    }

    /**
     * Copy information from one buffer info to another, shifting the presentation time by the
     * start of the current file
     */
    private void copyBufferInfo(MediaCodec.BufferInfo dest, MediaCodec.BufferInfo src) {
        dest.flags = src.flags;
        dest.offset = src.offset;
        dest.size = src.size;
        // Times are made relative to the file start, e.g. 45,000,000 - 32,000,000 = 13,000,000 µs.
        dest.presentationTimeUs = src.presentationTimeUs - segmentStartUs;
    }

}
