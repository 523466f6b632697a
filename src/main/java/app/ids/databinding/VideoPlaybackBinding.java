// The view binding of res/layout/video_playback.xml, in the form that view binding generates.
package app.ids.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import app.ids.R;
import com.hikvision.open.app.widget.window.WindowGroup;

/**
 * Holds the root LinearLayout of the video_playback layout and its seven child views found by id,
 * so callers reach them without lookups of their own.
 */
public final class VideoPlaybackBinding {
    private final LinearLayout rootView;

    public final Button buttonVideoBackLoud;

    public final Button buttonVideoBackMute;

    public final Button buttonVideoBackPause;

    public final Button buttonVideoBackPlay;

    public final Button buttonVideoBackZoom;

    public final SeekBar seekBar;

    /**
     * Its play window is added only when initWindows is called on it; the binding doesn't call it.
     */
    public final WindowGroup windowGBack;

    private VideoPlaybackBinding(LinearLayout rootView, Button buttonVideoBackLoud, Button buttonVideoBackMute,
            Button buttonVideoBackPause, Button buttonVideoBackPlay, Button buttonVideoBackZoom, SeekBar seekBar,
            WindowGroup windowGBack) {
        this.rootView = rootView;
        this.buttonVideoBackLoud = buttonVideoBackLoud;
        this.buttonVideoBackMute = buttonVideoBackMute;
        this.buttonVideoBackPause = buttonVideoBackPause;
        this.buttonVideoBackPlay = buttonVideoBackPlay;
        this.buttonVideoBackZoom = buttonVideoBackZoom;
        this.seekBar = seekBar;
        this.windowGBack = windowGBack;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent and without attaching, so the caller adds getRoot() to its container
     * itself.
     */
    public static VideoPlaybackBinding inflate(LayoutInflater inflater) {
        return bind(inflater.inflate(R.layout.video_playback, null, false));
    }

    /**
     * Casts the root to LinearLayout and assigns each findViewById result to the matching field by
     * its inferred type. An id that isn't found leaves that field null without an exception, while
     * a view of another type under that id throws ClassCastException here.
     */
    public static VideoPlaybackBinding bind(View rootView) {
        return new VideoPlaybackBinding((LinearLayout) rootView,
                rootView.findViewById(R.id.button_video_back_loud),
                rootView.findViewById(R.id.button_video_back_mute),
                rootView.findViewById(R.id.button_video_back_pause),
                rootView.findViewById(R.id.button_video_back_play),
                rootView.findViewById(R.id.button_video_back_zoom),
                rootView.findViewById(R.id.seekBar),
                rootView.findViewById(R.id.windowGBack));
    }
}
