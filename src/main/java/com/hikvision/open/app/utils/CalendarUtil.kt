package com.hikvision.open.app.utils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

object CalendarUtil {

    private fun urlFormat() = SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US).apply { isLenient = false }

    /** A time as the playback URL writes it (20240101T080000), in epoch milliseconds; 0 when it can't be read. */
    fun getTimeMillis2(time: String): Long = try {
        urlFormat().parse(time)!!.time
    } catch (e: ParseException) {
        0
    }

    /** A time as the playback URL writes it, as yyyy-MM-dd HH:mm:ss; "" when it can't be read. */
    fun getTime(time: String): String = try {
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(urlFormat().parse(time)!!)
    } catch (e: ParseException) {
        ""
    }
}
