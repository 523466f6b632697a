/*
 * Exposes ReplayView to React Native as RNHKVMReplayView: each created view receives playBackUrl
 * through its @ReactProp setter, the capturePicture and toggleRecording commands, and ReplayView's
 * fullscreen event.
 */
package app.player

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

/** The React Native view manager of [ReplayView]. */
class ReplayViewManager : SimpleViewManager<ReplayView>() {

    override fun getName() = "RNHKVMReplayView"

    override fun createViewInstance(reactContext: ThemedReactContext) = ReplayView(reactContext)

    @ReactProp(name = "playBackUrl")
    fun setPlayBackUrl(view: ReplayView, playBackUrl: String) = view.setPlayBackUrl(playBackUrl)

    override fun receiveCommand(root: ReplayView, commandId: String, args: ReadableArray?) {
        // Other command ids are ignored, and args is unused.
        when (commandId) {
            "capturePicture" -> root.capturePicture()
            "toggleRecording" -> root.toggleRecording()
        }
    }

    override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> {
        val event = ReplayView.EventName.EVENT_FULLSCREEN.toString()
        // The JavaScript prop that receives the event has the same name as the event.
        return mapOf(event to mapOf("registrationName" to event))
    }
}
