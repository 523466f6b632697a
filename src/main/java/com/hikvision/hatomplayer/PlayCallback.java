/*
 * PlaybackController.playFile reports each result through PlayStatusCallback; StreamHelper passes
 * copied watermark bytes to DecodeCallback.
 */
package com.hikvision.hatomplayer;

public interface PlayCallback {
    enum Status {
        SUCCESS,
        FAILED
    }

    interface PlayStatusCallback {
        // errorCode is 0 with SUCCESS.
        void onPlayerStatus(Status status, int errorCode);
    }

    interface DecodeCallback {
        void onWatermark(byte[] watermark);
    }
}
