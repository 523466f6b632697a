/*
 * Abstract base for a decode client. It keeps the player port, the play configuration, the two
 * callbacks and a buffer of the last displayed frame, and leaves each abstract playback,
 * recording, capture and fish-eye operation to subclasses. In the helpers of this package,
 * PlaybackController returns 0 or an ErrorCodes value, and StreamHelper fills a buffer like
 * streamBuffer from the player's display callback.
 */
package com.hikvision.hatomplayer.decoder;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;

import com.hikvision.hatomplayer.PlayCallback;
import com.hikvision.hatomplayer.PlayConfig;
import com.hikvision.hatomplayer.core.JPEGData;
import com.hikvision.hatomplayer.core.StreamType;

import java.io.ByteArrayOutputStream;

public abstract class BaseDecodeClient {
    /**
     * Starts at -1; nothing in this class assigns it, so subclasses set it.
     */
    protected int                             playerPort     = -1;
    protected PlayConfig                      playConfig     = new PlayConfig();
    protected PlayCallback.PlayStatusCallback statusCallback = null;
    /**
     * Has no setter here, so only subclasses assign it.
     */
    protected PlayCallback.DecodeCallback     decodeCallback = null;
    // The frame the player displayed last.
    protected final ByteArrayOutputStream     streamBuffer   = new ByteArrayOutputStream();

    public void setStatusCallback(PlayCallback.PlayStatusCallback statusCallback) {
        this.statusCallback = statusCallback;
    }

    public void setPlayConfig(PlayConfig playConfig) {
        this.playConfig = playConfig;
    }

    public abstract int closeDigitalZoom();

    /**
     * PlaybackController's version rounds the speed to a power of two.
     */
    public abstract int setPlaySpeed(double speed);

    public abstract int setExpectedFrameRate(float rate);

    public abstract int setDecodeThreadNum(int num);

    public abstract int openFishEyeMode(int mode, int index);

    public abstract int openDigitalZoom(Rect srcRect, Rect dstRect);

    public abstract int setTextureWindow(SurfaceTexture texture);

    public abstract int setHolderWindow(SurfaceHolder holder);

    public abstract int playFile(String mediaFilePath);

    public abstract int capturePicture(String savePath, String thumbPath);

    public abstract int setAudioEnabled(boolean open);

    public abstract int handleFishEyePtz(boolean isZooming, float zoomX, float zoomY, float moveX, float moveY);

    public abstract int inputData(byte[] pData, int dataLen, StreamType streamType);

    /**
     * The only abstract operation with no result, so it reports no error code.
     */
    public abstract void setPtzPosition(float posX, float posY, int width, int height);

    public abstract int fastForward();

    public abstract int setTextureVideoWindow(SurfaceTexture texture);

    public abstract int setHolderVideoWindow(SurfaceHolder holder);

    public abstract int startRecordToPath(String path);

    public abstract int setFishEyeMode(boolean enabled);

    public abstract int inputHeaderData(byte[] pData, int dataLen, StreamType streamType);

    public abstract int getFrameRate();

    public abstract int startRecord(String mediaFilePath);

    public abstract JPEGData getJPEGData();

    public abstract long getOsdTime();

    public abstract int getPlayPosition();

    public abstract long getFileTime();

    public abstract long getInputBytes();

    public abstract int pause();

    public abstract int resetBuffer();

    public abstract int resetSourceBuffer();

    public abstract int resume();

    public abstract int slowPlay();

    public abstract int stop();

    public abstract int stopRecord();
}
