/*
 * Tells inputData and inputHeaderData whether bytes come from live view or playback.
 */
package com.hikvision.hatomplayer.core;

public enum StreamType {
    STREAM_REAL_PLAY,
    STREAM_PLAYBACK
}
