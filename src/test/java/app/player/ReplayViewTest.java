/*
 * Checks the replay view as a React Native host would create it. setUp writes a stream with a
 * 40-byte header to openUrl/cam1 under a cache media folder, serves it with MediaServer, creates
 * the view with tag 7 through the package's only manager and keeps the group's current window.
 * Tests drive the view through the playBackUrl property, button clicks and manager commands. They
 * then read the window's flags, button visibility, the latest toast, JavaScript calls, server
 * requests and files under the app's files folder. Status changes are posted to the main looper,
 * so waitFor idles it while polling, and tearDown stops the window before closing the server.
 */
package app.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.ids.ViewIds;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.hikvision.open.app.model.PlayStatus;
import com.hikvision.open.app.widget.window.WindowGroup;
import com.hikvision.open.stream.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ReplayViewTest {
    /**
     * Toast text the tests expect when an action needs a playing video.
     */
    private static final String NOT_PLAYING = "没有视频在播放";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A 40-byte header plus a 128 KiB body.
     */
    private final byte[] stream = new byte[40 + 128 * 1024];
    private MediaServer server;
    private ReactApplicationContext reactContext;
    private ReplayViewManager manager;
    private ReplayView view;
    private PlayWindowView window;

    @Before
    public void setUp() throws Exception {
        File media = new File(app.getCacheDir(), "media");
        new File(media, "openUrl").mkdirs();
        System.arraycopy("IMKH".getBytes(), 0, stream, 0, 4);
        // Each body byte is one more than the one before it, wrapping at 256;
        // recordCommandWritesHeaderAndStreamData checks that step.
        for (int i = 40; i < stream.length; i++) {
            stream[i] = (byte) i;
        }
        Files.write(new File(media, "openUrl/cam1").toPath(), stream);
        server = new MediaServer(media);
        reactContext = new ReactApplicationContext(app);
        List<ViewManager<?, ?>> managers = new ReplayPackage().createViewManagers(reactContext);
        assertEquals(1, managers.size());
        manager = (ReplayViewManager) managers.get(0);
        // The tag passed here becomes the view's id and the target of its JavaScript events.
        view = manager.createView(7, new ThemedReactContext(reactContext, app));
        // The current window is the first one added to the group's adapter.
        window = (PlayWindowView) ((WindowGroup) view.findViewById(ViewIds.windowGBack)).getWindowGroupAdapter()
                .getCurrentWindow();
    }

    @After
    public void tearDown() throws Exception {
        window.stopPlay();
        server.close();
    }

    /**
     * Begin and end are one hour apart, which the server request records as 3 600 000 ms between
     * them.
     */
    private void setUrl(String path) throws Exception {
        manager.updateProperty(view, "playBackUrl", "rtsp://127.0.0.1:" + server.getPort() + path
                + "?beginTime=20240101T080000&endTime=20240101T090000");
    }

    private void click(int id) {
        view.findViewById(id).performClick();
    }

    private int visibility(int id) {
        return view.findViewById(id).getVisibility();
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 tries 10 ms apart, about 10 s in all; the final assertion fails the test if
        // the condition never held.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private void play() throws Exception {
        setUrl("/openUrl/cam1");
        click(ViewIds.button_video_back_play);
        // The status leaves LOADING only after the header result is posted and the looper idles.
        waitFor(() -> window.getPlayStatus() != PlayStatus.LOADING);
        assertEquals(PlayStatus.PLAYING, window.getPlayStatus());
    }

    // utilcodex shows its text in its own toast view.
    static String latestToast() {
        Toast toast = ShadowToast.getLatestToast();
        // Null when no toast has been shown since the last reset.
        return toast == null ? null : ((TextView) toast.getView().findViewById(android.R.id.message)).getText().toString();
    }

    private File[] files(String folder) {
        File[] files = new File(app.getFilesDir(), folder).listFiles();
        // Sorting by name puts the digit-named picture before its thumb_ copy, which the capture
        // test relies on.
        Arrays.sort(files);
        return files;
    }

    @Test
    public void startCreatesTheViewWithItsWindowAndButtons() {
        assertEquals("RNHKVMReplayView", manager.getName());
        assertTrue(new ReplayPackage().createNativeModules(reactContext).isEmpty());
        assertEquals(7, view.getId());
        assertEquals(PlayStatus.IDLE, window.getPlayStatus());
        for (int id : new int[]{ViewIds.button_video_back_play, ViewIds.button_video_back_mute,
                ViewIds.button_video_back_zoom, ViewIds.seekBar}) {
            assertEquals(View.VISIBLE, visibility(id));
        }
        // Pause and loud start hidden; play and mute show in their place until the video plays or
        // the sound is on.
        assertEquals(View.INVISIBLE, visibility(ViewIds.button_video_back_pause));
        assertEquals(View.INVISIBLE, visibility(ViewIds.button_video_back_loud));
    }

    @Test
    public void urlPropertyGivesTheStreamPathAndTimes() throws Exception {
        play();
        // 08:00 in the JVM's own zone, since the URL's times carry no zone.
        long begin = LocalDateTime.of(2024, 1, 1, 8, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        assertEquals(Arrays.asList("PLAY /openUrl/cam1 " + begin + " " + (begin + 3600_000)), server.requests);
    }

    @Test
    public void playShowsPauseInsteadOfPlay() throws Exception {
        play();
        assertEquals(View.INVISIBLE, visibility(ViewIds.button_video_back_play));
        assertEquals(View.VISIBLE, visibility(ViewIds.button_video_back_pause));
    }

    @Test
    public void pauseHoldsTheWindowAndPlayResumesIt() throws Exception {
        play();
        click(ViewIds.button_video_back_pause);
        // Pausing keeps the status PLAYING and only sets isPaused.
        assertEquals(PlayStatus.PLAYING, window.getPlayStatus());
        assertTrue(window.isPaused());
        assertEquals(View.VISIBLE, visibility(ViewIds.button_video_back_play));
        assertEquals(View.INVISIBLE, visibility(ViewIds.button_video_back_pause));
        click(ViewIds.button_video_back_play);
        assertFalse(window.isPaused());
        // Resume reused the stream, so there is still only the one request from play.
        assertEquals(1, server.requests.size());
        assertEquals(View.VISIBLE, visibility(ViewIds.button_video_back_pause));
    }

    @Test
    public void soundTurnsOnAndOff() throws Exception {
        play();
        click(ViewIds.button_video_back_mute);
        assertTrue(window.isSoundOn());
        assertEquals("声音已打开", latestToast());
        assertEquals(View.VISIBLE, visibility(ViewIds.button_video_back_loud));
        assertEquals(View.INVISIBLE, visibility(ViewIds.button_video_back_mute));
        click(ViewIds.button_video_back_loud);
        assertFalse(window.isSoundOn());
        assertEquals("声音已关闭", latestToast());
        assertEquals(View.VISIBLE, visibility(ViewIds.button_video_back_mute));
    }

    @Test
    public void fullScreenSendsTheEventToJavaScript() {
        // Full screen needs no playing video.
        click(ViewIds.button_video_back_zoom);
        List<Object> call = reactContext.jsCalls.get(0);
        assertEquals(Arrays.asList("RCTEventEmitter", "receiveEvent"), call.subList(0, 2));
        List<?> args = (List<?>) call.get(2);
        // The event arguments are the view's tag, the event name and a map holding isFullScreen.
        assertEquals(Arrays.asList(7, "onVideoFullscreen"), args.subList(0, 2));
        assertTrue(((WritableMap) args.get(2)).getBoolean("isFullScreen"));
        assertTrue(manager.getExportedCustomDirectEventTypeConstants().containsKey("onVideoFullscreen"));
    }

    @Test
    public void captureCommandWritesPictureAndThumbnail() throws Exception {
        play();
        manager.receiveCommand(view, "capturePicture", null);
        assertEquals("抓图成功", latestToast());
        File[] files = files("picture");
        assertEquals(2, files.length);
        for (File file : files) {
            byte[] jpeg = Files.readAllBytes(file.toPath());
            // Each file starts with the JPEG start-of-image marker FF D8.
            assertEquals((byte) 0xFF, jpeg[0]);
            assertEquals((byte) 0xD8, jpeg[1]);
        }
        assertTrue(files[1].getName().startsWith("thumb_"));
        // Second after sorting, the thumbnail is also the smaller file.
        assertTrue(files[1].length() < files[0].length());
    }

    @Test
    public void recordCommandWritesHeaderAndStreamData() throws Exception {
        play();
        manager.receiveCommand(view, "toggleRecording", null);
        assertEquals("开始录像", latestToast());
        assertTrue(window.isRecording());
        // The record file exists as soon as recording starts.
        File record = files("record")[0];
        // Waits until the file holds the header and more than one server chunk, so the body check
        // below has data.
        waitFor(() -> record.length() > 40 + MediaServer.CHUNK_SIZE);
        manager.receiveCommand(view, "toggleRecording", null);
        assertEquals("结束录像", latestToast());
        assertFalse(window.isRecording());
        byte[] bytes = Files.readAllBytes(record.toPath());
        assertArrayEquals(Arrays.copyOf(stream, 40), Arrays.copyOf(bytes, 40));
        // Checks only the step from byte 40 on, since recording may start anywhere in the body;
        // for example, bytes 40 and 41 could be 0x7F and 0x80.
        for (int i = 41; i < bytes.length; i++) {
            assertEquals((byte) (bytes[i - 1] + 1), bytes[i]);
        }
    }

    @Test
    public void seekBarNeedsPlayingVideoAndLogsTracking() {
        SeekBar seekBar = view.findViewById(ViewIds.seekBar);
        // Moving the seek bar while idle is refused with the not-playing toast.
        seekBar.setProgress(30);
        assertEquals(NOT_PLAYING, latestToast());
        view.onStartTrackingTouch(seekBar);
        // The log line carries the bar's progress, 30.
        assertEquals(" onStartTrackingTouch == 30", ShadowLog.getLogsForTag("RNHKVMReplayView").get(0).msg);
    }

    @Test
    public void refusals() throws Exception {
        click(ViewIds.button_video_back_play);
        // Playing before any URL is set asks for one and leaves the window IDLE.
        assertEquals("请输入回放Url", latestToast());
        assertEquals(PlayStatus.IDLE, window.getPlayStatus());

        for (Runnable action : new Runnable[]{() -> manager.receiveCommand(view, "capturePicture", null),
                () -> manager.receiveCommand(view, "toggleRecording", null),
                () -> click(ViewIds.button_video_back_mute), () -> click(ViewIds.button_video_back_loud)}) {
            // Reset so each check sees the toast of its own action, not an earlier one.
            ShadowToast.reset();
            action.run();
            assertEquals(NOT_PLAYING, latestToast());
        }
        // The refused capture left no picture folder.
        assertFalse(new File(app.getFilesDir(), "picture").exists());

        play();
        // A paused window refuses recording and sound with a paused toast, and neither flag turns
        // on.
        window.pausePlay();
        manager.receiveCommand(view, "toggleRecording", null);
        assertEquals("视频已暂停", latestToast());
        click(ViewIds.button_video_back_mute);
        assertEquals("视频已暂停", latestToast());
        assertFalse(window.isRecording() || window.isSoundOn());

        window.stopPlay();
        setUrl("/openUrl/none");
        click(ViewIds.button_video_back_play);
        // No file exists at openUrl/none under the media folder, so the window ends FAILED.
        waitFor(() -> window.getPlayStatus() == PlayStatus.FAILED);
    }
}
