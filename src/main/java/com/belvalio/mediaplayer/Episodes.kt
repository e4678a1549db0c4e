package com.belvalio.mediaplayer

import android.os.Handler
import androidx.media3.session.MediaController
import com.belvalio.mediaplayer.database.objects.Episode
import org.json.JSONObject

/**
 * Hands the episode to the controller on its application thread, the only one it answers on.
 */
fun registerEpisode(controller: MediaController, episode: Episode, plugin: MediaPlayerPlugin) {
    val mediaItem = plugin.buildMediaItem(
        JSONObject().put("audio", episode.audio).put("title", episode.title).put("cover", episode.cover)
    )
    Handler(controller.applicationLooper).post {
        controller.setMediaItem(mediaItem)
        controller.prepare()
        controller.play()
    }
}
