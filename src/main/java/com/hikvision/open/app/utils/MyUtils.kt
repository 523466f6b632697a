package com.hikvision.open.app.utils

object MyUtils {

    /** The value of the query parameter [name] of [url]; "" when it is absent. */
    fun getFieldValue(url: String, name: String): String {
        val query = url.substringAfter('?', "")
        return query.split('&').firstOrNull { it.substringBefore('=') == name }?.substringAfter('=', "") ?: ""
    }
}
