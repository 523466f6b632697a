package com.hikvision.open.app.widget.window

/** The windows of a window group and the one selected: the first by default, or the one touched when selectable. */
class WindowGroupAdapter {
    var currentWindow: WindowView? = null

    var selectable = true

    fun addWindow(window: WindowView) {
        if (currentWindow == null) currentWindow = window
        window.setOnClickListener { if (selectable) currentWindow = window }
    }
}
