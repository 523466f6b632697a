/*
 * Plays one playback stream into a per-window decoder drawn on a SurfaceView. play starts a
 * StreamClient whose callbacks hand the header and data to the decoder; the header's result
 * decides PLAYING or FAILED, and that status is posted to the main thread. Every decoder call goes
 * through withDecoder's lock. The pause, sound and record flags change only when the decoder call
 * they follow returns 0, except in stopPlay, which clears them all. playSession ties each posted
 * status to the play that started it.
 */
package app.player

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.SurfaceView
import com.hikvision.hatomplayer.core.StreamType
import com.hikvision.hatomplayer.decoder.HikDecoderClient
import com.hikvision.open.app.model.PlayStatus
import com.hikvision.open.app.widget.window.WindowView
import com.hikvision.open.stream.StreamClient
import java.io.File

/** One play window: its surface, its own decoder, and the stream client that feeds the decoder. */
class PlayWindowView(context: Context) : WindowView(context) {

    private val logTag = "PlayWindowView"
    private val surfaceView = SurfaceView(context)
    private val decoder = HikDecoderClient()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var streamClient: StreamClient? = null
    /**
     * Raised by each play and each stopPlay. A posted status whose captured session differs is
     * dropped, so a late header or failure from a replaced stream can't change playStatus.
     */
    private var playSession = 0
    /**
     * The URL and times of the last play, compared on resume; Triple compares by its components.
     */
    private var source: Triple<String, Long, Long>? = null

    var playStatus = PlayStatus.IDLE
        private set
    var isPaused = false
        private set
    var isSoundOn = false
        private set
    var isRecording = false
        private set

    init {
        addView(surfaceView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // A SurfaceView's holder is there from the start; a TextureView's SurfaceTexture only once it is drawn.
        decoder.setHolderWindow(surfaceView.holder)
    }

    /**
     * Plays [url] from [beginTime] to [endTime]: the stream client's header and data go to the decoder. A window
     * paused on the same resumes.
     */
    fun play(url: String, beginTime: Long, endTime: Long) {
        val next = Triple(url, beginTime, endTime)
        if (isPaused) {
            // With the same source and a successful resume, the stream is kept and no new server
            // request is made. Otherwise stopPlay clears the paused state and advances the session
            // before a new stream starts.
            if (next == source && withDecoder { resume() } == 0) {
                isPaused = false
                return
            }
            stopPlay()
        }
        source = next
        streamClient?.stop()
        // Captured by this stream's callbacks and passed to setStatus.
        val session = ++playSession
        playStatus = PlayStatus.LOADING
        streamClient = StreamClient(url, beginTime, endTime, object : StreamClient.Callback {
            override fun onHeader(header: ByteArray) {
                val result = withDecoder { inputHeaderData(header, header.size, StreamType.STREAM_PLAYBACK) }
                setStatus(session, if (result == 0) PlayStatus.PLAYING else PlayStatus.FAILED)
            }

            override fun onData(data: ByteArray, len: Int) {
                // Data results are ignored; only the header or a failure changes the status.
                withDecoder { inputData(data, len, StreamType.STREAM_PLAYBACK) }
            }

            override fun onFailure(reason: String) {
                Log.e(logTag, "play $url failed: $reason")
                setStatus(session, PlayStatus.FAILED)
            }
        }).apply { start() }
    }

    fun pausePlay() {
        if (withDecoder { pause() } == 0) isPaused = true
    }

    fun stopPlay() {
        // Raised first so that statuses the old stream already posted are dropped.
        playSession++
        streamClient?.stop()
        streamClient = null
        withDecoder {
            // Recording ends before the decoder stops, inside the same lock.
            if (isRecording) stopRecord()
            stop()
        }
        playStatus = PlayStatus.IDLE
        isPaused = false
        isSoundOn = false
        isRecording = false
    }

    fun toggleSound() {
        if (withDecoder { setAudioEnabled(!isSoundOn) } == 0) isSoundOn = !isSoundOn
    }

    fun toggleRecord() {
        if (isRecording) {
            withDecoder { stopRecord() }
            // Cleared whatever stopRecord returns.
            isRecording = false
        } else if (withDecoder { startRecord(mediaFile("record", ".mp4").path) } == 0) {
            isRecording = true
        }
    }

    fun capture() {
        // Named by the current milliseconds; the thumbnail sits beside it with a thumb_ prefix.
        val picture = mediaFile("picture", ".jpg")
        withDecoder { capturePicture(picture.path, File(picture.parent, "thumb_" + picture.name).path) }
    }

    // The decoder makes the file's folders.
    private fun mediaFile(folder: String, suffix: String) =
        File(File(context.filesDir, folder), "${System.currentTimeMillis()}$suffix")

    // The stream client's thread and the main thread both drive the decoder.
    private fun <T> withDecoder(block: HikDecoderClient.() -> T): T = synchronized(decoder) { decoder.block() }

    private fun setStatus(session: Int, status: PlayStatus) {
        // The session is checked on the main thread when the post runs, not when it is posted.
        mainHandler.post { if (session == playSession) playStatus = status }
    }
}
