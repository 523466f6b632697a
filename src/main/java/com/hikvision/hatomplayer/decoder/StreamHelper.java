/*
 * Connects a player port to callbacks and reads pictures from it. setPrivateData switches
 * private-data rendering and sets the watermark callback. setDisplayCallback keeps a copy of each
 * displayed frame in a caller-owned buffer. getJPEGData asks the player for a JPEG of the current
 * picture.
 */
package com.hikvision.hatomplayer.decoder;

import com.hikvision.hatomplayer.PlayCallback;
import com.hikvision.hatomplayer.core.JPEGData;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.MediaPlayer.PlayM4.Player;
import org.MediaPlayer.PlayM4.PlayerCallBack;

public class StreamHelper {
    // Every kind of private data the player can render: intelligent info, motion, POS, pictures, fire, temperature.
    private static final int PRIVATE_DATA_ALL = 0x3F;

    public static void setPrivateData(int port, boolean privateData, boolean waterOn,
                                      final PlayCallback.DecodeCallback decodeCallback) {
        Player.getInstance().renderPrivateData(port, PRIVATE_DATA_ALL, privateData);
        PlayerCallBack.PlayerCheckWatermarkCB watermarkCB = null;
        // Without waterOn or a callback, null is passed, so this call registers no watermark
        // listener.
        if (waterOn && decodeCallback != null) {
            watermarkCB = new PlayerCallBack.PlayerCheckWatermarkCB() {
                @Override
                public void onCheckWatermark(int nPort, byte[] data, int dataLen) {
                    // Copies only dataLen bytes into a new array, so the receiver gets an
                    // exact-length array of its own.
                    decodeCallback.onWatermark(Arrays.copyOf(data, dataLen));
                }
            };
        }
        Player.getInstance().setCheckWatermarkCallBack(port, watermarkCB);
    }

    // streamBuffer keeps the frame last displayed.
    public static boolean setDisplayCallback(int port, final ByteArrayOutputStream streamBuffer) {
        synchronized (streamBuffer) {
            // Emptied before the new callback is set, so a frame from an earlier registration
            // isn't read as current.
            streamBuffer.reset();
        }
        return Player.getInstance().setDisplayCB(port, new PlayerCallBack.PlayerDisplayCB() {
            @Override
            public void onDisplay(int nPort, byte[] data, int dataLen, int width, int height, int frameTime,
                                  int dataType, int reserved) {
                synchronized (streamBuffer) {
                    // Resetting and then writing under the caller's lock keeps exactly the newest
                    // frame.
                    streamBuffer.reset();
                    streamBuffer.write(data, 0, dataLen);
                }
            }
        });
    }

    public static JPEGData getJPEGData(int port) {
        Player.MPInteger width = new Player.MPInteger();
        Player.MPInteger height = new Player.MPInteger();
        if (!Player.getInstance().getPictureSize(port, width, height)) {
            return null;
        }
        // A JPEG of the picture is smaller than its raw YUV frame.
        int bufferSize = width.value * height.value * 3 / 2;
        byte[] buffer = new byte[bufferSize];
        Player.MPInteger jpegSize = new Player.MPInteger();
        if (!Player.getInstance().getJPEG(port, buffer, bufferSize, jpegSize)) {
            return null;
        }
        return new JPEGData(buffer, jpegSize.value);
    }
}
