package com.belvalio.mediaplayer.extensions

import androidx.media3.common.Player

fun Player.hasMediaItems(): Boolean {
    return mediaItemCount > 0
}

/**
 * Goes on with the current item from where it stands.
 */
fun Player.continuePlayback() {
    play()
}
