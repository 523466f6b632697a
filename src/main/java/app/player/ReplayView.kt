/*
 * Hosts one playback window inside a React Native view and wires its buttons to play, pause, sound
 * and fullscreen actions, while also offering capture and record calls to the host. setPlayBackUrl
 * must run before play does anything useful, because it stores the address without its query and
 * the begin and end times parsed from that query, which startPlayback hands to the current window.
 * Each action takes the adapter's current window, casts it to PlayWindowView and checks its play
 * status, paused flag or sound flag before acting. Paired buttons are swapped so that one of each
 * pair shows the current state. A fullscreen request leaves the view as a JS event.
 */
package app.player

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.SeekBar
import androidx.constraintlayout.widget.ConstraintLayout
import app.ids.ViewIds
import app.ids.databinding.VideoPlaybackBinding
import com.blankj.utilcode.util.ToastUtils
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.hikvision.open.app.model.PlayStatus
import com.hikvision.open.app.utils.CalendarUtil
import com.hikvision.open.app.utils.MyUtils
import com.hikvision.open.app.widget.window.WindowGroupAdapter

class ReplayView(context: Context) : ConstraintLayout(context), View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Maps each event to the name the JS side listens for; toString returns that name so it can be
     * passed straight to sendEvent.
     */
    enum class EventName(private val value: String) {
        EVENT_FULLSCREEN("onVideoFullscreen");

        override fun toString(): String {
            return value
        }
    }

    /**
     * The adapter every action asks for the current window; while it is null, each action returns
     * without effect.
     */
    private var windowGroupHelper: WindowGroupAdapter? = null

    private lateinit var binding: VideoPlaybackBinding

    /**
     * Lazy because it reads binding, which exists only after initView has inflated the layout.
     */
    private val groupHelper: WindowGroupAdapter by lazy {
        binding.windowGBack.windowGroupAdapter
    }

    /**
     * Empty until setPlayBackUrl runs; startPlayback refuses to play while it is empty.
     */
    private var baseUrl: String = ""
    private var logTag = "RNHKVMReplayView"
    /**
     * Bounds of the replay range, set in setPlayBackUrl and passed to play; zero until then.
     */
    private var beginTime: Long = 0
    private var endTime: Long = 0

    /**
     * Runs after the property initializers above, so logTag, baseUrl and the times are already set
     * when initView runs.
     */
    init {
        initView()
    }

    fun initView() {
        binding = VideoPlaybackBinding.inflate(LayoutInflater.from(context))
        addView(binding.root)
        binding.windowGBack.initWindows()

        // First read of groupHelper: selection is turned off and the adapter is registered as
        // windowGroupHelper, so the actions have a window to target.
        groupHelper.selectable = false
        setWindowGroupHelper(groupHelper)

        // All five buttons share onClick, which dispatches by view id; the seek bar reports to the
        // three SeekBar callbacks.
        binding.buttonVideoBackPlay.setOnClickListener(this)
        binding.buttonVideoBackPause.setOnClickListener(this)
        binding.buttonVideoBackMute.setOnClickListener(this)
        binding.buttonVideoBackLoud.setOnClickListener(this)
        binding.buttonVideoBackZoom.setOnClickListener(this)
        binding.seekBar.setOnSeekBarChangeListener(this)
    }

    fun capturePicture() {
        // Returns quietly when there is no current window; the cast assumes the window is a
        // PlayWindowView.
        val targetWindow = windowGroupHelper?.currentWindow ?: return
        val targetWindowView = targetWindow as PlayWindowView

        if (PlayStatus.PLAYING != targetWindowView.playStatus) {
            ToastUtils.showShort("\u6ca1\u6709\u89c6\u9891\u5728\u64ad\u653e")
            return
        }
        targetWindowView.capture()
        ToastUtils.showShort("\u6293\u56fe\u6210\u529f")
    }

    /**
     * Delivers the event to JS under this view's id, so the context must be a ReactContext or the
     * cast fails.
     */
    fun sendEvent(eventName: String, map: WritableMap?) {
        (context as ReactContext)
            .getJSModule(RCTEventEmitter::class.java)
            .receiveEvent(id, eventName, map)
    }


    fun toggleRecording() {
        val targetWindow = windowGroupHelper?.currentWindow ?: return

        val targetWindowView = targetWindow as PlayWindowView
        if (PlayStatus.PLAYING != targetWindowView.playStatus) {
            ToastUtils.showShort("\u6ca1\u6709\u89c6\u9891\u5728\u64ad\u653e")
            return
        } else if (targetWindowView.isPaused) {
            ToastUtils.showShort("\u89c6\u9891\u5df2\u6682\u505c")
            return
        }

        // Read before toggling so the toast matches the change: false here means recording has
        // just started.
        val recording = targetWindowView.isRecording
        targetWindowView.toggleRecord()
        if (!recording) {
            ToastUtils.showShort("\u5f00\u59cb\u5f55\u50cf")
        } else {
            ToastUtils.showShort("\u7ed3\u675f\u5f55\u50cf")
        }
    }

    override fun onClick(v: View?) {
        // The mute button opens sound and the loud button closes it; each handler then shows the
        // other button, so the visible one reflects the current sound state.
        when (v?.id) {
            ViewIds.button_video_back_play -> startPlayback()
            ViewIds.button_video_back_pause -> pausePlayback()
            ViewIds.button_video_back_mute -> openSound()
            ViewIds.button_video_back_loud -> closeSound()
            ViewIds.button_video_back_zoom -> enterFullScreen()
        }
    }


    /**
     * Moving the bar does not seek; its only effect is a toast when the current window is not
     * playing, repeated on each progress change.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        val targetWindow = windowGroupHelper?.currentWindow ?: return
        val targetWindowView = targetWindow as PlayWindowView
        if (PlayStatus.PLAYING != targetWindowView.playStatus) ToastUtils.showShort("\u6ca1\u6709\u89c6\u9891\u5728\u64ad\u653e")
    }

    /**
     * Touch start and stop only log the progress under logTag.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        seekBar?.let { Log.v(logTag, " onStartTrackingTouch == ${it.progress}") }
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        seekBar?.let { Log.v(logTag, " onStopTrackingTouch == ${it.progress}") }
    }

    private fun startPlayback() {
        val targetWindow = windowGroupHelper?.currentWindow ?: return
        // A missing url stops here with a toast, before the window is cast or touched.
        if (baseUrl.isEmpty()) {
            ToastUtils.showShort("\u8bf7\u8f93\u5165\u56de\u653eUrl")
            return
        }
        val targetWindowView = targetWindow as PlayWindowView
        targetWindowView.play(baseUrl, beginTime, endTime)

        // Swaps to the pause button once play has been requested; the window's status is not
        // checked here.
        binding.buttonVideoBackPlay.visibility = View.INVISIBLE
        binding.buttonVideoBackPause.visibility = View.VISIBLE
    }

    private fun pausePlayback() {
        val targetWindow = windowGroupHelper?.currentWindow ?: return
        val targetWindowView = targetWindow as PlayWindowView

        // If pausePlay leaves the window unpaused, playback is stopped instead; in both cases the
        // play button is shown again.
        targetWindowView.pausePlay()
        if (!targetWindowView.isPaused) targetWindowView.stopPlay()

        binding.buttonVideoBackPlay.visibility = View.VISIBLE
        binding.buttonVideoBackPause.visibility = View.INVISIBLE
    }

    private fun closeSound() {
        val targetWindow = windowGroupHelper?.currentWindow ?: return
        val targetWindowView = targetWindow as PlayWindowView

        if (PlayStatus.PLAYING != targetWindowView.playStatus) {
            ToastUtils.showShort("\u6ca1\u6709\u89c6\u9891\u5728\u64ad\u653e")
            return
        }
        // When sound is already off, this returns without a toast and leaves the buttons
        // unchanged.
        if (!targetWindowView.isSoundOn) return
        targetWindowView.toggleSound()
        ToastUtils.showShort("\u58f0\u97f3\u5df2\u5173\u95ed")

        binding.buttonVideoBackLoud.visibility = View.INVISIBLE
        binding.buttonVideoBackMute.visibility = View.VISIBLE
    }

    private fun openSound() {
        val targetWindow = windowGroupHelper?.currentWindow ?: return
        val targetWindowView = targetWindow as PlayWindowView

        if (PlayStatus.PLAYING != targetWindowView.playStatus) {
            ToastUtils.showShort("\u6ca1\u6709\u89c6\u9891\u5728\u64ad\u653e")
            return
        }
        // Unlike closeSound, opening sound is also refused while the window is paused.
        if (targetWindowView.isPaused) {
            ToastUtils.showShort("\u89c6\u9891\u5df2\u6682\u505c")
            return
        }
        if (targetWindowView.isSoundOn) return
        targetWindowView.toggleSound()
        ToastUtils.showShort("\u58f0\u97f3\u5df2\u6253\u5f00")

        binding.buttonVideoBackLoud.visibility = View.VISIBLE
        binding.buttonVideoBackMute.visibility = View.INVISIBLE
    }

    private fun enterFullScreen() {
        val map = Arguments.createMap()
        map.apply {
            putBoolean("isFullScreen", true)
        }
        // Always reports true; this view does not change its own layout for fullscreen.
        sendEvent(EventName.EVENT_FULLSCREEN.toString(), map)
    }

    fun setWindowGroupHelper(windowGroupAdapter: WindowGroupAdapter) {
        this.windowGroupHelper = windowGroupAdapter
    }

    /**
     * For an input like x?beginTime=a&endTime=b, baseUrl becomes x, and the two bounds come from a
     * and b.
     */
    fun setPlayBackUrl(playbackUrl: String) {
        // the url without its query string; the query carries beginTime and endTime
        baseUrl = playbackUrl.substring(0, playbackUrl.indexOf("?"))

        // Each bound is looked up by field name in the full url, trimmed, converted by
        // getTimeMillis2 and kept for startPlayback.
        beginTime = CalendarUtil.getTimeMillis2(MyUtils.getFieldValue(playbackUrl, "beginTime").trim())
        endTime = CalendarUtil.getTimeMillis2(MyUtils.getFieldValue(playbackUrl, "endTime").trim())

        val beginTimeStr = CalendarUtil.getTime(MyUtils.getFieldValue(playbackUrl, "beginTime").trim())
        val beginPlayTimeStr = CalendarUtil.getTime(MyUtils.getFieldValue(playbackUrl, "beginTime").trim())
        val endTimeStr = CalendarUtil.getTime(MyUtils.getFieldValue(playbackUrl, "endTime").trim())
    }
}
