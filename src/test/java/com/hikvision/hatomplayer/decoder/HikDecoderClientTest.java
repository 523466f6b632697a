/*
 * Checks the decoder client against the Player class it drives, reading Player's constants and,
 * through reflection, its private port table. A client gets its config and a SurfaceView holder
 * first. Feeding it the 40-byte header then opens a player port, after which data, recording,
 * capture, zoom, fish-eye, sound and speed calls work. The tests expect 0 on success, -1 when no
 * port is open, or ErrorCodes.convert of the player's error number. stopClients stops every client
 * made through client(), and output paths sit under a folder not yet made, so each writing call
 * has to create its folders.
 */
package com.hikvision.hatomplayer.decoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.hikvision.hatomplayer.PlayCallback;
import com.hikvision.hatomplayer.PlayConfig;
import com.hikvision.hatomplayer.core.CorrectType;
import com.hikvision.hatomplayer.core.StreamType;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.MediaPlayer.PlayM4.Player;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HikDecoderClientTest {
    /**
     * The four mark bytes the player accepts, padded with zeros to 40.
     */
    private static final byte[]     HEADER     = Arrays.copyOf("IMKH".getBytes(StandardCharsets.US_ASCII), 40);
    private static final byte[]     DATA       = {0, 0, 1, (byte) 0xBA, 5, 6, 7, 8};
    /**
     * The size streamBuffer reaches after one data input while the picture is shown.
     */
    private static final int        FRAME_SIZE = Player.PICTURE_WIDTH * Player.PICTURE_HEIGHT * 3 / 2;
    private static final StreamType REAL_PLAY  = StreamType.STREAM_REAL_PLAY;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Every client made through client(), stopped after each test so that its port is closed.
     */
    private final List<HikDecoderClient> clients = new ArrayList<>();

    @After
    public void stopClients() {
        for (HikDecoderClient client : clients) {
            client.stop();
        }
    }

    private static SurfaceHolder holder() {
        return new SurfaceView(RuntimeEnvironment.getApplication()).getHolder();
    }

    private HikDecoderClient client(PlayConfig config) {
        HikDecoderClient client = new HikDecoderClient();
        client.setPlayConfig(config);
        // Set before the header, since a client with no window refuses the header, as
        // windowsSwitch shows.
        client.setHolderWindow(holder());
        clients.add(client);
        return client;
    }

    private HikDecoderClient playing(PlayConfig config) {
        HikDecoderClient client = client(config);
        assertEquals(0, client.inputHeaderData(HEADER, 40, REAL_PLAY));
        return client;
    }

    private HikDecoderClient playing() {
        return playing(new PlayConfig());
    }

    // In a folder not made yet.
    private String path(String name) {
        return new File(folder.getRoot(), "media/" + name).getPath();
    }

    private static byte[] headerAndData() {
        // The header followed by the data: what a recording holds after one data input.
        byte[] file = Arrays.copyOf(HEADER, HEADER.length + DATA.length);
        System.arraycopy(DATA, 0, file, HEADER.length, DATA.length);
        return file;
    }

    // The fish-eye parameters of the first sub-port, the one a client opens.
    private static Player.FISHEYE_PARAM fecParam(HikDecoderClient client) {
        Player.FISHEYE_PARAM param = new Player.FISHEYE_PARAM();
        param.ptzParam = new Player.PTZ_PARAM();
        param.cycleParam = new Player.CYCLE_PARAM();
        assertTrue(Player.getInstance().getParamFEC(client.playerPort, 2, param));
        return param;
    }

    // The window the player shows the port's main picture on.
    private static Object mainWindow(HikDecoderClient client) throws ReflectiveOperationException {
        // Looks up the client's port in Player's private ports map and takes that port's first
        // window.
        Field ports = Player.class.getDeclaredField("ports");
        ports.setAccessible(true);
        Object port = ((Map<?, ?>) ports.get(Player.getInstance())).get(client.playerPort);
        Field windows = port.getClass().getDeclaredField("windows");
        windows.setAccessible(true);
        return ((Object[]) windows.get(port))[0];
    }

    /**
     * Takes the next port and frees it again, so comparing the result before and after a call
     * shows whether the call left a port taken.
     */
    private static int nextFreePort() {
        int port = Player.getInstance().getPort();
        Player.getInstance().freePort(port);
        return port;
    }

    @Test
    public void headerThenDataAreDisplayedWithTheirWatermark() {
        PlayConfig config = new PlayConfig();
        config.waterConfig = "on";
        // The watermark key; watermarks the player finds reach decodeCallback as bytes.
        config.secretKey = "0123456789abcdef";
        HikDecoderClient client = client(config);
        List<String> watermarks = new ArrayList<>();
        client.decodeCallback = watermark -> watermarks.add(new String(watermark, StandardCharsets.US_ASCII));
        assertEquals(0, client.inputHeaderData(HEADER, 40, StreamType.STREAM_PLAYBACK));
        int port = client.playerPort;
        // A repeated header, even in a new array, keeps the port that is already open.
        assertEquals(0, client.inputHeaderData(HEADER.clone(), 40, StreamType.STREAM_PLAYBACK));
        assertEquals(port, client.playerPort);
        assertEquals(0, client.inputData(DATA, DATA.length, StreamType.STREAM_PLAYBACK));
        assertEquals(DATA.length, client.getInputBytes());
        // One data input shows one picture and reports the watermark once.
        assertEquals(FRAME_SIZE, client.streamBuffer.size());
        assertEquals(Arrays.asList(Player.WATERMARK), watermarks);
        // After both resets the picture buffer is empty.
        assertEquals(0, client.resetSourceBuffer());
        assertEquals(0, client.resetBuffer());
        assertEquals(0, client.streamBuffer.size());
    }

    @Test
    public void localFilePlaysAtTheSpeedSet() throws Exception {
        File file = folder.newFile("clip.mp4");
        Files.write(file.toPath(), headerAndData());
        HikDecoderClient client = client(new PlayConfig());
        List<PlayCallback.Status> statuses = new ArrayList<>();
        client.setStatusCallback((status, errorCode) -> statuses.add(status));
        // playFile reports SUCCESS once through the status callback.
        assertEquals(0, client.playFile(file.getPath()));
        assertEquals(Arrays.asList(PlayCallback.Status.SUCCESS), statuses);
        // getFileTime reports the player's file length.
        assertEquals(Player.FILE_TIME, client.getFileTime());
        assertEquals(0, client.setPlaySpeed(4));
        Thread.sleep(300);
        // 1.2 s of the 10 s file at 4x; 0.3 s at normal speed.
        assertTrue(client.getPlayPosition() >= 10);
        assertEquals(0, client.setPlaySpeed(0.5));
        // 4x and 0.5x are accepted, but 32x is refused.
        assertNotEquals(0, client.setPlaySpeed(32));
        assertEquals(0, client.stop());
        // stop closes the port, so the position is -1.
        assertEquals(-1, client.getPlayPosition());
    }

    @Test
    public void captureWritesPictureAndThumbnail() throws IOException {
        HikDecoderClient client = playing();
        String picture = path("picture.jpg");
        String thumbnail = path("thumbnail.jpg");
        assertEquals(0, client.capturePicture(picture, thumbnail));
        assertEquals(Player.PICTURE_WIDTH, ImageIO.read(new File(picture)).getWidth());
        // Both files are written, and the thumbnail is a quarter of the picture's width.
        assertEquals(Player.PICTURE_WIDTH / 4, ImageIO.read(new File(thumbnail)).getWidth());
    }

    @Test
    public void bothRecordPathsLeaveHeaderAndData() throws IOException {
        HikDecoderClient client = playing();
        String converted = path("converted.mp4");
        String direct = path("direct.mp4");
        // startRecord and startRecordToPath must each leave the header and the one data input fed
        // during recording; data fed after stopRecord is not written.
        assertEquals(0, client.startRecord(converted));
        client.inputData(DATA, DATA.length, REAL_PLAY);
        assertEquals(0, client.stopRecord());
        assertEquals(0, client.startRecordToPath(direct));
        client.inputData(DATA, DATA.length, REAL_PLAY);
        assertEquals(0, client.stopRecord());
        client.inputData(DATA, DATA.length, REAL_PLAY);
        assertArrayEquals(headerAndData(), Files.readAllBytes(new File(converted).toPath()));
        assertArrayEquals(headerAndData(), Files.readAllBytes(new File(direct).toPath()));
    }

    @Test
    public void stopEndsARecordThatGotNoDataYet() {
        HikDecoderClient client = playing();
        // stop ends a record that received no data, so a newly opened port can record again.
        assertEquals(0, client.startRecord(path("first.mp4")));
        assertEquals(0, client.stop());
        assertEquals(0, client.inputHeaderData(HEADER, 40, REAL_PLAY));
        assertEquals(0, client.startRecord(path("second.mp4")));
    }

    @Test
    public void zoomStaysWithinThePicture() {
        HikDecoderClient client = playing();
        // A zoom rectangle inside the picture is accepted; one larger than the picture is refused.
        assertEquals(0, client.openDigitalZoom(new Rect(10, 10, 60, 60), new Rect(0, 0, 100, 100)));
        assertEquals(0, client.closeDigitalZoom());
        assertNotEquals(0, client.openDigitalZoom(new Rect(0, 0, 200, 200), new Rect(0, 0, 100, 100)));
    }

    @Test
    public void fishEyeModesFollowThePtz() throws ReflectiveOperationException {
        HikDecoderClient client = playing();
        // PTZ correction needs fish-eye mode turned on first; without it, open returns -1, as
        // fishEyeCallsFailWhileFecIsNotEnabled shows.
        assertEquals(0, client.setFishEyeMode(true));
        assertEquals(0, client.openFishEyeMode(CorrectType.FEC_CORRECT_PTZ, 3));
        client.setPtzPosition(100, 100, Player.PICTURE_WIDTH, Player.PICTURE_HEIGHT);
        assertEquals(0.49f, fecParam(client).ptzParam.ptzPositionX, 1e-6f);
        // Dragging from (100, 100) to (150, 120) lowers X by 50 / width and Y by 20 / height of
        // the picture.
        assertEquals(0, client.handleFishEyePtz(false, 0, 0, 150, 120));
        assertEquals(0.49f - 50f / Player.PICTURE_WIDTH, fecParam(client).ptzParam.ptzPositionX, 1e-5f);
        assertEquals(0.49f - 20f / Player.PICTURE_HEIGHT, fecParam(client).ptzParam.ptzPositionY, 1e-5f);

        assertEquals(0, client.openFishEyeMode(CorrectType.FEC_CORRECT_180, 3));
        client.setPtzPosition(100, 100, Player.PICTURE_WIDTH, Player.PICTURE_HEIGHT);
        // In 180-degree correction, a horizontal drag of 144 - 100 = 44 pixels shifts the wide
        // scan by 180 × 44 / width.
        assertEquals(0, client.handleFishEyePtz(false, 0, 0, 144, 0));
        assertEquals(180f / Player.PICTURE_WIDTH * 44, fecParam(client).wideScanOffset, 1e-3f);

        assertEquals(0, client.openFishEyeMode(CorrectType.FEC_CORRECT_SEMISPHERE, 3));
        client.setPtzPosition(100, 100, Player.PICTURE_WIDTH, Player.PICTURE_HEIGHT);
        // Semisphere mode accepts both kinds of handleFishEyePtz call.
        assertEquals(0, client.handleFishEyePtz(true, 0, 30, 0, 0));
        assertEquals(0, client.handleFishEyePtz(false, 0, 0, 150, 150));
        assertEquals(0, client.setFishEyeMode(false));
        // Turning fish-eye off keeps a main window for the picture, and opening a mode is refused
        // afterwards.
        assertNotNull(mainWindow(client));
        assertEquals(-1, client.openFishEyeMode(CorrectType.FEC_CORRECT_PTZ, 3));
    }

    @Test
    public void soundMovesBetweenPlayers() {
        HikDecoderClient first = playing();
        HikDecoderClient second = playing();
        // Sound can be enabled on a second player while the first one has it.
        assertEquals(0, first.setAudioEnabled(true));
        assertEquals(0, second.setAudioEnabled(true));
        assertEquals(0, second.setAudioEnabled(false));
    }

    @Test
    public void pauseHoldsThePictureUntilResume() {
        HikDecoderClient client = playing();
        assertEquals(0, client.pause());
        // While paused, data adds no picture; after resume, one input adds one frame.
        client.inputData(DATA, DATA.length, REAL_PLAY);
        assertEquals(0, client.streamBuffer.size());
        assertEquals(0, client.resume());
        client.inputData(DATA, DATA.length, REAL_PLAY);
        assertEquals(FRAME_SIZE, client.streamBuffer.size());
    }

    @Test
    public void figuresOfTheStream() {
        HikDecoderClient soft = playing();
        // Player.FRAME_RATE is the rate reported before any setting.
        assertEquals(Player.FRAME_RATE, soft.getFrameRate());
        // Software decoding accepts a frame rate and a thread count, and the rate read back
        // follows the setting.
        assertEquals(0, soft.setExpectedFrameRate(10));
        assertEquals(10, soft.getFrameRate());
        assertEquals(0, soft.setDecodeThreadNum(20));
        int[] t = Player.OSD_TIME;
        // GregorianCalendar months start at 0, hence the - 1; comparing whole seconds ignores
        // milliseconds.
        long osdTime = new GregorianCalendar(t[0], t[1] - 1, t[2], t[3], t[4], t[5]).getTimeInMillis();
        assertEquals(osdTime / 1000, soft.getOsdTime() / 1000);

        PlayConfig config = new PlayConfig();
        config.hardDecode = true;
        HikDecoderClient hard = playing(config);
        // Hardware decoding refuses both with -1.
        assertEquals(-1, hard.setExpectedFrameRate(10));
        assertEquals(-1, hard.setDecodeThreadNum(2));
    }

    @Test
    public void windowsSwitch() {
        HikDecoderClient client = client(new PlayConfig());
        // Without a window the header is refused; a texture window lets the header open a port.
        client.setHolderWindow(null);
        assertNotEquals(0, client.inputHeaderData(HEADER, 40, REAL_PLAY));
        SurfaceTexture texture = new SurfaceTexture(0);
        assertEquals(0, client.setTextureWindow(texture));
        assertEquals(0, client.inputHeaderData(HEADER, 40, REAL_PLAY));
        assertEquals(0, client.setHolderVideoWindow(holder()));
        assertEquals(0, client.setTextureVideoWindow(texture));
        assertEquals(0, client.stop());
        // Clearing the holder after stop makes the header fail again until a holder is set.
        client.setHolderWindow(null);
        assertNotEquals(0, client.inputHeaderData(HEADER, 40, REAL_PLAY));
        assertEquals(0, client.setHolderWindow(holder()));
        assertEquals(0, client.inputHeaderData(HEADER, 40, REAL_PLAY));
    }

    @Test
    public void withNoPortOpenCallsFail() {
        HikDecoderClient client = playing();
        // With the port closed, every call below returns -1, and getJPEGData returns null.
        assertEquals(0, client.stop());
        Rect rect = new Rect(0, 0, 10, 10);
        String file = path("a.mp4");
        int[] results = {client.pause(), client.resume(), client.fastForward(), client.slowPlay(),
                client.setAudioEnabled(true), client.startRecord(file), client.startRecordToPath(file),
                client.stopRecord(), client.capturePicture(file, file), client.getFrameRate(),
                client.openDigitalZoom(rect, rect), client.closeDigitalZoom(), client.setExpectedFrameRate(10),
                client.setDecodeThreadNum(2), client.setTextureVideoWindow(null), client.setHolderVideoWindow(null),
                client.setFishEyeMode(true), client.openFishEyeMode(0, 3), client.getPlayPosition()};
        for (int result : results) {
            assertEquals(-1, result);
        }
        assertEquals(-1, client.getOsdTime());
        assertEquals(-1, client.getFileTime());
        assertNull(client.getJPEGData());
    }

    @Test
    public void refusedHeaderOrFileLeavesNoPort() throws IOException {
        HikDecoderClient client = client(new PlayConfig());
        int freePort = nextFreePort();
        byte[] notMedia = HEADER.clone();
        notMedia[0] = 'X';
        int refused = ErrorCodes.convert(Player.PLAYM4_FILEHEADER_UNKNOWN);
        // A wrong first mark byte and a header shorter than 40 bytes are both refused as an
        // unknown header.
        assertEquals(refused, client.inputHeaderData(notMedia, 40, REAL_PLAY));
        assertEquals(refused, client.inputHeaderData(HEADER, 20, REAL_PLAY));
        assertEquals(-1, client.playerPort);
        // The refused headers left no port taken.
        assertEquals(freePort, nextFreePort());

        File notes = folder.newFile("notes.txt");
        Files.write(notes.toPath(), "plain text, no media header".getBytes(StandardCharsets.US_ASCII));
        List<PlayCallback.Status> statuses = new ArrayList<>();
        client.setStatusCallback((status, errorCode) -> statuses.add(status));
        // A text file gets the same refusal and a missing file gets the open error; each failure
        // reports FAILED.
        assertEquals(refused, client.playFile(notes.getPath()));
        assertEquals(ErrorCodes.convert(Player.PLAYM4_OPEN_FILE_ERROR), client.playFile(path("missing.mp4")));
        assertEquals(Arrays.asList(PlayCallback.Status.FAILED, PlayCallback.Status.FAILED), statuses);
        // stop still returns 0 when no port is open.
        assertEquals(0, client.stop());
        assertEquals(freePort, nextFreePort());
    }

    @Test
    public void fishEyeCallsFailWhileFecIsNotEnabled() {
        HikDecoderClient client = playing();
        // Without fish-eye mode on, opening a mode returns -1, turning it off returns the
        // converted not-enabled error, and a drag fails.
        assertEquals(-1, client.openFishEyeMode(CorrectType.FEC_CORRECT_PTZ, 3));
        assertEquals(ErrorCodes.convert(Player.PLAYM4_FEC_ERR_NOTENABLE), client.setFishEyeMode(false));
        client.setPtzPosition(100, 100, Player.PICTURE_WIDTH, Player.PICTURE_HEIGHT);
        assertNotEquals(0, client.handleFishEyePtz(false, 0, 0, 150, 120));
    }

    @Test
    public void emptyOrUnmakeablePathsFail() throws IOException {
        HikDecoderClient client = playing();
        // A path whose parent is a regular file, so its folders can't be made.
        String underAFile = new File(folder.newFile("plain"), "a.mp4").getPath();
        int[] results = {client.startRecord(""), client.startRecordToPath(null), client.capturePicture("", ""),
                client.capturePicture("", path("thumbnail.jpg")), client.startRecord(underAFile),
                client.startRecordToPath(underAFile)};
        for (int result : results) {
            assertEquals(-1, result);
        }
        // An empty file path throws NullPointerException instead of returning an error code.
        assertThrows(NullPointerException.class, () -> client.playFile(""));
    }
}
