/*
 * Stand-in for the maker's native format converter: writes the media header it is started with, then the stream
 * data, to the file. Like the converter, it takes the stream's media header once: a header coming again within
 * the data (the player's pre-record stream begins with one) is not written twice.
 */
package com.hikvision.hatomplayer.format;

import com.hikvision.hatomplayer.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class HikFormatClient implements FormatClient {
    private boolean          initialized = false;
    private byte[]           header      = null;
    private FileOutputStream out         = null;

    @Override
    public int init() {
        this.initialized = true;
        return 0;
    }

    @Override
    public int start(byte[] header, String path) {
        if (!this.initialized || this.out != null || header == null) {
            return -1;
        }
        File file = FileUtils.createMediaFile(path);
        if (file == null) {
            return -1;
        }
        try {
            this.out = new FileOutputStream(file);
            this.out.write(header);
        } catch (IOException e) {
            stop();
            return -1;
        }
        this.header = header;
        return 0;
    }

    @Override
    public int inputData(byte[] data, int dataLen) {
        if (this.out == null) {
            return -1;
        }
        if (dataLen == this.header.length && Arrays.equals(this.header, 0, dataLen, data, 0, dataLen)) {
            return 0;
        }
        try {
            this.out.write(data, 0, dataLen);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    @Override
    public int stop() {
        int result = 0;
        if (this.out != null) {
            try {
                this.out.close();
            } catch (IOException e) {
                result = -1;
            }
            this.out = null;
        }
        return result;
    }

    @Override
    public int release() {
        stop();
        this.initialized = false;
        this.header = null;
        return 0;
    }
}
