/*
 * Stand-in for the maker's native player engine (PlayM4, a decoder and renderer; not rebuilt here), with only the
 * members the project calls. It keeps the engine's per-port state and refuses calls made in the wrong state, as
 * the engine does (false, or -1, and the error getLastError(port) returns), but decodes nothing. What only
 * decoding gives comes from these plain values:
 * - every picture is a blank (black) PICTURE_WIDTH x PICTURE_HEIGHT one; displayed as a YV12 frame on each
 *   inputData while playing and not paused, and given by getJPEG as a real JPEG;
 * - the stream's frame rate is FRAME_RATE, its OSD time OSD_TIME, a file's length FILE_TIME seconds;
 * - each displayed frame carries the watermark WATERMARK.
 * A file plays from its start at its speed in real time: its position is the time played over FILE_TIME.
 * When the pre-record flag is turned on, the pre-record callback gets the stream's header first, then the data.
 */
package org.MediaPlayer.PlayM4;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stores one Port record per port number from 0 to 31, handed out by getPort, plus one sound port
 * and, shared by every port, the blank frame and the JPEG, both built on first use. Each public
 * call checks the port through the port, opened, stream, file and playing helpers. On a failed
 * check a call records an error code and returns false or -1, and getLastError reads that code
 * back. A success never clears the code, so a code stays until a later failure replaces it. A port
 * needs openStream, which takes a 40-byte header starting with "IMKH", or openFile before play or
 * playEx. It must then be playing before pause, fast, slow, playSound, getSystemTime,
 * getPictureSize, getJPEG and the region calls. Fish-eye sub-ports 2 to 5 exist only between
 * enableFEC and disableFEC or a close.
 */
public class Player {
    public static final int    PICTURE_WIDTH  = 352;
    public static final int    PICTURE_HEIGHT = 288;
    public static final int    FRAME_RATE     = 25;
    public static final int[]  OSD_TIME       = {2024, 5, 6, 7, 8, 9}; // year, month, day, hour, minute, second
    public static final long   FILE_TIME      = 10;
    public static final String WATERMARK      = "HIK-WATERMARK";

    // The engine's error numbers.
    public static final int PLAYM4_PARA_OVER           = 1;
    public static final int PLAYM4_ORDER_ERROR         = 2;
    public static final int PLAYM4_OPEN_FILE_ERROR     = 7;
    public static final int PLAYM4_FILEHEADER_UNKNOWN  = 17;
    public static final int PLAYM4_INVALID_PORT        = 32;
    public static final int PLAYM4_NEED_LARGER_BUFFER  = 34;
    public static final int PLAYM4_FEC_ERR_NOTENABLE   = 502;
    public static final int PLAYM4_FEC_ERR_NOSUBPORT   = 503;
    public static final int PLAYM4_FEC_ERR_SUBPORTOVER = 505;

    private static final int    MAX_PORTS          = 32;
    private static final int    HEADER_SIZE        = 40;
    private static final int    MAX_SPEED_STEP     = 4;
    private static final int    REGIONS            = 4;
    private static final int    MAX_DECODE_THREADS = 8;
    private static final int    FEC_FIRST_SUB_PORT = 2;
    private static final int    FEC_LAST_SUB_PORT  = 5;
    private static final int    T_YV12             = 3;
    private static final Player INSTANCE           = new Player();

    public static class MPInteger {
        public int value;
    }

    public static class MPFloat {
        public float fValue;
    }

    public static class MPRect {
        public int left, top, right, bottom;
    }

    public static class MPSystemTime {
        public int year, month, day, hour, min, sec;
    }

    public static class PTZ_PARAM {
        public float ptzPositionX, ptzPositionY;
    }

    public static class CYCLE_PARAM {
        public float radiusLeft, radiusRight, radiusTop, radiusBottom;
    }

    public static class FISHEYE_PARAM {
        // Which fields setParamFEC applies: 0x1 cycleParam, 0x2 zoom, 0x4 wideScanOffset, 0x8 ptzParam.
        public int         updateType;
        public float       zoom, wideScanOffset;
        public PTZ_PARAM   ptzParam;
        public CYCLE_PARAM cycleParam;
    }

    public static class SRTRANS_ELEMENT {
        public float fAxisX, fAxisY, fAxisZ, fValue;
    }

    public static class SRTRANS_PARAM {
        public SRTRANS_ELEMENT srtransElement;
        public int             nTransCount;
    }

    private static class SubPort {
        final int           placeType, correctType;
        final FISHEYE_PARAM param = new FISHEYE_PARAM();
        Object              window;
        SRTRANS_PARAM       rotation;

        SubPort(int placeType, int correctType) {
            this.placeType = placeType;
            this.correctType = correctType;
            param.zoom = 1.0f;
            param.ptzParam = new PTZ_PARAM();
            param.ptzParam.ptzPositionX = param.ptzParam.ptzPositionY = 0.5f;
            param.cycleParam = new CYCLE_PARAM();
            param.cycleParam.radiusRight = param.cycleParam.radiusBottom = 1.0f;
        }
    }

    private static class Port {
        boolean stream, file, skipErrorData, playing, paused, hardDecode, fec, preRecord, headerPending;
        int     openMode, speedStep, frameTime, privateData, decodeThreads = 1;
        long    playedMs, since;
        float   expectedFrameRate;
        byte[]  header, secretKey;
        MPRect  displayRegion;
        final Object[]                        windows  = new Object[REGIONS];
        final Map<Integer, SubPort>           subPorts = new HashMap<>();
        PlayerCallBack.PlayerPreRecordCB      preRecordCB;
        PlayerCallBack.PlayerDisplayCB        displayCB;
        PlayerCallBack.PlayerCheckWatermarkCB watermarkCB;
    }

    private final Map<Integer, Port>    ports     = new HashMap<>();
    private final Map<Integer, Integer> errors    = new HashMap<>();
    private int                         soundPort = -1;
    private byte[]                      frame;
    private byte[]                      jpeg;

    public static Player getInstance() {
        return INSTANCE;
    }

    private boolean fail(int nPort, int error) {
        errors.put(nPort, error);
        return false;
    }

    private Port port(int nPort) {
        Port port = ports.get(nPort);
        if (port == null) {
            fail(nPort, PLAYM4_INVALID_PORT);
        }
        return port;
    }

    // The port with a stream or a file open.
    private Port opened(int nPort) {
        Port port = port(nPort);
        return port == null || port.stream || port.file || fail(nPort, PLAYM4_ORDER_ERROR) ? port : null;
    }

    private Port stream(int nPort) {
        Port port = port(nPort);
        return port == null || port.stream || fail(nPort, PLAYM4_ORDER_ERROR) ? port : null;
    }

    private Port file(int nPort) {
        Port port = port(nPort);
        return port == null || port.file || fail(nPort, PLAYM4_ORDER_ERROR) ? port : null;
    }

    private Port playing(int nPort) {
        Port port = opened(nPort);
        return port == null || port.playing || fail(nPort, PLAYM4_ORDER_ERROR) ? port : null;
    }

    private SubPort subPort(int nPort, int nSubPort) {
        Port port = port(nPort);
        if (port == null) {
            return null;
        }
        if (!port.fec) {
            fail(nPort, PLAYM4_FEC_ERR_NOTENABLE);
            return null;
        }
        SubPort subPort = port.subPorts.get(nSubPort);
        if (subPort == null) {
            fail(nPort, PLAYM4_FEC_ERR_NOSUBPORT);
        }
        return subPort;
    }

    private static boolean isHeader(byte[] data, int size) {
        return data != null && size == HEADER_SIZE && data.length >= HEADER_SIZE
                && "IMKH".equals(new String(data, 0, 4, StandardCharsets.US_ASCII));
    }

    // Counts the time played since the last call, at the port's speed.
    private static void advance(Port port) {
        long now = System.currentTimeMillis();
        if (port.playing && !port.paused) {
            port.playedMs += (long) ((now - port.since) * Math.pow(2, port.speedStep));
        }
        port.since = now;
    }

    private static void close(Port port) {
        port.stream = port.file = port.playing = port.paused = port.fec = port.preRecord = false;
        port.subPorts.clear();
    }

    public synchronized int getLastError(int nPort) {
        Integer error = errors.get(nPort);
        return error == null ? 0 : error;
    }

    public synchronized int getPort() {
        for (int i = 0; i < MAX_PORTS; i++) {
            if (!ports.containsKey(i)) {
                ports.put(i, new Port());
                return i;
            }
        }
        fail(-1, PLAYM4_INVALID_PORT);
        return -1;
    }

    public synchronized boolean freePort(int nPort) {
        if (port(nPort) == null) {
            return false;
        }
        ports.remove(nPort);
        if (soundPort == nPort) {
            soundPort = -1;
        }
        return true;
    }

    public synchronized boolean setStreamOpenMode(int nPort, int nMode) {
        Port port = port(nPort);
        if (port == null) {
            return false;
        }
        if (port.stream) {
            return fail(nPort, PLAYM4_ORDER_ERROR);
        }
        if (nMode != 0 && nMode != 1) {
            return fail(nPort, PLAYM4_PARA_OVER);
        }
        port.openMode = nMode;
        return true;
    }

    public synchronized boolean setSecretKey(int nPort, int nKeyType, byte[] pSecretKey, int nKeyLen) {
        Port port = port(nPort);
        if (port == null) {
            return false;
        }
        if (pSecretKey == null || nKeyLen <= 0) {
            return fail(nPort, PLAYM4_PARA_OVER);
        }
        port.secretKey = pSecretKey.clone();
        return true;
    }

    public synchronized boolean openStream(int nPort, byte[] pFileHeadBuf, int nSize, int nBufPoolSize) {
        Port port = port(nPort);
        if (port == null) {
            return false;
        }
        if (port.stream || port.file) {
            return fail(nPort, PLAYM4_ORDER_ERROR);
        }
        if (!isHeader(pFileHeadBuf, nSize) || nBufPoolSize <= 0) {
            return fail(nPort, PLAYM4_FILEHEADER_UNKNOWN);
        }
        port.stream = true;
        port.header = Arrays.copyOf(pFileHeadBuf, HEADER_SIZE);
        return true;
    }

    public synchronized boolean closeStream(int nPort) {
        Port port = stream(nPort);
        if (port == null) {
            return false;
        }
        close(port);
        return true;
    }

    public synchronized boolean openFile(int nPort, String sFileName) {
        Port port = port(nPort);
        if (port == null) {
            return false;
        }
        if (port.stream || port.file) {
            return fail(nPort, PLAYM4_ORDER_ERROR);
        }
        byte[] header = new byte[HEADER_SIZE];
        try (FileInputStream in = new FileInputStream(sFileName)) {
            if (!isHeader(header, in.readNBytes(header, 0, HEADER_SIZE))) {
                return fail(nPort, PLAYM4_FILEHEADER_UNKNOWN);
            }
        } catch (IOException e) {
            return fail(nPort, PLAYM4_OPEN_FILE_ERROR);
        }
        port.file = true;
        port.header = header;
        port.playedMs = 0;
        return true;
    }

    public synchronized boolean closeFile(int nPort) {
        Port port = file(nPort);
        if (port == null) {
            return false;
        }
        close(port);
        return true;
    }

    public synchronized long getFileTime(int nPort) {
        return file(nPort) == null ? -1 : FILE_TIME;
    }

    // From 0 to 1.
    public synchronized float getPlayPos(int nPort) {
        Port port = file(nPort);
        if (port == null) {
            return -1;
        }
        advance(port);
        return Math.min(1.0f, port.playedMs / (FILE_TIME * 1000.0f));
    }

    public synchronized boolean skipErrorData(int nPort, int nSkip) {
        Port port = port(nPort);
        if (port == null) {
            return false;
        }
        port.skipErrorData = nSkip != 0;
        return true;
    }

    public synchronized boolean setHardDecode(int nPort, int nMode) {
        Port port = port(nPort);
        if (port == null) {
            return false;
        }
        port.hardDecode = nMode == 1;
        return true;
    }

    // 1 hard decode, 0 soft decode, -1 no such port.
    public synchronized int getDecoderType(int nPort) {
        Port port = port(nPort);
        return port == null ? -1 : port.hardDecode ? 1 : 0;
    }

    public synchronized boolean renderPrivateData(int nPort, int nIntelType, boolean bTrue) {
        Port port = port(nPort);
        if (port == null) {
            return false;
        }
        port.privateData = bTrue ? port.privateData | nIntelType : port.privateData & ~nIntelType;
        return true;
    }

    public synchronized boolean setCheckWatermarkCallBack(int nPort, PlayerCallBack.PlayerCheckWatermarkCB cb) {
        Port port = port(nPort);
        if (port == null) {
            return false;
        }
        port.watermarkCB = cb;
        return true;
    }

    public synchronized boolean setDisplayCB(int nPort, PlayerCallBack.PlayerDisplayCB cb) {
        Port port = port(nPort);
        if (port == null) {
            return false;
        }
        port.displayCB = cb;
        return true;
    }

    private boolean start(int nPort, Object window) {
        Port port = opened(nPort);
        if (port == null) {
            return false;
        }
        if (window == null) {
            return fail(nPort, PLAYM4_PARA_OVER);
        }
        port.windows[0] = window;
        if (!port.playing) {
            port.playing = true;
            port.paused = false;
            port.since = System.currentTimeMillis();
        }
        return true;
    }

    public synchronized boolean play(int nPort, android.view.SurfaceHolder holder) {
        return start(nPort, holder);
    }

    public synchronized boolean playEx(int nPort, android.graphics.SurfaceTexture texture) {
        return start(nPort, texture);
    }

    public synchronized boolean stop(int nPort) {
        Port port = playing(nPort);
        if (port == null) {
            return false;
        }
        port.playing = port.paused = false;
        port.speedStep = 0;
        if (soundPort == nPort) {
            soundPort = -1;
        }
        return true;
    }

    public synchronized boolean pause(int nPort, int nPause) {
        Port port = playing(nPort);
        if (port == null) {
            return false;
        }
        advance(port);
        port.paused = nPause != 0;
        return true;
    }

    private boolean changeSpeed(int nPort, int step) {
        Port port = playing(nPort);
        if (port == null) {
            return false;
        }
        if (Math.abs(port.speedStep + step) > MAX_SPEED_STEP) {
            return fail(nPort, PLAYM4_PARA_OVER);
        }
        advance(port);
        port.speedStep += step;
        return true;
    }

    public synchronized boolean fast(int nPort) {
        return changeSpeed(nPort, 1);
    }

    public synchronized boolean slow(int nPort) {
        return changeSpeed(nPort, -1);
    }

    // Sound plays on one port at a time.
    public synchronized boolean playSound(int nPort) {
        if (playing(nPort) == null) {
            return false;
        }
        soundPort = nPort;
        return true;
    }

    public synchronized boolean stopSound() {
        soundPort = -1;
        return true;
    }

    public synchronized boolean resetSourceBuffer(int nPort) {
        return stream(nPort) != null;
    }

    public synchronized boolean inputData(int nPort, byte[] pBuf, int nSize) {
        Port port = stream(nPort);
        if (port == null) {
            return false;
        }
        if (pBuf == null || nSize <= 0 || nSize > pBuf.length) {
            return fail(nPort, PLAYM4_PARA_OVER);
        }
        // This stub calls the pre-record, display and watermark callbacks on the caller's own
        // thread, inside inputData and under the Player's lock, before inputData returns. The
        // native engine instead calls its display callbacks from its own decoding threads.
        if (port.preRecord && port.preRecordCB != null) {
            if (port.headerPending) {
                port.headerPending = false;
                port.preRecordCB.onPreRecord(nPort, port.header.clone(), HEADER_SIZE);
            }
            port.preRecordCB.onPreRecord(nPort, Arrays.copyOf(pBuf, nSize), nSize);
        }
        if (port.playing && !port.paused) {
            if (frame == null) {
                frame = new byte[PICTURE_WIDTH * PICTURE_HEIGHT * 3 / 2];
                Arrays.fill(frame, PICTURE_WIDTH * PICTURE_HEIGHT, frame.length, (byte) 128);
            }
            if (port.displayCB != null) {
                port.displayCB.onDisplay(nPort, frame, frame.length, PICTURE_WIDTH, PICTURE_HEIGHT, port.frameTime,
                        T_YV12, 0);
            }
            if (port.watermarkCB != null) {
                byte[] watermark = WATERMARK.getBytes(StandardCharsets.US_ASCII);
                port.watermarkCB.onCheckWatermark(nPort, watermark, watermark.length);
            }
            port.frameTime += 1000 / FRAME_RATE;
        }
        return true;
    }

    public synchronized boolean setPreRecordFlag(int nPort, boolean bFlag) {
        Port port = stream(nPort);
        if (port == null) {
            return false;
        }
        port.headerPending |= bFlag && !port.preRecord;
        port.preRecord = bFlag;
        return true;
    }

    public synchronized boolean setPreRecordCallBack(int nPort, PlayerCallBack.PlayerPreRecordCB cb) {
        Port port = port(nPort);
        if (port == null) {
            return false;
        }
        port.preRecordCB = cb;
        return true;
    }

    // The expected frame rate when it is below the stream's; -1 when not playing.
    public synchronized int getCurrentFrameRate(int nPort) {
        Port port = playing(nPort);
        if (port == null) {
            return -1;
        }
        return port.expectedFrameRate > 0 ? (int) Math.min(port.expectedFrameRate, FRAME_RATE) : FRAME_RATE;
    }

    public synchronized boolean setExpectedFrameRate(int nPort, float fRate, int nFlag) {
        Port port = port(nPort);
        if (port == null) {
            return false;
        }
        if (fRate <= 0) {
            return fail(nPort, PLAYM4_PARA_OVER);
        }
        port.expectedFrameRate = fRate;
        return true;
    }

    public synchronized boolean setDecodeThreadNumber(int nPort, int nNum) {
        Port port = port(nPort);
        if (port == null) {
            return false;
        }
        if (nNum < 1 || nNum > MAX_DECODE_THREADS) {
            return fail(nPort, PLAYM4_PARA_OVER);
        }
        port.decodeThreads = nNum;
        return true;
    }

    public synchronized boolean getSystemTime(int nPort, MPSystemTime time) {
        if (playing(nPort) == null) {
            return false;
        }
        time.year = OSD_TIME[0];
        time.month = OSD_TIME[1];
        time.day = OSD_TIME[2];
        time.hour = OSD_TIME[3];
        time.min = OSD_TIME[4];
        time.sec = OSD_TIME[5];
        return true;
    }

    public synchronized boolean getPictureSize(int nPort, MPInteger width, MPInteger height) {
        if (playing(nPort) == null) {
            return false;
        }
        width.value = PICTURE_WIDTH;
        height.value = PICTURE_HEIGHT;
        return true;
    }

    public synchronized boolean getJPEG(int nPort, byte[] buffer, int nBufSize, MPInteger jpgSize) {
        if (playing(nPort) == null) {
            return false;
        }
        if (jpeg == null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(new BufferedImage(PICTURE_WIDTH, PICTURE_HEIGHT, BufferedImage.TYPE_INT_RGB), "jpg", out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            jpeg = out.toByteArray();
        }
        if (buffer == null || nBufSize > buffer.length || nBufSize < jpeg.length) {
            return fail(nPort, PLAYM4_NEED_LARGER_BUFFER);
        }
        System.arraycopy(jpeg, 0, buffer, 0, jpeg.length);
        jpgSize.value = jpeg.length;
        return true;
    }

    // srcRect null shows the whole picture; nEnable 0 takes the window off the region.
    private boolean displayRegion(int nPort, int nRegionNum, MPRect srcRect, Object window, int nEnable) {
        Port port = playing(nPort);
        if (port == null) {
            return false;
        }
        if (nRegionNum < 0 || nRegionNum >= REGIONS || window == null || srcRect != null && (srcRect.left < 0
                || srcRect.top < 0 || srcRect.right > PICTURE_WIDTH || srcRect.bottom > PICTURE_HEIGHT
                || srcRect.left >= srcRect.right || srcRect.top >= srcRect.bottom)) {
            return fail(nPort, PLAYM4_PARA_OVER);
        }
        port.displayRegion = srcRect;
        port.windows[nRegionNum] = nEnable != 0 ? window : null;
        return true;
    }

    public synchronized boolean setDisplayRegion(int nPort, int nRegionNum, MPRect srcRect,
                                                 android.view.SurfaceHolder holder, int nEnable) {
        return displayRegion(nPort, nRegionNum, srcRect, holder, nEnable);
    }

    public synchronized boolean setDisplayRegionEx(int nPort, int nRegionNum, MPRect srcRect,
                                                   android.graphics.SurfaceTexture texture, int nEnable) {
        return displayRegion(nPort, nRegionNum, srcRect, texture, nEnable);
    }

    // A null window takes the region's window off.
    private boolean videoWindow(int nPort, int nRegionNum, Object window) {
        Port port = port(nPort);
        if (port == null) {
            return false;
        }
        if (nRegionNum < 0 || nRegionNum >= REGIONS) {
            return fail(nPort, PLAYM4_PARA_OVER);
        }
        port.windows[nRegionNum] = window;
        return true;
    }

    public synchronized boolean setVideoWindow(int nPort, int nRegionNum, android.view.SurfaceHolder holder) {
        return videoWindow(nPort, nRegionNum, holder);
    }

    public synchronized boolean setVideoWindowEx(int nPort, int nRegionNum, android.graphics.SurfaceTexture texture) {
        return videoWindow(nPort, nRegionNum, texture);
    }

    // The window of a fish-eye sub-port.
    private boolean fecWindow(int nPort, int nSubPort, Object window) {
        SubPort subPort = subPort(nPort, nSubPort);
        if (subPort == null) {
            return false;
        }
        if (window == null) {
            return fail(nPort, PLAYM4_PARA_OVER);
        }
        subPort.window = window;
        return true;
    }

    public synchronized boolean setWnd(int nPort, int nSubPort, android.view.SurfaceHolder holder) {
        return fecWindow(nPort, nSubPort, holder);
    }

    public synchronized boolean setWndEx(int nPort, int nSubPort, android.graphics.SurfaceTexture texture) {
        return fecWindow(nPort, nSubPort, texture);
    }

    public synchronized boolean enableFEC(int nPort) {
        Port port = opened(nPort);
        if (port == null) {
            return false;
        }
        port.fec = true;
        return true;
    }

    public synchronized boolean disableFEC(int nPort) {
        Port port = port(nPort);
        if (port == null) {
            return false;
        }
        if (!port.fec) {
            return fail(nPort, PLAYM4_FEC_ERR_NOTENABLE);
        }
        port.fec = false;
        port.subPorts.clear();
        return true;
    }

    // The first free sub-port from 2 to 5, -1 when none.
    public synchronized int getPortFEC(int nPort, int nPlaceType, int nCorrectType) {
        Port port = port(nPort);
        if (port != null && !port.fec) {
            fail(nPort, PLAYM4_FEC_ERR_NOTENABLE);
        } else if (port != null) {
            for (int i = FEC_FIRST_SUB_PORT; i <= FEC_LAST_SUB_PORT; i++) {
                if (!port.subPorts.containsKey(i)) {
                    port.subPorts.put(i, new SubPort(nPlaceType, nCorrectType));
                    return i;
                }
            }
            fail(nPort, PLAYM4_FEC_ERR_SUBPORTOVER);
        }
        return -1;
    }

    public synchronized boolean delPortFEC(int nPort, int nSubPort) {
        if (subPort(nPort, nSubPort) == null) {
            return false;
        }
        ports.get(nPort).subPorts.remove(nSubPort);
        return true;
    }

    private static void copy(PTZ_PARAM from, PTZ_PARAM to) {
        to.ptzPositionX = from.ptzPositionX;
        to.ptzPositionY = from.ptzPositionY;
    }

    private static void copy(CYCLE_PARAM from, CYCLE_PARAM to) {
        to.radiusLeft = from.radiusLeft;
        to.radiusRight = from.radiusRight;
        to.radiusTop = from.radiusTop;
        to.radiusBottom = from.radiusBottom;
    }

    public synchronized boolean getParamFEC(int nPort, int nSubPort, FISHEYE_PARAM param) {
        SubPort subPort = subPort(nPort, nSubPort);
        if (subPort == null) {
            return false;
        }
        FISHEYE_PARAM from = subPort.param;
        param.zoom = from.zoom;
        param.wideScanOffset = from.wideScanOffset;
        copy(from.ptzParam, param.ptzParam);
        copy(from.cycleParam, param.cycleParam);
        return true;
    }

    public synchronized boolean setParamFEC(int nPort, int nSubPort, FISHEYE_PARAM param) {
        SubPort subPort = subPort(nPort, nSubPort);
        if (subPort == null) {
            return false;
        }
        FISHEYE_PARAM to = subPort.param;
        if ((param.updateType & 0x1) != 0) {
            copy(param.cycleParam, to.cycleParam);
        }
        if ((param.updateType & 0x2) != 0) {
            to.zoom = param.zoom;
        }
        if ((param.updateType & 0x4) != 0) {
            to.wideScanOffset = param.wideScanOffset;
        }
        if ((param.updateType & 0x8) != 0) {
            copy(param.ptzParam, to.ptzParam);
        }
        return true;
    }

    // The PTZ position after a drag in the window from "from" to "to" (fractions of the window): the view follows
    // the drag, within the picture.
    public synchronized boolean setPTZ2Window(int nPort, int nSubPort, PTZ_PARAM ptz, PTZ_PARAM from, PTZ_PARAM to,
                                              MPFloat ptzX, MPFloat ptzY) {
        if (subPort(nPort, nSubPort) == null) {
            return false;
        }
        ptzX.fValue = Math.max(0.0f, Math.min(1.0f, ptz.ptzPositionX - (to.ptzPositionX - from.ptzPositionX)));
        ptzY.fValue = Math.max(0.0f, Math.min(1.0f, ptz.ptzPositionY - (to.ptzPositionY - from.ptzPositionY)));
        return true;
    }

    public synchronized boolean setFish3DRotate(int nPort, int nSubPort, SRTRANS_PARAM param) {
        SubPort subPort = subPort(nPort, nSubPort);
        if (subPort == null) {
            return false;
        }
        if (param == null || param.srtransElement == null) {
            return fail(nPort, PLAYM4_PARA_OVER);
        }
        subPort.rotation = param;
        return true;
    }
}
