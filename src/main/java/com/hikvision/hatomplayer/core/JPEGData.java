package com.hikvision.hatomplayer.core;

public class JPEGData {
    // The picture is the first size bytes of data.
    public final byte[] data;
    public final int    size;

    public JPEGData(byte[] data, int size) {
        this.data = data;
        this.size = size;
    }
}
