package com.hikvision.open.app.widget.window

import android.content.Context
import android.widget.FrameLayout

/** The base view of one window of a window group. */
open class WindowView(context: Context) : FrameLayout(context)
