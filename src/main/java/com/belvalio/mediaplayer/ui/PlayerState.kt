package com.belvalio.mediaplayer.ui

/**
 * What the plug-in knows of the playback it started.
 */
class PlayerState(
    var currentEpisodeMediaId: String = "",
    var isPlaying: Boolean = false,
    streaming: Boolean = false,
    var playbackSpeed: Float = 1f,
    var sleepTimerRunning: Boolean = false,
    var upNextEpisodeMediaId: String = ""
)
