/*
 * Drives the PlayM4 Player for one video source, with each native operation tied to the port
 * number in playerPort: -1 means no stream is open. Live streams start in inputHeaderData, which
 * opens a port and begins playback, and inputData then feeds payload bytes to that port. Files go
 * through PlaybackController and are marked by filePlaying. Rendering targets a SurfaceTexture or
 * a SurfaceHolder; the private helpers try the texture first and fall back to the holder.
 * Recording, fisheye correction (FEC) and digital zoom act on the open port, and stop() tears
 * everything down in a fixed order.
 */
package com.hikvision.hatomplayer.decoder;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;

import com.hikvision.hatomplayer.PlayCallback;
import com.hikvision.hatomplayer.PlayConfig;
import com.hikvision.hatomplayer.core.CorrectType;
import com.hikvision.hatomplayer.core.JPEGData;
import com.hikvision.hatomplayer.core.StreamType;
import com.hikvision.hatomplayer.format.FormatClient;
import com.hikvision.hatomplayer.format.HikFormatClient;
import com.hikvision.hatomplayer.log.LogUtil;
import com.hikvision.hatomplayer.util.FileUtils;
import com.hikvision.hatomplayer.util.ParamChecker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.MediaPlayer.PlayM4.Player;
import org.MediaPlayer.PlayM4.PlayerCallBack;

public class HikDecoderClient extends BaseDecodeClient {
    /**
     * True between a successful enableFEC and a successful releaseFishEye; openFishEyeMode refuses
     * to run while it is false.
     */
    private boolean                        fishEyeEnabled   = false;
    /**
     * Correction mode last accepted by openFishEyeMode; setPtzPosition and handleFishEyePtz both
     * switch on it to decide how gestures are interpreted.
     */
    @CorrectType
    private int                            correctType;
    /**
     * Header of the currently open live stream, stored only after openHeaderStream succeeds; used
     * to skip re-opening on an identical header and passed to the recorder as the file header.
     */
    private byte[]                         headerData       = null;
    /**
     * Set by either pre-record callback once data reaches the recorder or file, and cleared by
     * stopRecord.
     */
    private boolean                        recordWritten    = false;
    /**
     * Set by startRecord or startRecordToPath; stop() checks it so an active recording is closed
     * before the port goes away.
     */
    private boolean                        recordStarted    = false;
    /**
     * FEC sub-port returned by getPortFEC, or -1 when no corrected view is bound.
     */
    private int                            fecPort          = -1;
    /**
     * At most one of these two is non-null after setTextureWindow or setHolderWindow; the texture
     * is checked first everywhere.
     */
    private SurfaceTexture                 surfaceTexture   = null;
    private SurfaceHolder                  surfaceHolder    = null;
    /**
     * Used only by the startRecordToPath route; recordFile is created up front and the stream is
     * opened lazily on the first callback.
     */
    private FileOutputStream               recordStream     = null;
    private File                           recordFile       = null;
    /**
     * Running total of bytes passed to inputData, counted before the native call so failed inputs
     * are included; nothing in this class resets it.
     */
    private long                           inputBytes       = 0;
    /**
     * Both objects are cached and reused by getOsdTime to avoid allocating on every poll.
     */
    private Calendar                       calendar         = null;
    private Player.MPSystemTime            systemTime       = null;
    /**
     * Frame size supplied by setPtzPosition; handleFishEyePtz divides gesture distances by these,
     * so they must be non-zero before any gesture is handled.
     */
    private int                            videoWidth       = 0;
    private int                            videoHeight      = 0;
    /**
     * Gesture start point: normalized to 0..1 in PTZ mode but kept in raw pixels in the other
     * modes.
     */
    private Player.PTZ_PARAM               currentPtz       = null;
    /**
     * Output holder for the normalized target point sent to setPTZ2Window.
     */
    private Player.PTZ_PARAM               targetPtz        = null;
    /**
     * True from playFile until stop(); selects the PlaybackController route for speed, position,
     * file time and stopping.
     */
    private boolean                        filePlaying      = false;
    private PlaybackController             playbackController = new PlaybackController();
    private FormatClient                   recorder         = new HikFormatClient();
    /**
     * Snapshot of the FEC parameters read by setPtzPosition; handleFishEyePtz uses its ptzParam
     * and wideScanOffset as the base that each gesture moves from.
     */
    private Player.FISHEYE_PARAM           fishEyeParam;
    /**
     * Out-parameters that setPTZ2Window fills with the window position handed on to setFecParams.
     */
    private Player.MPFloat                 windowPtzX;
    private Player.MPFloat                 windowPtzY;

    /**
     * Builds a single rotation element (axis components plus value) and applies it to the FEC
     * sub-port. Returns 0 on success, or the raw getLastError code without ErrorCodes.convert.
     */
    private int rotateFish3D(float axisX, float axisY, float axisZ, float value, int transCount) {
        Player.SRTRANS_PARAM srTransParam = new Player.SRTRANS_PARAM();
        srTransParam.srtransElement = new Player.SRTRANS_ELEMENT();
        srTransParam.srtransElement.fAxisX = axisX;
        srTransParam.srtransElement.fAxisY = axisY;
        srTransParam.srtransElement.fAxisZ = axisZ;
        srTransParam.srtransElement.fValue = value;
        srTransParam.nTransCount = transCount;
        if (Player.getInstance().setFish3DRotate(playerPort, fecPort, srTransParam)) {
            return 0;
        } else {
            int errorCode = Player.getInstance().getLastError(playerPort);
            LogUtil.error("setFish3DRotate is failed with: Port=" + playerPort + " , ErrorCode is = " + errorCode);
            return errorCode;
        }
    }

    /**
     * Packs one FISHEYE_PARAM: mode becomes updateType and tells the library which fields to
     * apply; unused fields are passed as 0. Returns 0 or the raw getLastError code.
     */
    private int setFecParams(int mode, float zoom, float offset, float ptzPositionX, float ptzPositionY, float
            radiusLeft, float radiusTop, float radiusRight, float radiusBottom) {
        Player.PTZ_PARAM ptzParam = new Player.PTZ_PARAM();
        ptzParam.ptzPositionX = ptzPositionX;
        ptzParam.ptzPositionY = ptzPositionY;
        Player.CYCLE_PARAM cycleParam = new Player.CYCLE_PARAM();
        cycleParam.radiusLeft = radiusLeft;
        cycleParam.radiusRight = radiusRight;
        cycleParam.radiusTop = radiusTop;
        cycleParam.radiusBottom = radiusBottom;
        Player.FISHEYE_PARAM fecParam = new Player.FISHEYE_PARAM();
        fecParam.updateType = mode;
        fecParam.zoom = zoom;
        fecParam.wideScanOffset = offset;
        fecParam.ptzParam = ptzParam;
        fecParam.cycleParam = cycleParam;
        if (Player.getInstance().setParamFEC(playerPort, fecPort, fecParam)) {
            return 0;
        } else {
            int errorCode = Player.getInstance().getLastError(playerPort);
            LogUtil.error("setParamFEC is failed! Port=" + playerPort + " , ErrorCode is = " + errorCode);
            return errorCode;
        }
    }

    /**
     * Recorder route: init, start with the stored stream header, enable pre-record on the port,
     * then register the data callback. Each failure undoes the earlier steps in reverse order, so
     * a failed call leaves neither the recorder nor the port flag active.
     */
    private int startPreRecord(String mediaFilePath, int port) {
        if (this.recorder.init() == -1) {
            return -1;
        }
        if (this.recorder.start(this.headerData, mediaFilePath) == -1) {
            this.recorder.stop();
            this.recorder.release();
            LogUtil.error("HikFormatClient start failed");
            return -1;
        }
        // The pre-record flag is what makes the player produce data for the callback registered
        // below.
        if (!Player.getInstance().setPreRecordFlag(port, true)) {
            int errorCode = ErrorCodes.convert(Player.getInstance().getLastError(port));
            LogUtil.error("Player setPreRecordFlag fail! mErrorCode is " + errorCode);
            this.recorder.stop();
            this.recorder.release();
            return errorCode;
        }
        // The callback compares nPort with the current playerPort, so data still arriving for a
        // port that has since been replaced is dropped.
        if (!Player.getInstance().setPreRecordCallBack(port, new PlayerCallBack.PlayerPreRecordCB() {
            @Override
            public void onPreRecord(int nPort, byte[] pData, int dataLen) {
                if (nPort == HikDecoderClient.this.playerPort) {
                    HikDecoderClient.this.recorder.inputData(pData, dataLen);
                    HikDecoderClient.this.recordWritten = true;
                }
            }
        })) {
            int errorCode = ErrorCodes.convert(Player.getInstance().getLastError(port));
            LogUtil.error("Player setPreRecordCallBack fail! mErrorCode is " + errorCode);
            // Turns the flag back off, since without a callback the port would produce pre-record
            // data with nowhere to send it.
            Player.getInstance().setPreRecordFlag(port, false);
            this.recorder.stop();
            this.recorder.release();
            return errorCode;
        }
        return 0;
    }

    /**
     * Applies a display region to the bound surface; returns false with no native call when
     * neither surface is set.
     */
    private boolean applyDisplayRegion(int port, int mode, Player.MPRect rect, int amcMode) {
        if (this.surfaceTexture != null) {
            return Player.getInstance().setDisplayRegionEx(port, mode, rect, this.surfaceTexture, amcMode);
        }
        return this.surfaceHolder != null && Player.getInstance().setDisplayRegion(port, mode, rect, this
                .surfaceHolder, amcMode);
    }

    /**
     * Writes one callback chunk to recordFile and returns false if opening or writing throws; on
     * failure the stream is closed.
     */
    private boolean writeRecordData(byte[] pData, int dataLen) {
        boolean retVal = true;
        try {
            // Opened here rather than in openRecordFile, so the file receives data only after the
            // first pre-record callback arrives.
            if (this.recordStream == null) {
                this.recordStream = new FileOutputStream(this.recordFile);
            }
            this.recordStream.write(pData, 0, dataLen);
        } catch (Exception e1) {
            e1.printStackTrace();
            if (this.recordStream != null) {
                try {
                    this.recordStream.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
                LogUtil.error("录像写流数据失败了");
            }
            retVal = false;
        }
        return retVal;
    }

    /**
     * Raw-file route: creates the target file, enables pre-record and installs a callback that
     * appends each chunk through writeRecordData. Returns 0 or a converted error code.
     */
    private int openRecordFile(String path, int port) {
        this.recordFile = FileUtils.createMediaFile(path);
        if (this.recordFile == null) {
            LogUtil.error("Player create mediaFile failed!");
            return -1;
        }
        if (!Player.getInstance().setPreRecordFlag(port, true)) {
            int errorCode = ErrorCodes.convert(Player.getInstance().getLastError(port));
            LogUtil.error("Player setPreRecordFlag fail! mErrorCode is " + errorCode);
            // Clearing recordFile on failure also stops any late callback, which checks it for
            // null before writing.
            this.recordFile = null;
            return errorCode;
        } else if (!Player.getInstance().setPreRecordCallBack(port, new PlayerCallBack.PlayerPreRecordCB() {
            @Override
            public void onPreRecord(int nPort, byte[] pData, int dataLen) {
                if (nPort == HikDecoderClient.this.playerPort && HikDecoderClient.this.recordFile != null) {
                    HikDecoderClient.this.writeRecordData(pData, dataLen);
                    HikDecoderClient.this.recordWritten = true;
                }
            }
        })) {
            int errorCode = ErrorCodes.convert(Player.getInstance().getLastError(port));
            LogUtil.error("Player setPreRecordCallBack fail! mErrorCode is " + errorCode);
            Player.getInstance().setPreRecordFlag(port, false);
            this.recordFile = null;
            return errorCode;
        } else {
            return 0;
        }
    }

    /**
     * Starts rendering on the bound surface; false if no surface has been set.
     */
    private boolean startPlayback(int port) {
        if (this.surfaceTexture != null) {
            return Player.getInstance().playEx(port, this.surfaceTexture);
        }
        return this.surfaceHolder != null && Player.getInstance().play(port, this.surfaceHolder);
    }

    /**
     * Binds the surface to a sub-port of the main port; openFishEyeMode uses it to route FEC
     * output to the window.
     */
    private boolean setWindow(int port, int subPort) {
        if (this.surfaceTexture != null) {
            return Player.getInstance().setWndEx(port, subPort, this.surfaceTexture);
        }
        return this.surfaceHolder != null && Player.getInstance().setWnd(port, subPort, this.surfaceHolder);
    }

    /**
     * Opens a fresh port for a new header, in this order: release any old port, get a port, set
     * the open mode, apply the key, open the stream, configure decoding, register the display
     * callback, play. playerPort and headerData are committed only when play succeeds; any earlier
     * failure closes and frees the new port and returns a converted error.
     */
    private int openHeaderStream(byte[] pData, int dataLen, StreamType streamType) {
        // Flushes and fully frees the previous stream first, so only one port is ever held.
        if (this.playerPort != -1) {
            Player.getInstance().resetSourceBuffer(this.playerPort);
            stopAndFreePort();
        }
        int port = Player.getInstance().getPort();
        if (-1 == port) {
            LogUtil.error("handleHeaderData fail! Player getPort is -1");
            return -1;
        }
        // Open mode 0 for STREAM_REAL_PLAY, 1 for every other StreamType.
        if (!Player.getInstance().setStreamOpenMode(port, streamType == StreamType.STREAM_REAL_PLAY ? 0 : 1)) {
            int errorCode = ErrorCodes.convert(Player.getInstance().getLastError(port));
            LogUtil.error("handleHeaderData failed! Port=" + port + " ,setStreamOpenMode() ErrorCode is = " +
                    errorCode);
            Player.getInstance().freePort(port);
            return errorCode;
        }
        String secretKey = this.playConfig.secretKey;
        // The key is applied only when playConfig.secretKey is non-empty.
        if (!TextUtils.isEmpty(secretKey)) {
            Player.getInstance().setSecretKey(port, 1, secretKey.getBytes(), 128);
        }
        if (Player.getInstance().openStream(port, pData, dataLen, 5242880)) {
            Player.getInstance().skipErrorData(port, 1);
            Player.getInstance().setHardDecode(port, this.playConfig.hardDecode ? 1 : 0);
            LogUtil.info("setHardDecode is " + (this.playConfig.hardDecode ? "Hard decode!" : "Soft decode！") + "Port=" +
                    port);
            // Private-data handling and the decode callback have to be in place before playback
            // starts.
            StreamHelper.setPrivateData(port, this.playConfig.privateData, this.playConfig.waterConfig != null,
                    this.decodeCallback);
            int errorCode;
            // Display frames go to the inherited streamBuffer; if this registration fails,
            // playback is never started.
            if (!StreamHelper.setDisplayCallback(port, this.streamBuffer)) {
                errorCode = ErrorCodes.convert(Player.getInstance().getLastError(port));
                LogUtil.error("handleHeaderData failed! Port=" + port + " ,setDisplayCB() ErrorCode is = " +
                        errorCode);
            } else if (startPlayback(port)) {
                // Stored only now, so an earlier failure leaves playerPort at -1 (the old port was
                // already freed) and headerData unchanged.
                this.playerPort = port;
                this.headerData = pData;
                LogUtil.info("Hi boy！Next, PlayerPort=" + this.playerPort + "   will decode and play video！");
                return 0;
            } else {
                errorCode = ErrorCodes.convert(Player.getInstance().getLastError(port));
                LogUtil.error("handleHeaderData failed! Port=" + port + " ,playEx() ErrorCode is = " + errorCode);
            }
            // Shared cleanup for a failed display callback or a failed start; the stream was
            // opened, so it is closed before the port is freed.
            Player.getInstance().closeStream(port);
            Player.getInstance().freePort(port);
            return errorCode;
        }
        int errorCode = ErrorCodes.convert(Player.getInstance().getLastError(port));
        LogUtil.error("handleHeaderData failed! Port=" + port + " ,openStream() ErrorCode is = " + errorCode);
        Player.getInstance().freePort(port);
        return errorCode;
    }

    // Detaches the video window of the main port before it is bound to a FEC port.
    private boolean clearVideoWindow(int port) {
        if (this.surfaceTexture != null) {
            return Player.getInstance().setVideoWindowEx(port, 0, null);
        }
        return this.surfaceHolder != null && Player.getInstance().setVideoWindow(port, 0, null);
    }

    /**
     * Binds the surface to a display region of the port; region 0 is the main window, as restored
     * by releaseFishEye.
     */
    private boolean setVideoWindow(int port, int regionNum) {
        if (this.surfaceTexture != null) {
            return Player.getInstance().setVideoWindowEx(port, regionNum, this.surfaceTexture);
        }
        return this.surfaceHolder != null && Player.getInstance().setVideoWindow(port, regionNum, this.surfaceHolder);
    }

    /**
     * Removes the FEC sub-port, disables FEC and rebinds the surface to region 0. If any step
     * fails it returns the converted error with fishEyeEnabled and fecPort unchanged; the cached
     * PTZ holders are cleared only on full success.
     */
    private int releaseFishEye() {
        if (-1 == this.playerPort) {
            return 0;
        }
        if (!Player.getInstance().delPortFEC(this.playerPort, this.fecPort)) {
            return ErrorCodes.convert(Player.getInstance().getLastError(this.playerPort));
        }
        if (!Player.getInstance().disableFEC(this.playerPort)) {
            return ErrorCodes.convert(Player.getInstance().getLastError(this.playerPort));
        }
        if (!setVideoWindow(this.playerPort, 0)) {
            return ErrorCodes.convert(Player.getInstance().getLastError(this.playerPort));
        }
        // Dropping these holders means setPtzPosition must run again before gestures are handled
        // in a new fisheye session.
        this.fecPort = -1;
        this.fishEyeEnabled = false;
        this.currentPtz = null;
        this.targetPtz = null;
        this.windowPtzX = null;
        this.windowPtzY = null;
        return 0;
    }

    /**
     * Returns the library's current FEC parameters for the sub-port; each nested struct is
     * allocated first because getParamFEC fills them in place.
     */
    private Player.FISHEYE_PARAM readFishEyeParam() {
        Player.FISHEYE_PARAM fishEyeParam = new Player.FISHEYE_PARAM();
        fishEyeParam.cycleParam = new Player.CYCLE_PARAM();
        fishEyeParam.ptzParam = new Player.PTZ_PARAM();
        // On failure this only logs and still returns the object, with whatever field values it
        // holds.
        if (!Player.getInstance().getParamFEC(this.playerPort, this.fecPort, fishEyeParam)) {
            int errorCode = Player.getInstance().getLastError(this.playerPort);
            LogUtil.error("getParamFEC is failed!Port=" + this.playerPort + " , ErrorCode is = " + errorCode);
        }
        return fishEyeParam;
    }

    /**
     * Releases the live port in order: FEC, stop, hard decode off, close stream, free port.
     * playerPort becomes -1 only when freePort succeeds, so an early failure keeps the port number
     * for a later retry.
     */
    private int stopAndFreePort() {
        if (-1 == this.playerPort) {
            return 0;
        }
        // The FEC result is ignored, so teardown goes on even when fisheye cleanup fails.
        if (this.fishEyeEnabled) {
            releaseFishEye();
        }
        int errorCode;
        if (!Player.getInstance().stop(this.playerPort)) {
            errorCode = ErrorCodes.convert(Player.getInstance().getLastError(this.playerPort));
            LogUtil.error("Player stop() failed! PlayerPort=" + this.playerPort + ",mErrorCode is " +
                    errorCode);
            return errorCode;
        }
        // Hard decoding is switched off only when the config enabled it, before closeStream.
        if (this.playConfig.hardDecode) {
            Player.getInstance().setHardDecode(this.playerPort, 0);
        }
        if (!Player.getInstance().closeStream(this.playerPort)) {
            errorCode = ErrorCodes.convert(Player.getInstance().getLastError(this.playerPort));
            LogUtil.error("Player closeStream() failed! PlayerPort=" + this.playerPort + ",mErrorCode is " +
                    errorCode);
            return errorCode;
        } else if (Player.getInstance().freePort(this.playerPort)) {
            LogUtil.info("PlayerPort=" + this.playerPort + "，releasePlayerPort success!");
            this.playerPort = -1;
            return 0;
        } else {
            errorCode = ErrorCodes.convert(Player.getInstance().getLastError(this.playerPort));
            LogUtil.error("Player freePort() failed! PlayerPort=" + this.playerPort + ",mErrorCode is " +
                    errorCode);
            return errorCode;
        }
    }

    /**
     * Enables FEC on the open port; returns -1 with no port, and 0 with no native call if FEC is
     * already on. openFishEyeMode needs this to have succeeded first.
     */
    private int enableFishEye() {
        if (-1 == this.playerPort) {
            return -1;
        }
        if (this.fishEyeEnabled) {
            return 0;
        }
        if (Player.getInstance().enableFEC(this.playerPort)) {
            this.fishEyeEnabled = true;
            return 0;
        }
        int errorCode = ErrorCodes.convert(Player.getInstance().getLastError(this.playerPort));
        this.fishEyeEnabled = false;
        LogUtil.error("setFishEyeMode failed! Port=" + this.playerPort + " ,enableFEC() ErrorCode is = " +
                errorCode);
        return errorCode;
    }

    /**
     * Flushes and closes the raw recording stream and clears both fields; a close error is
     * printed, not returned.
     */
    private void closeRecordFile() {
        if (this.recordStream != null) {
            try {
                this.recordStream.flush();
            } catch (IOException e1) {
                e1.printStackTrace();
            } finally {
                try {
                    this.recordStream.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
                this.recordStream = null;
                this.recordFile = null;
            }
        }
    }

    /**
     * Passing a null rect with mode 0 clears the region set by openDigitalZoom and restores the
     * full picture.
     */
    @Override
    public int closeDigitalZoom() {
        if (-1 == this.playerPort) {
            LogUtil.info("Current PlayerPort is -1, closeDigitalZoom invalid!");
            return -1;
        } else if (applyDisplayRegion(this.playerPort, 0, null, 1)) {
            LogUtil.info("Player closeDigitalZoom success! playerPort=" + this.playerPort);
            return 0;
        } else {
            int errorCode = ErrorCodes.convert(Player.getInstance().getLastError(this.playerPort));
            LogUtil.error("setDisplayRegion failed! Port=" + this.playerPort + "，ErrorCode = " +
                    errorCode + "，closeDigitalZoom failed");
            return errorCode;
        }
    }

    /**
     * Speed changes apply only to file playback; for a live stream this returns 0 and does
     * nothing.
     */
    @Override
    public int setPlaySpeed(double speed) {
        if (this.filePlaying) {
            return this.playbackController.setPlaySpeed(this.playerPort, speed);
        }
        return 0;
    }

    /**
     * Returns -1 when no port is open, or when getDecoderType reports 1. A failing native call
     * yields the raw getLastError code.
     */
    @Override
    public int setExpectedFrameRate(float rate) {
        if (-1 == this.playerPort) {
            LogUtil.info("Current PlayerPort is -1, setExpectedFrameRate invalid!");
            return -1;
        } else if (Player.getInstance().getDecoderType(this.playerPort) == 1) {
            LogUtil.error("current DecodeType is HardDecode,do not support setExpectedFrameRate");
            return -1;
        } else if (Player.getInstance().setExpectedFrameRate(this.playerPort, rate, 1)) {
            return 0;
        } else {
            int errorCode = Player.getInstance().getLastError(this.playerPort);
            LogUtil.error("setExpectedFrameRate failed with: Port=" + this.playerPort + " , ErrorCode is = " +
                    errorCode);
            return errorCode;
        }
    }

    /**
     * Sets the native decode thread count; subject to the same port and decoder-type checks as
     * setExpectedFrameRate.
     */
    @Override
    public int setDecodeThreadNum(int num) {
        if (-1 == this.playerPort) {
            LogUtil.info("Current PlayerPort is -1, setDecodeThreadNum invalid!");
            return -1;
        } else if (Player.getInstance().getDecoderType(this.playerPort) == 1) {
            LogUtil.error("current DecodeType is HardDecode,do not support setDecodeThreadNum");
            return -1;
        } else {
            // Clamps to 1..8 before the call: a request of 12 becomes 8, and 0 or a negative value
            // becomes 1.
            if (num > 8) {
                num = 8;
            }
            if (num < 1) {
                num = 1;
            }
            if (Player.getInstance().setDecodeThreadNumber(this.playerPort, num)) {
                return 0;
            }
            int errorCode = Player.getInstance().getLastError(this.playerPort);
            LogUtil.error("setDecodeThreadNum failed with: Port=" + this.playerPort + " , ErrorCode is = " +
                    errorCode);
            return errorCode;
        }
    }

    /**
     * Binds the surface to an FEC sub-port for the given correction mode and view index. Requires
     * an open port and setFishEyeMode(true) first; otherwise returns -1. On success fecPort and
     * correctType hold the new mode; on failure the sub-port is deleted and FEC is disabled.
     */
    @Override
    public int openFishEyeMode(int mode, int index) {
        int errorCode;
        if (-1 == this.playerPort) {
            LogUtil.info("Current PlayerPort is -1, openFishEyeMode invalid!");
            return -1;
        } else if (!this.fishEyeEnabled) {
            return -1;
        } else {
            int fishEyePort;
            // Only one FEC sub-port is kept, so an existing one is deleted before a new mode is
            // opened.
            if (-1 != this.fecPort) {
                LogUtil.info("PortFEC:" + this.fecPort + "--->Current playing FEC ，deleting this port" +
                        "........................");
                Player.getInstance().delPortFEC(this.playerPort, this.fecPort);
                this.fecPort = -1;
            }
            fishEyePort = Player.getInstance().getPortFEC(this.playerPort, index, mode);
            LogUtil.error("openFishEyeMode Player getPortFEC=" + fishEyePort);
            // Sub-ports outside 2..5 are treated as invalid and FEC is disabled, yet the steps
            // below still run with that value.
            if (fishEyePort > 5 || fishEyePort < 2) {
                Player.getInstance().disableFEC(this.playerPort);
                this.fishEyeEnabled = false;
            }
            // The main window is detached before the sub-port window is bound.
            if (!clearVideoWindow(this.playerPort)) {
                errorCode = ErrorCodes.convert(Player.getInstance().getLastError(this.playerPort));
                LogUtil.error("openFishEyeMode failed! Port=" + this.playerPort + " ,setWnd() ErrorCode is = " +
                        errorCode);
                Player.getInstance().delPortFEC(this.playerPort, fishEyePort);
                Player.getInstance().disableFEC(this.playerPort);
                this.fishEyeEnabled = false;
            } else if (setWindow(this.playerPort, fishEyePort)) {
                // correctType changes only here, after the window is bound, so gestures keep their
                // old meaning when opening fails.
                this.fecPort = fishEyePort;
                this.correctType = mode;
                LogUtil.info("openFishEyeMode success! FishEyePort=" + this.fecPort);
                return 0;
            } else {
                errorCode = ErrorCodes.convert(Player.getInstance().getLastError(this.playerPort));
                LogUtil.error("openFishEyeMode failed! Port=" + this.playerPort + " ,setWnd() ErrorCode is = " +
                        errorCode);
                Player.getInstance().delPortFEC(this.playerPort, fishEyePort);
                Player.getInstance().disableFEC(this.playerPort);
                this.fishEyeEnabled = false;
                // Rebinds the surface to region 0 so the uncorrected picture shows again after a
                // failed bind.
                setVideoWindow(this.playerPort, 0);
            }
            return errorCode;
        }
    }

    /**
     * Converts a screen-space zoom (srcRect placed inside dstRect) into a region of the decoded
     * picture and applies it. Throws on a null rect, returns -1 with no port, and otherwise
     * returns 0 or a converted error from getPictureSize or the region call.
     */
    @Override
    public int openDigitalZoom(Rect srcRect, Rect dstRect) {
        ParamChecker.checkNotNull(srcRect, "Rect is null");
        ParamChecker.checkNotNull(dstRect, "Rect is null");
        int errorCode;
        if (-1 == this.playerPort) {
            LogUtil.info("Current PlayerPort is -1, openDigitalZoom invalid!");
            return -1;
        }
        Player.MPInteger nWidth = new Player.MPInteger();
        Player.MPInteger nHeight = new Player.MPInteger();
        if (Player.getInstance().getPictureSize(this.playerPort, nWidth, nHeight)) {
            // Maps srcRect inside dstRect onto the picture; both sizes are scaled by the width ratio.
            float scale = (float) ((double) srcRect.width() / dstRect.width());
            float scaleX = nWidth.value * scale;
            float scaleY = scale * nHeight.value;
            // Offsets come from the gap between the two rects' left and top edges, scaled by the
            // picture/view ratio. Example: 1920x1080 picture, dstRect 800x600 at (0,0), srcRect
            // 400 wide at (200,100): scale 0.5, size 960x540, offset (480,180), region
            // (480,180)-(1440,720).
            float transX = (float) ((double) (nWidth.value * Math.abs(dstRect.left - srcRect.left)) /
                    dstRect.width());
            float transY = (float) ((double) (nHeight.value * Math.abs(dstRect.top - srcRect.top)) /
                    dstRect.height());
            Player.MPRect tempRect = new Player.MPRect();
            tempRect.left = 0;
            tempRect.top = 0;
            tempRect.right = nWidth.value;
            tempRect.bottom = nHeight.value;
            Player.MPRect rect = new Player.MPRect();
            // The float bounds are truncated to int, so fractional pixels are dropped.
            rect.left = (int) transX;
            rect.top = (int) transY;
            rect.right = (int) (scaleX + transX);
            rect.bottom = (int) (scaleY + transY);
            if (applyDisplayRegion(this.playerPort, 0, rect, 1)) {
                LogUtil.info("Player openDigitalZoom success! playerPort=" + this.playerPort);
                return 0;
            }
            errorCode = ErrorCodes.convert(Player.getInstance().getLastError(this.playerPort));
            LogUtil.error("setDisplayRegion failed! Port=" + this.playerPort + "，ErrorCode = " +
                    errorCode + "，openDigitalZoom failed");
        } else {
            errorCode = ErrorCodes.convert(Player.getInstance().getLastError(this.playerPort));
            LogUtil.error("getPictureSize failed! Port=" + this.playerPort + "，ErrorCode = " + errorCode);
        }
        return errorCode;
    }

    /**
     * Records the target for later play and window calls and forwards it to the file controller;
     * an already-open live port is not rebound here.
     */
    @Override
    public int setTextureWindow(SurfaceTexture texture) {
        this.surfaceTexture = texture;
        this.surfaceHolder = null;
        this.playbackController.setSurfaceTexture(texture);
        return 0;
    }

    /**
     * Holder counterpart of setTextureWindow; clearing the texture makes helpers use this holder.
     */
    @Override
    public int setHolderWindow(SurfaceHolder holder) {
        this.surfaceTexture = null;
        this.surfaceHolder = holder;
        this.playbackController.setSurfaceHolder(holder);
        return 0;
    }

    /**
     * Plays a local file on a newly allocated port through PlaybackController. Any current session
     * is stopped first; an empty path throws NullPointerException; -1 is returned when no port is
     * available.
     */
    @Override
    public int playFile(String mediaFilePath) {
        // Stopping first means any recording is closed and the live or file port is released
        // before a new one is taken.
        if (-1 != this.playerPort) {
            stop();
        }
        if (TextUtils.isEmpty(mediaFilePath)) {
            throw new NullPointerException("playFile fail! filePath is null");
        }
        int port = Player.getInstance().getPort();
        if (port == -1) {
            return -1;
        }
        // filePlaying is set before the controller call, so stop() takes the file route even if
        // playFile then fails.
        this.playerPort = port;
        this.filePlaying = true;
        return this.playbackController.playFile(this.playerPort, mediaFilePath);
    }

    /**
     * Saves one decoded frame as a picture and, optionally, a thumbnail. At least one path must be
     * non-empty; success depends only on the main picture, and a thumbnail failure is just logged.
     */
    @Override
    public int capturePicture(String savePath, String thumbPath) {
        if (-1 == this.playerPort) {
            LogUtil.info("Current PlayerPort is -1, capture invalid!");
            return -1;
        } else if (TextUtils.isEmpty(savePath) && TextUtils.isEmpty(thumbPath)) {
            LogUtil.error("Player captureBitmap failed, path is empty!");
            return -1;
        } else {
            JPEGData jpegData = getJPEGData();
            if (jpegData == null) {
                LogUtil.error("Player captureBitmap getJPEGData failed !");
                return -1;
            } else if (FileUtils.createPictureFile(savePath, jpegData)) {
                if (!FileUtils.createThumbnailFile(thumbPath, jpegData)) {
                    LogUtil.error("Player createThumbnailFile failed !");
                }
                Log.d("HikDecoderClient", "Player createPictureFile success ! bitmapPath = " + savePath);
                return 0;
            } else {
                LogUtil.error("Player createPictureFile failed !");
                return -1;
            }
        }
    }

    /**
     * Turns audio on for this port or off; stopSound takes no port argument. Returns -1 with no
     * port, otherwise 0 or a converted error.
     */
    @Override
    public int setAudioEnabled(boolean open) {
        if (-1 == this.playerPort) {
            LogUtil.error("Current PlayerPort is -1, openAudio invalid!");
            return -1;
        } else if (open) {
            if (Player.getInstance().playSound(this.playerPort)) {
                LogUtil.info("声音操作 success! playerPort=" + this.playerPort);
                return 0;
            }
            int errorCode = ErrorCodes.convert(Player.getInstance().getLastError(this.playerPort));
            LogUtil.error("playSound failed! Port=" + this.playerPort + "，ErrorCode = " + errorCode);
            return errorCode;
        } else if (Player.getInstance().stopSound()) {
            LogUtil.info("声音操作 success! playerPort=" + this.playerPort);
            return 0;
        } else {
            int errorCode = ErrorCodes.convert(Player.getInstance().getLastError(this.playerPort));
            LogUtil.error("stopSound failed! Port=" + this.playerPort + "，ErrorCode = " + errorCode);
            return errorCode;
        }
    }

    /**
     * Converts a touch gesture into an FEC update for the mode in correctType. Every case except
     * default expects setPtzPosition to have run for the gesture start, since that call sets
     * fishEyeParam, the PTZ holders and the frame size. Failures return raw or helper error codes;
     * an unknown mode returns 0.
     */
    @Override
    public int handleFishEyePtz(boolean isZooming, float zoomX, float zoomY, float moveX, float moveY) {
        int errorCode;
        switch (this.correctType) {
            case CorrectType.FEC_CORRECT_PTZ:
                // fishEyeParam stays null until setPtzPosition has run once, so gestures before
                // that are ignored.
                if (this.fishEyeParam == null) {
                    return 0;
                }
                // The target is normalized against the frame: moveX 540 over width 1080 gives 0.5.
                this.targetPtz.ptzPositionX = moveX / this.videoWidth;
                this.targetPtz.ptzPositionY = moveY / this.videoHeight;
                // The library maps current to target within the current FEC PTZ position and
                // writes the resulting window position into windowPtzX and windowPtzY.
                if (Player.getInstance().setPTZ2Window(this.playerPort, this.fecPort, this.fishEyeParam
                        .ptzParam, this.currentPtz, this.targetPtz, this.windowPtzX, this.windowPtzY)) {
                    float ptzPositionX = this.windowPtzX.fValue;
                    float ptzPositionY = this.windowPtzY.fValue;
                    // While zooming, zoomX is sent as the zoom value with update type 2; otherwise
                    // the position alone is sent with type 8.
                    if (isZooming) {
                        errorCode = setFecParams(2, zoomX, 0.0f, ptzPositionX, ptzPositionY, 0.0f, 0.0f, 0.0f, 0.0f);
                        if (errorCode != 0) {
                            LogUtil.error("setParamFEC FEC_CORRECT_PTZ failed!");
                            return errorCode;
                        }
                        return 0;
                    }
                    errorCode = setFecParams(8, 0.0f, 0.0f, ptzPositionX, ptzPositionY, 0.0f, 0.0f, 0.0f, 0.0f);
                    if (errorCode != 0) {
                        LogUtil.error("setParamFEC FEC_CORRECT_PTZ failed!");
                        return errorCode;
                    }
                    return 0;
                }
                errorCode = Player.getInstance().getLastError(this.playerPort);
                LogUtil.error("handleFishEyePTZ FEC_CORRECT_PTZ failed!  setPTZ2Window() ErrorCode is = " + errorCode);
                return errorCode;
            case CorrectType.FEC_CORRECT_180:
                if (this.fishEyeParam == null) {
                    return 0;
                }
                // One frame width covers 180 degrees. Example: width 1080, move from 300 to 600
                // pixels: 300 × 1/6 = 50 degrees, added to the current offset.
                float wideScanOffset = 180.0f / this.videoWidth;
                moveX -= this.currentPtz.ptzPositionX;
                wideScanOffset = (wideScanOffset * moveX) + this.fishEyeParam.wideScanOffset;
                // Clamped at both ends: an offset of 200 becomes 180, and -10 becomes 0.
                if (wideScanOffset < 0.0f) {
                    wideScanOffset = 0.0f;
                } else if (wideScanOffset > 180.0f) {
                    wideScanOffset = 180.0f;
                }
                errorCode = setFecParams(4, 0.0f, wideScanOffset, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
                if (errorCode != 0) {
                    LogUtil.error("setParamFEC FEC_CORRECT_180 failed!");
                    return errorCode;
                }
                return 0;
            case CorrectType.FEC_CORRECT_360:
                if (this.fishEyeParam == null) {
                    return 0;
                }
                // Same scaling as the 180 case, but one frame width covers 360 degrees.
                wideScanOffset = 360.0f / this.videoWidth;
                moveX -= this.currentPtz.ptzPositionX;
                wideScanOffset = (wideScanOffset * moveX) + this.fishEyeParam.wideScanOffset;
                // Wraps instead of clamping: going below 0 jumps to 360, and going past 360 jumps
                // to 0.
                if (wideScanOffset < 0.0f) {
                    wideScanOffset = 360.0f;
                } else if (wideScanOffset > 360.0f) {
                    wideScanOffset = 0.0f;
                }
                errorCode = setFecParams(4, 0.0f, wideScanOffset, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
                if (errorCode != 0) {
                    LogUtil.error("setParamFEC FEC_CORRECT_360 failed!");
                    return errorCode;
                }
                return 0;
            case CorrectType.FEC_CORRECT_SEMISPHERE:
            case CorrectType.FEC_CORRECT_CYLINDER:
            case CorrectType.FEC_CORRECT_CYLINDER_SPLIT:
            case CorrectType.FEC_CORRECT_PLANET:
                // Zoom travel is scaled to a fraction of the frame height by a factor for each
                // mode. Example: SEMISPHERE, zoomY 120, height 1200 gives 3 × 120 / 1200 = 0.3.
                // PLANET has no case here and sends zoomY unchanged.
                if (isZooming) {
                    switch (this.correctType) {
                        case CorrectType.FEC_CORRECT_SEMISPHERE:
                            zoomY = 3.0f * zoomY / this.videoHeight;
                            break;
                        case CorrectType.FEC_CORRECT_CYLINDER:
                            zoomY = 4.0f * zoomY / this.videoHeight;
                            break;
                        case CorrectType.FEC_CORRECT_CYLINDER_SPLIT:
                            zoomY = 2.0f * zoomY / this.videoHeight;
                            break;
                    }
                    errorCode = rotateFish3D(0.0f, 0.0f, 0.0f, zoomY, 0);
                    if (errorCode != 0) {
                        LogUtil.error("setFish3DRotate FEC_CORRECT_PTZ failed!");
                        return errorCode;
                    }
                    return 0;
                }
                // Movements smaller than 5 pixels are ignored.
                moveX -= this.currentPtz.ptzPositionX;
                if (Math.abs(moveX) < 5.0f) {
                    moveX = 0.0f;
                }
                moveY -= this.currentPtz.ptzPositionY;
                if (Math.abs(moveY) < 5.0f) {
                    moveY = 0.0f;
                }
                // The vertical delta feeds the first rotation axis and the horizontal delta the
                // second, each divided by three times the frame size. Example: moveY delta 60 with
                // height 1000 gives 0.02; a horizontal delta of 3 pixels falls under the threshold
                // and gives 0.
                errorCode = rotateFish3D(moveY / (this.videoHeight * 3), moveX / (this.videoWidth * 3), 0.0f,
                        0.0f, 0);
                if (errorCode != 0) {
                    LogUtil.error("setFish3DRotate FEC_CORRECT_PTZ failed!");
                    return errorCode;
                }
                return 0;
            default:
                return 0;
        }
    }

    /**
     * Feeds live payload to the port opened by inputHeaderData; failures return a converted error.
     */
    @Override
    public int inputData(byte[] pData, int dataLen, StreamType streamType) {
        this.inputBytes += dataLen;
        if (!Player.getInstance().inputData(this.playerPort, pData, dataLen)) {
            int errorCode = Player.getInstance().getLastError(this.playerPort);
            LogUtil.error("An exception occurs with Player inputData(), PlayerPort=" + this.playerPort + ",ErrorCode is = " +
                    errorCode);
            return ErrorCodes.convert(errorCode);
        }
        return 0;
    }

    /**
     * Records a gesture start point and the frame size, and refreshes the FEC snapshot. Must be
     * called before handleFishEyePtz, and again after releaseFishEye, since that clears the
     * holders created here.
     */
    @Override
    public void setPtzPosition(float posX, float posY, int width, int height) {
        if (this.currentPtz == null) {
            this.currentPtz = new Player.PTZ_PARAM();
        }
        if (this.targetPtz == null) {
            this.targetPtz = new Player.PTZ_PARAM();
        }
        if (this.windowPtzX == null) {
            this.windowPtzX = new Player.MPFloat();
        }
        if (this.windowPtzY == null) {
            this.windowPtzY = new Player.MPFloat();
        }
        // Stored for the divisions in handleFishEyePtz; zero values make those float divisions
        // produce infinity or NaN.
        this.videoWidth = width;
        this.videoHeight = height;
        // Re-read each time so gestures build on the library's current FEC parameters, not on
        // older values.
        this.fishEyeParam = readFishEyeParam();
        switch (this.correctType) {
            case CorrectType.FEC_CORRECT_PTZ:
                // PTZ mode keeps the start point normalized to the frame, to match targetPtz in
                // handleFishEyePtz.
                this.currentPtz.ptzPositionX = posX / this.videoWidth;
                this.currentPtz.ptzPositionY = posY / this.videoHeight;
                Player.PTZ_PARAM fecPtz = this.fishEyeParam.ptzParam;
                // When the FEC position is exactly (0.5, 0.5), it is moved to (0.49, 0.49) with
                // update type 8 and the snapshot is read again.
                if (fecPtz.ptzPositionX == 0.5d && fecPtz.ptzPositionY == 0.5d) {
                    setFecParams(8, 0.0f, 0.0f, 0.49f, 0.49f, 0.0f, 0.0f, 0.0f, 0.0f);
                    this.fishEyeParam = readFishEyeParam();
                    return;
                }
                return;
            case CorrectType.FEC_CORRECT_180:
            case CorrectType.FEC_CORRECT_360:
                // These modes track only horizontal movement, so the raw pixel X is enough.
                this.currentPtz.ptzPositionX = posX;
                return;
            case CorrectType.FEC_CORRECT_SEMISPHERE:
            case CorrectType.FEC_CORRECT_CYLINDER:
            case CorrectType.FEC_CORRECT_CYLINDER_SPLIT:
            case CorrectType.FEC_CORRECT_PLANET:
                this.currentPtz.ptzPositionX = posX;
                this.currentPtz.ptzPositionY = posY;
                return;
            default:
                return;
        }
    }

    /**
     * The status callback is also passed to the file controller so that file playback reports
     * through it.
     */
    @Override
    public void setStatusCallback(PlayCallback.PlayStatusCallback statusCallback) {
        super.setStatusCallback(statusCallback);
        this.playbackController.setStatusCallback(statusCallback);
    }

    @Override
    public void setPlayConfig(PlayConfig playConfig) {
        super.setPlayConfig(playConfig);
        this.playbackController.setPlayConfig(playConfig);
    }

    /**
     * Steps native playback speed up; returns -1 with no port, or a converted error.
     */
    @Override
    public int fastForward() {
        if (-1 == this.playerPort) {
            return -1;
        }
        if (Player.getInstance().fast(this.playerPort)) {
            return 0;
        }
        int errorCode = ErrorCodes.convert(Player.getInstance().getLastError(this.playerPort));
        LogUtil.error("Player fast fail! playerPort=" + this.playerPort + " ErrorCode=" + errorCode);
        return errorCode;
    }

    /**
     * Binds a texture to region 0 of the open port right away, without storing it for later helper
     * calls.
     */
    @Override
    public int setTextureVideoWindow(SurfaceTexture texture) {
        if (-1 == this.playerPort) {
            LogUtil.info("Current PlayerPort is -1, setVideoWindow invalid!");
            return -1;
        } else if (Player.getInstance().setVideoWindowEx(this.playerPort, 0, texture)) {
            return 0;
        } else {
            int errorCode = ErrorCodes.convert(Player.getInstance().getLastError(this.playerPort));
            LogUtil.info("setVideoWindow fail! playerPort=" + this.playerPort + "setVideoWindowEx() ErrorCode=" + errorCode);
            return errorCode;
        }
    }

    @Override
    public int setHolderVideoWindow(SurfaceHolder holder) {
        if (-1 == this.playerPort) {
            LogUtil.info("Current PlayerPort is -1, setVideoWindow invalid!");
            return -1;
        } else if (Player.getInstance().setVideoWindow(this.playerPort, 0, holder)) {
            return 0;
        } else {
            int errorCode = ErrorCodes.convert(Player.getInstance().getLastError(this.playerPort));
            LogUtil.info("setVideoWindow fail! playerPort=" + this.playerPort + "setVideoWindow() ErrorCode=" + errorCode);
            return errorCode;
        }
    }

    /**
     * Starts recording straight to a file through openRecordFile; needs an open port and a
     * non-empty path.
     */
    @Override
    public int startRecordToPath(String path) {
        if (-1 == this.playerPort) {
            LogUtil.info("Current PlayerPort is -1, startRecord invalid!");
            return -1;
        } else if (TextUtils.isEmpty(path)) {
            LogUtil.error("Player startRecord failed, mediaFilePath is empty!");
            return -1;
        } else {
            int errorCode = openRecordFile(path, this.playerPort);
            if (errorCode != 0) {
                return errorCode;
            }
            this.recordStarted = true;
            LogUtil.info("Player start record! playerPort=" + this.playerPort);
            return 0;
        }
    }

    /**
     * true only enables FEC (no sub-port yet; openFishEyeMode adds one); false fully releases it.
     */
    @Override
    public int setFishEyeMode(boolean enabled) {
        if (enabled) {
            return enableFishEye();
        }
        return releaseFishEye();
    }

    /**
     * Entry point for each live header; an identical header keeps the existing port and playback
     * running.
     */
    @Override
    public int inputHeaderData(byte[] pData, int dataLen, StreamType streamType) {
        // Compares contents, not references, so a re-sent copy of the same header bytes counts as
        // a duplicate.
        if (Arrays.equals(this.headerData, pData)) {
            return 0;
        }
        return openHeaderStream(pData, dataLen, streamType);
    }

    /**
     * Returns the frame rate reported by the library, or -1 with no port.
     */
    @Override
    public int getFrameRate() {
        if (-1 == this.playerPort) {
            LogUtil.info("Current PlayerPort is -1, getFrameRate invalid!");
            return -1;
        }
        int frameRate = Player.getInstance().getCurrentFrameRate(this.playerPort);
        LogUtil.info("getFrameRate is " + frameRate);
        return frameRate;
    }

    /**
     * Recorder route: needs an open port, a non-empty path and the stored header, which
     * startPreRecord passes to the recorder.
     */
    @Override
    public int startRecord(String mediaFilePath) {
        if (-1 == this.playerPort) {
            LogUtil.info("Current PlayerPort is -1, startRecord invalid!");
            return -1;
        } else if (TextUtils.isEmpty(mediaFilePath)) {
            LogUtil.error("Player startRecord failed, mediaFilePath is empty!");
            return -1;
        } else {
            int errorCode = startPreRecord(mediaFilePath, this.playerPort);
            if (errorCode != 0) {
                return errorCode;
            }
            this.recordStarted = true;
            LogUtil.info("Player start record! playerPort=" + this.playerPort);
            return 0;
        }
    }

    /**
     * Frame capture goes through StreamHelper; null when no port is open.
     */
    @Override
    public JPEGData getJPEGData() {
        if (-1 != this.playerPort) {
            return StreamHelper.getJPEGData(this.playerPort);
        }
        LogUtil.info("Current PlayerPort is -1, getJPEGData invalid!");
        return null;
    }

    /**
     * Reads the stream's embedded clock and converts it to epoch milliseconds in the device's
     * default time zone. Returns -1 with no port, on native failure, or when the year comes back
     * as 0.
     */
    @Override
    public long getOsdTime() {
        if (-1 == this.playerPort) {
            LogUtil.info("Current PlayerPort is -1, getOSDTime invalid!");
            return -1;
        }
        if (this.systemTime == null) {
            this.systemTime = new Player.MPSystemTime();
        }
        // Zeroed before each read so a year of 0 afterwards can be detected below.
        this.systemTime.year = 0;
        this.systemTime.month = 0;
        this.systemTime.day = 0;
        this.systemTime.hour = 0;
        this.systemTime.min = 0;
        this.systemTime.sec = 0;
        if (Player.getInstance().getSystemTime(this.playerPort, this.systemTime)) {
            int year = this.systemTime.year;
            int month = this.systemTime.month;
            int day = this.systemTime.day;
            int hour = this.systemTime.hour;
            int minute = this.systemTime.min;
            int second = this.systemTime.sec;
            // A call that succeeds but leaves the year at 0 is treated as having no valid time.
            if (year == 0) {
                int errorCode = ErrorCodes.convert(Player.getInstance().getLastError(this.playerPort));
                LogUtil.error("Player getSystemTime() error, year == 0 and  errorCode is " + errorCode);
                return -1;
            }
            if (this.calendar == null) {
                this.calendar = new GregorianCalendar();
            }
            // Calendar months are zero-based, so a stream month of 3 is stored as index 2.
            this.calendar.set(year, month - 1, day, hour, minute, second);
            return this.calendar.getTimeInMillis();
        }
        int errorCode = ErrorCodes.convert(Player.getInstance().getLastError(this.playerPort));
        LogUtil.error("Player getSystemTime() failed, errorCode is " + errorCode);
        return -1;
    }

    /**
     * -1 unless a file is playing.
     */
    @Override
    public int getPlayPosition() {
        return this.filePlaying ? this.playbackController.getPlayPosition(this.playerPort) : -1;
    }

    @Override
    public long getFileTime() {
        return this.filePlaying ? this.playbackController.getFileTime(this.playerPort) : -1;
    }

    /**
     * Cumulative total from inputData across every stream this instance has fed.
     */
    @Override
    public long getInputBytes() {
        return this.inputBytes;
    }

    /**
     * pause with argument 1 suspends playback; resume uses 0 on the same call.
     */
    @Override
    public int pause() {
        if (-1 == this.playerPort) {
            LogUtil.info("Current PlayerPort is -1, pause invalid!");
            return -1;
        } else if (Player.getInstance().pause(this.playerPort, 1)) {
            LogUtil.info("Player pausing play! playerPort=" + this.playerPort);
            return 0;
        } else {
            int errorCode = ErrorCodes.convert(Player.getInstance().getLastError(this.playerPort));
            LogUtil.error("pause fail! playerPort=" + this.playerPort + "pause() ErrorCode=" + errorCode);
            return errorCode;
        }
    }

    /**
     * Re-registers the display callback with the inherited streamBuffer; the player's source
     * buffer is not cleared. Returns 0 when no port is open.
     */
    @Override
    public int resetBuffer() {
        if (-1 == this.playerPort) {
            return 0;
        }
        if (StreamHelper.setDisplayCallback(this.playerPort, this.streamBuffer)) {
            return 0;
        }
        int errorCode = ErrorCodes.convert(Player.getInstance().getLastError(this.playerPort));
        LogUtil.error("resetSourceBuffer failed, errorCode is " + errorCode);
        return errorCode;
    }

    /**
     * Clears the player's input buffer for the open port; returns 0 when no port is open.
     */
    @Override
    public int resetSourceBuffer() {
        if (-1 == this.playerPort) {
            return 0;
        }
        if (Player.getInstance().resetSourceBuffer(this.playerPort)) {
            return 0;
        }
        int errorCode = ErrorCodes.convert(Player.getInstance().getLastError(this.playerPort));
        LogUtil.error("resetSourceBuffer failed, errorCode is " + errorCode);
        return errorCode;
    }

    @Override
    public int resume() {
        if (-1 == this.playerPort) {
            LogUtil.info("Current  PlayerPort is -1, resume invalid!");
            return -1;
        } else if (Player.getInstance().pause(this.playerPort, 0)) {
            LogUtil.info("Player resume play! playerPort=" + this.playerPort);
            return 0;
        } else {
            int errorCode = ErrorCodes.convert(Player.getInstance().getLastError(this.playerPort));
            LogUtil.error("Player resume fail! playerPort=" + this.playerPort + "resume() ErrorCode=" +
                    errorCode);
            return errorCode;
        }
    }

    /**
     * Steps native playback speed down; returns -1 with no port.
     */
    @Override
    public int slowPlay() {
        if (-1 == this.playerPort) {
            return -1;
        }
        if (Player.getInstance().slow(this.playerPort)) {
            return 0;
        }
        int errorCode = ErrorCodes.convert(Player.getInstance().getLastError(this.playerPort));
        LogUtil.error("Player slow fail! playerPort=" + this.playerPort + " ErrorCode=" + errorCode);
        return errorCode;
    }

    /**
     * Tears down in a fixed order: recording first, since stopRecord needs playerPort, then the
     * file or live port. Always returns 0, even when a native teardown step fails.
     */
    @Override
    public int stop() {
        if (this.recordStarted) {
            LogUtil.info("Current This player stopping record........................");
            stopRecord();
        }
        // File sessions are released by the controller, and playerPort is reset here directly.
        if (this.filePlaying) {
            this.playbackController.stop(this.playerPort);
            this.playerPort = -1;
            this.filePlaying = false;
            return 0;
        }
        stopAndFreePort();
        // Clearing the header makes the next inputHeaderData open a new port even if the header is
        // identical.
        this.headerData = null;
        return 0;
    }

    /**
     * Shuts down both recording routes whichever one was started: the callback is removed before
     * the flag is cleared, then the recorder is stopped and the raw file closed. Returns -1 only
     * when no port is open.
     */
    @Override
    public int stopRecord() {
        if (-1 == this.playerPort) {
            LogUtil.info("Current PlayerPort is -1, stopRecord invalid!");
            return -1;
        }
        // Passing null removes the pre-record callback, so no more chunks reach the recorder or
        // file while they are being closed.
        Player.getInstance().setPreRecordCallBack(this.playerPort, null);
        Player.getInstance().setPreRecordFlag(this.playerPort, false);
        this.recorder.stop();
        this.recorder.release();
        this.recordWritten = false;
        this.recordStarted = false;
        // Only the raw-file route holds a stream; after the recorder route there is nothing to
        // close here.
        closeRecordFile();
        LogUtil.info("Player stop record! playerPort=" + this.playerPort);
        return 0;
    }
}
