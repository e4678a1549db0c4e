/*
 * Drives MediaPlayerPlugin the way a page does, through the harness's call and send. Each test
 * checks the result on the bound controller, the service's own player, the seek events sent back
 * to the page, and the audio store read through fetchPlaylist. Time passes only through waitFor
 * and clock, which step the loopers and the shadow clock 10 ms at a time. Activity pause/stop and
 * restart/resume stand in for the app going to the background and returning.
 */
package com.belvalio.mediaplayer

import android.app.Notification
import android.app.NotificationManager
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.Shadows.shadowOf

class MediaPlayerPluginTest : PluginHarness() {

    /** Pauses as the page does and lets the player settle. */
    private fun pause() {
        // Waits on the service's player rather than the controller, whose state lags, then lets
        // 100 ms pass so any pending events arrive.
        call("pause")
        waitFor { !player.isPlaying }
        clock(100)
    }

    /**
     * The controller's queue as media ids, in queue order.
     */
    private fun items() = (0 until controller.mediaItemCount).map { controller.getMediaItemAt(it).mediaId }

    @Test
    fun playPreparesEachAudioAndPlaysItAtItsSpeed() {
        val a = wav("a.wav", 3000)
        val b = wav("b.wav", 3000)
        // play answers with empty data.
        assertEquals(0, play(a, "A", speed = "1.5").length())
        waitFor { isPlaying && controller.playbackParameters.speed == 1.5f }
        assertEquals(a, controller.currentMediaItem!!.mediaId)
        assertEquals("A", controller.mediaMetadata.title.toString())
        assertEquals(COVER, controller.mediaMetadata.artworkUri.toString())
        play(b, "B")
        waitFor { isPlaying && controller.currentMediaItem?.mediaId == b }
        // A second play replaces the queue instead of appending to it, so only b remains.
        assertEquals(listOf(b), items())
        assertEquals("B", controller.mediaMetadata.title.toString())
    }

    @Test
    fun loadProbesTheAudioAndAnswersItsDuration() {
        val a = wav("a.wav", 3000)
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The server serves a's bytes at /b.wav and answers 404 with no body to every other path;
        // -1 as the length means no body is sent.
        server.createContext("/") { exchange ->
            val body = if (exchange.requestURI.path == "/b.wav") File(a).readBytes() else null
            exchange.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}/"
            // wav registers only local paths, so the remote URL needs its own 3000 ms entry for
            // load's probe to find.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url + "b.wav"), ShadowMediaPlayer.MediaInfo(3000, 0))
            var answer = call("load", "audio" to a, "title" to "A", "cover" to "NaN", "streaming" to "false")
            // A local load answers STOP at position 0 with the probed duration, 3000.
            assertEquals("""{"state":"STOP","position":"0","duration":"3000","url":"$a"}""", answer.text())
            answer = call("load", "audio" to url + "b.wav", "title" to "B", "cover" to "NaN", "streaming" to "true",
                "playbackPosition" to "0", "duration" to "NaN", "playbackSpeed" to "1.0")
            assertEquals("""{"state":"STOP","position":"0","duration":"3000","url":"${url}b.wav"}""", answer.text())
            // A streaming load also starts playing the item.
            waitFor { isPlaying && controller.currentMediaItem?.mediaId == url + "b.wav" }
            answer = call("load", "audio" to url + "c.wav", "title" to "C", "cover" to "NaN", "streaming" to "false")
            // The 404 URL answers ERROR with duration 0, but the URL is still echoed.
            assertEquals("""{"state":"ERROR","position":"0","duration":"0","url":"${url}c.wav"}""", answer.text())
            // Overrides the 3000 ms that wav registered with a duration of -1. That load answers
            // ERROR with an empty url.
            val live = wav("live.wav", 3000).also { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it), ShadowMediaPlayer.MediaInfo(-1, 0)) }
            answer = call("load", "audio" to live, "title" to "L", "cover" to "NaN", "streaming" to "false")
            assertEquals("""{"state":"ERROR","position":"0","duration":"0","url":""}""", answer.text())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun playLoadedPlaysTheLoadedAudioFromItsPositionAtOnceSpeedWhenStreaming() {
        val a = wav("a.wav", 5000)
        call("load", "audio" to a, "title" to "A", "cover" to "NaN", "streaming" to "false")
        // Not streaming: the loaded audio starts at 2000 ms and plays at 1.5.
        call("playLoaded", "streaming" to "false", "playbackPosition" to "2000", "duration" to "NaN", "playbackSpeed" to "1.5")
        waitFor { isPlaying && player.currentPosition >= 2000 && player.playbackParameters.speed == 1.5f }
        assertEquals(a, controller.currentMediaItem!!.mediaId)
        // send does not wait for an answer. When streaming, the requested 1.5 gives way to speed
        // 1.
        send("playLoaded", "streaming" to "true", "playbackPosition" to "0", "duration" to "NaN", "playbackSpeed" to "1.5")
        waitFor { isPlaying && controller.playbackParameters.speed == 1f }
    }

    @Test
    fun isLoadedTellsWhetherAnAudioIsLoaded() {
        assertEquals("""{"value":false,"url":""}""", call("isLoaded").toString())
        val a = wav("a.wav", 3000)
        call("load", "audio" to a, "title" to "A", "cover" to "NaN", "streaming" to "false")
        assertEquals("""{"value":true,"url":"$a"}""", call("isLoaded").text())
    }

    @Test
    fun pauseHoldsThePlayer() {
        // Listener messages keep arriving under the same callback id, so the test uses send;
        // events then drops the first message, which is the answer to addListener itself.
        val seek = send("addListener", "eventName" to "seek")
        play(wav("a.wav", 3000), "A")
        waitFor { isPlaying }
        call("pause")
        waitFor { events(seek).last().getString("state") == "PAUSE" }
        val position = player.currentPosition
        clock(1000)
        assertFalse(player.isPlaying)
        // Over 1000 ms of the clock the position moves by less than 50 ms.
        assertTrue(player.currentPosition - position < 50)
    }

    @Test
    fun resumeGoesOnPlaying() {
        val seek = send("addListener", "eventName" to "seek")
        play(wav("a.wav", 3000), "A")
        waitFor { isPlaying }
        pause()
        call("resume")
        // Both the controller and the latest seek event have to report playing.
        waitFor { isPlaying && events(seek).last().getString("state") == "PLAYING" }
        val position = player.currentPosition
        clock(500)
        assertTrue(player.currentPosition > position)
    }

    @Test
    fun seekMovesThePlayerAndTheNextEventSaysSoOrEndsAtTheDuration() {
        val seek = send("addListener", "eventName" to "seek")
        play(wav("a.wav", 5000), "A")
        waitFor { isPlaying }
        pause()
        call("seek", "seekTo" to "2500")
        waitFor { events(seek).last().getString("position") == "2500" }
        assertEquals("PAUSE", events(seek).last().getString("state"))
        // The seek also reaches the controller, and the state stays PAUSE.
        assertEquals(2500, controller.currentPosition)
        // A position that reaches the duration is reported as the end.
        call("seek", "seekTo" to "5000")
        waitFor { events(seek).last().getString("position") == "5000" }
        assertEquals("END", events(seek).last().getString("state"))
    }

    @Test
    fun speedChangesThePlayersSpeed() {
        play(wav("a.wav", 3000), "A")
        waitFor { isPlaying && controller.playbackParameters.speed == 1f }
        call("speed", "value" to "0.5")
        waitFor { controller.playbackParameters.speed == 0.5f }
    }

    @Test
    fun stopStopsAndClearsThePlayer() {
        play(wav("a.wav", 3000), "A")
        waitFor { isPlaying }
        // stop answers true, then empties the queue and leaves the player idle.
        assertEquals("""{"value":true}""", call("stop").toString())
        waitFor { controller.mediaItemCount == 0 }
        assertEquals(Player.STATE_IDLE, controller.playbackState)
        assertEquals("""{"value":false,"url":""}""", call("isLoaded").toString())
    }

    @Test
    fun playingTellsWhetherThePlayerPlays() {
        assertFalse(call("playing").getBoolean("value"))
        play(wav("a.wav", 3000), "A")
        waitFor { isPlaying }
        assertTrue(call("playing").getBoolean("value"))
        pause()
        assertFalse(call("playing").getBoolean("value"))
    }

    @Test
    fun currentAnswersStatePositionAndDuration() {
        play(wav("a.wav", 5000), "A")
        waitFor { isPlaying }
        pause()
        call("seek", "seekTo" to "1200")
        waitFor { controller.currentPosition == 1200L }
        // current answers the state, position and duration all as strings.
        assertEquals("""{"state":"PAUSE","position":"1200","duration":"5000"}""", call("current").toString())
    }

    @Test
    fun currentPositionAnswersTheLastEvent() {
        val seek = send("addListener", "eventName" to "seek")
        play(wav("a.wav", 3000), "A")
        // Waits for at least one event after the first, so the comparison is against a real
        // update.
        waitFor { events(seek).size >= 2 }
        val last = call("currentPosition")
        assertEquals(events(seek).last().toString(), last.toString())
    }

    @Test
    fun addQueuesEveryAudioButTheCurrentOne() {
        val a = wav("a.wav", 5000)
        play(a, "A")
        // Before the first position update.
        waitFor { isPlaying }
        // mCurrentAudio is still null here.
        assertEquals(null, PlayerService.mCurrentAudio.value)
        val b = wav("b.wav", 3000)
        val c = wav("c.wav", 3000)
        send("add", "audioArray" to JSONArray(listOf(a, b, c).map { mapOf("audio" to it, "title" to it, "cover" to "NaN") }))
        waitFor { controller.mediaItemCount == 3 }
        // Three items and not four: a, already playing, is not queued again, while b and c follow
        // it.
        assertEquals(listOf(a, b, c), items())
    }

    @Test
    fun clearPlaylistRemovesTheItemsAfterTheCurrentOne() {
        val seek = send("addListener", "eventName" to "seek")
        val a = wav("a.wav", 5000)
        play(a, "A")
        // Waits until an event carries a position other than the string "null".
        waitFor { events(seek).any { it.getString("position") != "null" } }
        send("add", "audioArray" to JSONArray(listOf("b", "c").map { mapOf("audio" to wav("$it.wav", 3000), "title" to it, "cover" to "NaN") }))
        waitFor { controller.mediaItemCount == 3 }
        call("clearPlaylist")
        waitFor { controller.mediaItemCount == 1 }
        // Only the current item is left.
        assertEquals(listOf(a), items())
    }

    @Test
    fun fetchPlaylistAnswersTheStoredAudiosAndEmptiesTheStore() {
        val seek = send("addListener", "eventName" to "seek")
        for (name in listOf("a", "b")) {
            play(wav("$name.wav", 3000), name)
            // Waits until the event and mCurrentAudio both name this audio, then backgrounds and
            // foregrounds the app once. The stored uuid is the file name.
            waitFor { events(seek).lastOrNull()?.getString("url")?.endsWith("$name.wav") == true && PlayerService.mCurrentAudio.value?.uuid == "$name.wav" }
            activity.pause().stop()
            activity.restart().resume()
        }
        val rows = JSONArray(call("fetchPlaylist").getString("result"))
        assertEquals(listOf("a.wav", "b.wav"), (0 until rows.length()).map { rows.getJSONObject(it).getString("uuid") })
        // a was cut short by the next play, so its row is INCOMPLETE.
        assertEquals("INCOMPLETE", rows.getJSONObject(0).getString("state"))
        // The first fetch emptied the store, so the second one answers an empty array.
        assertEquals("[]", call("fetchPlaylist").getString("result"))
    }

    @Test
    fun seekEventsComeEveryHalfSecondWhilePlayingAndEndAtTheEnd() {
        val seek = send("addListener", "eventName" to "seek")
        play(wav("a.wav", 2000), "A")
        waitFor { events(seek).any { it.getString("state") == "END" } }
        // The first PLAYING event is dropped, and the gaps between the rest must fall within 400
        // to 600 ms, around half a second.
        val positions = events(seek).filter { it.getString("state") == "PLAYING" }.drop(1).map { it.getLong("position") }
        assertTrue(events(seek).toString(), positions.size >= 3 && positions.zipWithNext { p, q -> q - p }.all { it in 400..600 })
        assertEquals("END", events(seek).last().getString("state"))
        // Every audio played to its end is stored as complete, not only the first. A state change after
        // the end, such as a pause, ends it at the latest.
        for (name in listOf("b", "c")) {
            val audio = wav("$name.wav", 1000)
            play(audio, name)
            // Waits until the 1000 ms audio has ended, then lets 1000 ms pass and pauses before
            // backgrounding.
            waitFor { player.currentMediaItem?.mediaId == audio && player.playbackState == Player.STATE_ENDED }
            clock(1000)
            call("pause")
            activity.pause().stop()
            activity.restart().resume()
        }
        val rows = JSONArray(call("fetchPlaylist").getString("result"))
        // The store then holds two rows, and both are COMPLETE.
        assertEquals("COMPLETE COMPLETE", (0 until rows.length()).joinToString(" ") { rows.getJSONObject(it).getString("state") })
    }

    @Test
    fun backgroundThenForegroundStoresTheAudioOnceAndDestroyClearsThePlayer() {
        val seek = send("addListener", "eventName" to "seek")
        play(wav("a.wav", 3000), "A")
        waitFor { events(seek).any { it.getString("position") != "null" } }
        // Two background cycles still leave only one stored row.
        repeat(2) {
            activity.pause().stop()
            activity.restart().resume()
        }
        assertEquals(1, JSONArray(call("fetchPlaylist").getString("result")).length())
        activity.pause().stop().destroy()
        // Destroying the activity empties the service's player and stops it.
        waitFor { player.mediaItemCount == 0 }
        assertFalse(player.isPlaying)
    }

    @Test
    fun playerServiceShowsItsNotificationByState() {
        play(wav("a.wav", 5000), "A")
        waitFor { isPlaying && PlayerService.mPlayerState.value == "PLAYING" }
        val manager = app.getSystemService(NotificationManager::class.java)!!
        val notifications = shadowOf(manager)
        // The single notification as its title and its one action's title.
        fun shown() = notifications.allNotifications.single().let { it.extras.getString(Notification.EXTRA_TITLE) + " " + it.actions.single().title }
        waitFor { notifications.allNotifications.isNotEmpty() }
        assertEquals("A Pause", shown())
        // The cover is shown, and the compact view (as the system draws it) holds the play/pause action.
        waitFor { notifications.allNotifications.single().getLargeIcon() != null }
        // Builds the compact content view as the system would, so the test fails if that throws.
        Notification.Builder.recoverBuilder(app, notifications.allNotifications.single()).createContentView()
        assertEquals("Now playing", manager.getNotificationChannel("notificationChannelIdPlaybackChannel").name)
        call("pause")
        // After a pause the action turns to Play.
        waitFor { !player.isPlaying && shown() == "A Play" }
    }

    @Test
    fun playerServicePlaysWhatAControllerSendsByItsMediaUri() {
        play(wav("a.wav", 3000), "A")
        waitFor { isPlaying }
        val uri = Uri.fromFile(File(wav("b.wav", 3000)))
        // Sets an item with only a mediaId and a request URI straight on the controller, without
        // going through the plug-in; the session callback has to supply its playback URI.
        controller.setMediaItem(MediaItem.Builder().setMediaId("b")
            .setRequestMetadata(MediaItem.RequestMetadata.Builder().setMediaUri(uri).build()).build())
        waitFor { player.isPlaying && player.currentMediaItem?.localConfiguration?.uri == uri }
    }

    @Test
    fun harmlessMistakesChangeNothing() {
        val a = wav("a.wav", 5000)
        play(a, "A")
        waitFor { isPlaying && PlayerService.mCurrentAudio.value != null }
        pause()
        val position = player.currentPosition
        // An empty or NaN seek, a NaN speed and an add of a single non-current audio must leave
        // the position, the speed and the queue unchanged.
        call("seek", "seekTo" to "")
        call("seek", "seekTo" to "NaN")
        call("speed", "value" to "NaN")
        call("add", "audioArray" to JSONArray(listOf(mapOf("audio" to wav("b.wav", 3000), "title" to "B", "cover" to "NaN"))))
        // A load with an empty audio answers empty data.
        assertEquals("{}", call("load", "audio" to "", "title" to "A", "cover" to "NaN", "streaming" to "false").text())
        clock(500)
        assertTrue(player.currentPosition - position < 50)
        assertEquals(1f, player.playbackParameters.speed)
        assertEquals(listOf(a), items())
    }

    @Test
    fun startPositionAndSpeedApplyOncePerStart() {
        play(wav("a.wav", 5000), "A", position = "2000", speed = "1.5")
        waitFor { player.currentPosition >= 2000 && player.playbackParameters.speed == 1.5f }
        val positions = (1..10).map { clock(100); player.currentPosition }
        // The position only ever rises, so the start position is not applied again after playback
        // begins.
        assertEquals(positions.sorted(), positions)
        play(wav("b.wav", 5000), "B")
        waitFor { isPlaying && controller.currentMediaItem?.mediaId?.endsWith("b.wav") == true && player.playbackParameters.speed == 1f }
        // A play without a position or speed starts near 0 at speed 1.
        assertTrue(player.currentPosition < 1000)
    }

    @Test
    fun stopDoesNothingInTheBackground() {
        play(wav("a.wav", 5000), "A")
        waitFor { isPlaying }
        activity.pause().stop()
        // In the background, stop still answers true, but the player keeps playing its one item.
        assertEquals("""{"value":true}""", call("stop").text())
        clock(200)
        assertTrue(player.isPlaying)
        assertEquals(1, player.mediaItemCount)
    }
}
