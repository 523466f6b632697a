/*
 * A FrameLayout whose initWindows adds a full-size PlayWindowView and registers it with its
 * adapter, which makes the first window added the current one; each call adds another window.
 */
package com.hikvision.open.app.widget.window

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import app.player.PlayWindowView

/** The group of play windows; here it holds one. */
class WindowGroup(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    val windowGroupAdapter = WindowGroupAdapter()

    fun initWindows() {
        val window = PlayWindowView(context)
        addView(window, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        windowGroupAdapter.addWindow(window)
    }
}
