/*
 * Runs the replay view end to end inside Robolectric and prints what happens instead of asserting
 * anything. A stream file with a 40-byte header is written under the cache's media folder, a
 * MediaServer serves that folder, and the URL reaches the file through the server's port. The view
 * is then driven in a fixed order. Play is clicked and awaited first, because mute, capture and
 * recording are refused while nothing plays. Then come sound, capture, a short recording, full
 * screen, pause and resume. The toasts field is shared by click and printToasts so that each new
 * toast is printed once.
 */
package app.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import app.ids.ViewIds;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.hikvision.open.app.model.PlayStatus;
import com.hikvision.open.app.widget.window.WindowGroup;
import com.hikvision.open.stream.MediaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.stream.Stream;

/**
 * Does the React Native host's part: serves a recorded stream from the media server on 127.0.0.1, registers the
 * package, creates the replay view through its manager, sets its URL and uses it as a person and JavaScript would.
 * Run: mvn -q test -Dtest=ReplayViewExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReplayViewExample {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * How many toasts had been shown at the last printToasts call; a higher count means there is a
     * new toast to print.
     */
    private int toasts = 0;

    @Test
    public void run() throws Exception {
        File media = new File(app.getCacheDir(), "media");
        File stream = new File(media, "openUrl/cam1");
        stream.getParentFile().mkdirs();
        byte[] bytes = new byte[40 + 512 * 1024];
        // The first four bytes are the header mark the decoder accepts; the rest of the 40-byte
        // header stays zero.
        System.arraycopy("IMKH".getBytes(), 0, bytes, 0, 4);
        // Body byte i is (byte) i, so each byte is one more than the one before it, wrapping at
        // 256.
        for (int i = 40; i < bytes.length; i++) {
            bytes[i] = (byte) i;
        }
        Files.write(stream.toPath(), bytes);
        MediaServer server = new MediaServer(media);
        String url = "rtsp://127.0.0.1:" + server.getPort() + "/openUrl/cam1?beginTime=20240101T080000&endTime=20240101T090000";

        ReactApplicationContext reactContext = new ReactApplicationContext(app);
        ReplayViewManager manager = (ReplayViewManager) new ReplayPackage().createViewManagers(reactContext).get(0);
        ReplayView view = manager.createView(1, new ThemedReactContext(reactContext, app));
        System.out.println("host: created " + manager.getName() + ", url " + url);
        manager.updateProperty(view, "playBackUrl", url);

        PlayWindowView window = (PlayWindowView) ((WindowGroup) view.findViewById(ViewIds.windowGBack))
                .getWindowGroupAdapter().getCurrentWindow();
        click(view, ViewIds.button_video_back_play);
        // Polls up to 500 times, 10 ms apart, while the window is LOADING. Idling the main looper
        // runs the status update that PlayWindowView posts there, and that is how the status
        // leaves LOADING.
        for (int i = 0; i < 500 && window.getPlayStatus() == PlayStatus.LOADING; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("window: " + window.getPlayStatus() + ", server got " + server.requests);
        click(view, ViewIds.button_video_back_mute);
        click(view, ViewIds.button_video_back_loud);
        manager.receiveCommand(view, "capturePicture", null);
        printToasts();
        manager.receiveCommand(view, "toggleRecording", null);
        printToasts();
        // Keeps the recording open long enough for stream data to reach the file after its header.
        Thread.sleep(300);
        manager.receiveCommand(view, "toggleRecording", null);
        printToasts();
        click(view, ViewIds.button_video_back_zoom);
        reactContext.jsCalls.forEach(call -> System.out.println("javascript: " + call));
        click(view, ViewIds.button_video_back_pause);
        System.out.println("window: " + window.getPlayStatus() + (window.isPaused() ? ", paused" : ""));
        // Resuming the same URL reuses the paused stream, so the request list printed next keeps
        // its single entry, as ReplayViewTest checks.
        click(view, ViewIds.button_video_back_play);
        System.out.println("window: " + window.getPlayStatus() + (window.isPaused() ? ", paused" : "")
                + ", server got " + server.requests);
        try (Stream<java.nio.file.Path> files = Files.walk(app.getFilesDir().toPath())) {
            files.filter(Files::isRegularFile).forEach(f -> System.out.println("file: " + f + " " + f.toFile().length() + " bytes"));
        }
        server.close();
    }

    private void click(ReplayView view, int id) {
        view.findViewById(id).performClick();
        System.out.println("click " + view.getResources().getResourceEntryName(id));
        printToasts();
    }

    /**
     * Prints only the latest toast, so when one action shows two toasts, only the second is
     * printed.
     */
    private void printToasts() {
        if (ShadowToast.shownToastCount() > toasts) {
            System.out.println("toast: " + ReplayViewTest.latestToast());
        }
        toasts = ShadowToast.shownToastCount();
    }
}
