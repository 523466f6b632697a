package com.hikvision.hatomplayer.format;

// Converts the player's stream into a media file. Each call returns 0, or -1 on failure.
public interface FormatClient {
    int init();

    /**
     * Takes the stream header together with the target file path.
     */
    int start(byte[] header, String path);

    int inputData(byte[] data, int dataLen);

    int stop();

    int release();
}
