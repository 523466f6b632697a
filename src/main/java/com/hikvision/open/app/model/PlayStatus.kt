package com.hikvision.open.app.model

/** The states a play window goes through. */
enum class PlayStatus {
    IDLE,
    LOADING,
    PLAYING,
    FAILED
}
