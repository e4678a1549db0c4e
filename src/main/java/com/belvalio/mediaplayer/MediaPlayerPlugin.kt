/*
 * Exposes a Capacitor plugin named MediaPlayer that drives audio playback through a Media3
 * MediaController connected to PlayerService, sharing state through LiveData values held in
 * PlayerService's companion. load reads a URL's duration and builds a controller, while play and
 * playLoaded go through initializePlayer, which rebuilds the controller and registers observers on
 * the shared position and state values. A 500 ms main-thread poll copies the controller's
 * position, duration and media id into that LiveData. The observers turn each change into a "seek"
 * event for JavaScript and a snapshot in mRetObj. Most plugin methods hop to the main thread and
 * call controllerFuture.value!!.get(), so load or play must have built a controller first.
 * handleOnStart stores the current audio through DBHelper, and fetchPlaylist returns those records
 * and then deletes them.
 */
package com.belvalio.mediaplayer

import android.content.ComponentName
import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.common.util.concurrent.MoreExecutors
import com.google.gson.Gson
import com.belvalio.mediaplayer.PlayerService.Companion.controllerFuture
import com.belvalio.mediaplayer.PlayerService.Companion.isLoaded
import com.belvalio.mediaplayer.PlayerService.Companion.mAppBackground
import com.belvalio.mediaplayer.PlayerService.Companion.mAudioUrl
import com.belvalio.mediaplayer.PlayerService.Companion.mCurrentAudio
import com.belvalio.mediaplayer.PlayerService.Companion.mDuration
import com.belvalio.mediaplayer.PlayerService.Companion.mPlaybackPosition
import com.belvalio.mediaplayer.PlayerService.Companion.mPlayerState
import com.belvalio.mediaplayer.PlayerService.Companion.mSeekPos
import com.belvalio.mediaplayer.database.objects.Episode
import com.belvalio.mediaplayer.extensions.continuePlayback
import com.belvalio.mediaplayer.extensions.hasMediaItems
import com.belvalio.mediaplayer.helpers.DBHelper
import com.belvalio.mediaplayer.model.AudioData
import com.belvalio.mediaplayer.ui.PlayerState
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.json.JSONObject

@CapacitorPlugin(name = "MediaPlayer")
class MediaPlayerPlugin : Plugin() {

    /**
     * Set by play and load. initializePlayer needs it non-null, and while it is still null
     * playLoaded resolves with no data and starts nothing.
     */
    private var mContext: Context? = null
    private var gson: Gson? = null
    /**
     * False means the next position update must still apply the start position from
     * mPlaybackPosition and the playback speed. The seek observer sets it true after doing so, and
     * STOP, END, play and playLoaded set it back to false.
     */
    private var playSettings = false
    /**
     * Recreated from the plugin context in handleOnStart, fetchPlaylist and initializePlayer
     * before each use.
     */
    private lateinit var mDBHelper: DBHelper
    /**
     * These hold the last JavaScript call's values as strings, with "NaN" replaced by defaults.
     * They are parsed later with toBoolean, toFloat or toLong, and setupController reads title,
     * audio, cover and isPlaying when it builds the episode.
     */
    private lateinit var title: String
    lateinit var audio: String
    private lateinit var streaming: String
    private lateinit var cover: String
    private lateinit var isPlaying: String
    /**
     * Milliseconds to seek to once the player reports a position. The seek observer applies any
     * value other than "0" and then resets it to "0", so each start position is used once.
     */
    private lateinit var playbackPosition: String
    private lateinit var duration: String
    private lateinit var playbackSpeed: String
    /**
     * Holds the retry coroutine started by load. The success path cancels it from the main thread
     * once the result is posted.
     */
    var job: Job? = null
    /**
     * Replaced by play, load and playLoaded. playerListener keeps isPlaying and the current media
     * id up to date for pause, stop, add and playing.
     */
    var playerState: PlayerState = PlayerState()
    /**
     * Main-looper handler that runs the progress poll and posts load's results, so LiveData writes
     * and call resolution happen on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Last reported position as a string. current() prefers it over mSeekPos and empties it after
     * reporting END.
     */
    var lastPosition: String = ""

    /**
     * Returns the MediaController once its future has completed, otherwise null.
     */
    private fun getController(): MediaController? {
        // Completion is tested first because get() on an unfinished future would block. A future
        // that finished by failing makes get() throw, and a null future makes !! throw; the poll's
        // catch absorbs both.
        return if (controllerFuture.value!!.isDone) controllerFuture.value!!.get() else null
    }

    /**
     * Polls the controller on the main handler and reschedules itself 500 ms later after every
     * run, including runs that throw, until togglePeriodicProgressUpdateRequest removes it.
     */
    private val periodicProgressUpdateRequestRunnable: Runnable = object : Runnable {
        override fun run() {
            try {
                val controller = getController()
                if (controller != null && controller.hasMediaItems()) {
                    // Position and media id are written 500 ms after the duration, so the two can
                    // describe different moments; skipped while a newer controller still connects.
                    Handler().postDelayed({
                        mSeekPos.value = (getController() ?: return@postDelayed).currentPosition.toString()
                        mAudioUrl.value = getController()!!.currentMediaItem?.mediaId
                    }, 500)

                    // Media3 reports an unknown duration as a negative constant, so mDuration can
                    // hold a value starting with "-". The seek observer checks for that sign
                    // before comparing numbers.
                    mDuration.value = getController()!!.duration.toString()
                }
            } catch (e: Exception) {
                // Controller might not be available yet, retry later
            }

            handler.postDelayed(this, 500) // Check every 0.5 second
        }
    }

    /**
     * Attached to each new controller in setupController. It mirrors the controller's playing
     * state and current item into playerState, and it publishes END when playback stops for good.
     */
    private var playerListener: Player.Listener = object : Player.Listener {
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            super.onMediaItemTransition(mediaItem, reason)
            // A null item, as after the queue is emptied, leaves an empty media id.
            playerState.currentEpisodeMediaId = mediaItem?.mediaId ?: ""
            if (playerState.upNextEpisodeMediaId == mediaItem?.mediaId) {
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            super.onIsPlayingChanged(isPlaying)
            playerState.isPlaying = isPlaying
            // Starts the poll when the controller reports playing and removes it otherwise, so
            // positions stop flowing while paused.
            togglePeriodicProgressUpdateRequest()

            // Only ENDED and IDLE publish "END". A pause leaves the player READY and keeps the old
            // state string. Writing mPlayerState triggers the state observer's event and its
            // end-of-track check.
            if (!isPlaying) {
                playerState.sleepTimerRunning = false
                when (getController()?.playbackState) {
                    Player.STATE_BUFFERING, Player.STATE_READY -> {
                        // No action needed for buffering or ready states
                    }
                    Player.STATE_ENDED -> {
                        mPlayerState.value = "END"
                    }
                    Player.STATE_IDLE -> {
                        mPlayerState.value = "END"
                    }
                }
            }
        }

        override fun onPlayWhenReadyChanged(
            playWhenReady: Boolean,
            @Player.PlayWhenReadyChangeReason reason: Int,
        ) {
            super.onPlayWhenReadyChanged(playWhenReady, reason)
            if (!playWhenReady) {
                val controller = getController()
                controller?.mediaItemCount
            }
        }
    }

    /**
     * Runs when the app returns to the foreground. Clearing mAppBackground lets stop() act again,
     * and the current audio is stored unless its uuid is empty or it is already in the database.
     */
    override fun handleOnStart() {
        super.handleOnStart()
        mAppBackground.value = false
        if (mCurrentAudio.value != null) {
            if (mCurrentAudio.value!!.uuid != "") {
                mDBHelper = DBHelper(context)
                if (!mDBHelper.audioExist(mCurrentAudio.value!!.uuid)) {
                    mDBHelper.insertAudio(mCurrentAudio.value)
                }
            }
        }
    }

    override fun handleOnStop() {
        super.handleOnStop()
        // While this is true, stop() answers true without touching the controller.
        mAppBackground.value = true
    }

    /**
     * Starts playback of the given URL. The values are parsed on the calling thread, the call
     * resolves right away, and the player is built later on the main thread, so success only means
     * the arguments were read. A non-numeric playbackSpeed makes toFloat throw, which rejects the
     * call.
     */
    @PluginMethod
    fun play(call: PluginCall) {
        try {
            mContext = context
            // "NaN" is treated as "not supplied" and replaced by a default. A key that is missing
            // from call.data makes !! throw, and the outer catch rejects the call.
            title = if (call.data.getString("title") != "NaN") call.data.getString("title")!! else ""
            audio = if (call.data.getString("audio") != "NaN") call.data.getString("audio")!! else ""
            cover = if (call.data.getString("cover") != "NaN") call.data.getString("cover")!! else ""
            isPlaying = if (call.data.getString("isPlaying") != "NaN") call.data.getString("isPlaying")!! else "false"
            streaming = if (call.data.getString("streaming") != "NaN") call.data.getString("streaming")!! else "false"
            playbackPosition = if (call.data.getString("playbackPosition") != "NaN") call.data.getString("playbackPosition")!! else "0"
            duration = if (call.data.getString("duration") != "NaN") call.data.getString("duration")!! else "0"
            playbackSpeed = if (call.data.getString("playbackSpeed") != "NaN") call.data.getString("playbackSpeed")!! else "1.0"
            playerState = PlayerState(audio, isPlaying.toBoolean(), streaming.toBoolean(), playbackSpeed.toFloat(), false, "")
            Thread {
                Handler(Looper.getMainLooper()).post {
                    // Publishing STOP first makes the state observer emit a STOP event and reset
                    // playSettings before the new controller connects.
                    mPlayerState.value = "STOP"
                    mAudioUrl.value  = audio
                    isLoaded.value = false
                    // A nonzero start position clears playSettings, so the seek observer also
                    // applies mPlaybackPosition and the speed on the first update.
                    if (playbackPosition != "0") {
                        playSettings = false
                    }
                    initializePlayer()
                }
            }.start()
            call.resolve()
        } catch (e: Exception) {
            Log.e("Exception", e.toString())
            call.reject(e.toString())
        }
    }

    /**
     * Checks that a URL can be played and reports its duration, starting playback only when
     * streaming is "true". An http or https URL is first fetched with GET, and any status other
     * than 200 answers state ERROR. The answer carries state, position, duration and url.
     */
    @PluginMethod
    fun load(call: PluginCall) {
        try {
            val ret = JSObject()
            // Throwaway MediaPlayer, used only to read the duration inside the retry block.
            val player = MediaPlayer()
            if (call.data.has("audio") && call.data.getString("audio") != "" && call.data.getString("audio") != "NaN" && call.data.getString("audio") != null) {
                audio = call.data.getString("audio")!!
                if (audio.contains("http")) {
                    val url = URL(audio)
                    val httpConnection = url.openConnection() as HttpURLConnection
                    httpConnection.requestMethod = "GET"
                    httpConnection.connect()
                    val responseCode = httpConnection.responseCode
                    httpConnection.disconnect()
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        handler.post {
                            ret.put("state", "ERROR")
                            ret.put("position", "0")
                            ret.put("duration", "0")
                            ret.put("url", audio)
                            isLoaded.value = false
                            call.resolve(ret)
                        }
                        return
                    }
                }
                // Filled from MediaPlayer.duration in milliseconds. It stays 0 when prepare fails,
                // which leads to an ERROR answer.
                var audioDuration = 0
                mContext = context
                title = if (call.data.getString("title") != "NaN") call.data.getString("title")!! else ""
                audio = if (call.data.getString("audio") != "NaN") call.data.getString("audio")!! else ""
                cover = if (call.data.getString("cover") != "NaN") call.data.getString("cover")!! else ""
                streaming = if (call.data.getString("streaming") != "NaN") call.data.getString("streaming")!! else "false"
                isPlaying = "false"
                playerState = PlayerState(audio, isPlaying.toBoolean(), streaming.toBoolean(), 1f, false, "")
                Thread {
                    Handler(Looper.getMainLooper()).post {
                        mPlayerState.value = "STOP"
                        mAudioUrl.value = audio
                        // Built here so pause, seek and the other methods have a future to use.
                        // When streaming is "true", playLoaded releases it and builds another
                        // through initializePlayer.
                        controllerFuture.value =
                            MediaController.Builder(mContext!!, SessionToken(mContext!!, ComponentName(mContext!!, PlayerService::class.java))).buildAsync()
                        // The block catches every Exception itself and so returns normally, which
                        // means the helper runs it once. Failures are reported through the ERROR
                        // answers.
                        job = repeatWithRetryAndCancellation(3, 5000) {
                            try {
                                //get Audio file info
                                player.apply {
                                    setDataSource(audio)
                                    prepare() // might take long for live audio!
                                    audioDuration = duration
                                    stop()
                                    // The MediaPlayer is used only to probe the duration; reset
                                    // returns it to the idle state and release frees it.
                                    reset()
                                    release()
                                }
                                if (audioDuration > 0) {
                                    // For streaming audio, playback starts right after the
                                    // duration is read, using load's own call for position,
                                    // duration and speed.
                                    if (streaming.toBoolean()) {
                                        playLoaded(call)
                                    }
                                    handler.post {
                                        ret.put("state", "STOP")
                                        mCurrentAudio.value = AudioData(audio.split("/").last(), audio, "INCOMPLETE", audioDuration.toString(), "0", (System.currentTimeMillis() / 1000).toString())
                                        ret.put("position", mCurrentAudio.value!!.position)
                                        ret.put("duration", audioDuration.toString())
                                        ret.put("url", audio)
                                        isLoaded.value = true
                                        job!!.cancel()
                                        call.resolve(ret)
                                    }
                                } else {
                                    handler.post {
                                        ret.put("state", "ERROR")
                                        ret.put("position", "0")
                                        ret.put("duration", "0")
                                        ret.put("url", "")
                                        isLoaded.value = false
                                        call.resolve(ret)
                                    }
                                }
                            } catch (ex: Exception) {
                                // Releases the probe player here because the release on the
                                // success path was not reached.
                                player.release()
                                handler.post {
                                    ret.put("state", "ERROR")
                                    ret.put("position", "0")
                                    ret.put("duration", "0")
                                    ret.put("url", audio)
                                    isLoaded.value = false
                                    call.resolve(ret)
                                    Log.e(TAG, ex.message.toString())
                                }
                            }
                        }
                    }
                }.start()
            } else {
                // No usable audio value, so the call resolves with no data and nothing is loaded.
                call.resolve()
            }
        } catch (e: Exception) {
            Log.e("Exception", e.toString())
        }
    }

    /**
     * Removes every queue item after the current one and keeps the current item. removeMediaItems
     * takes an exclusive end, so with current index 1 and 4 items it removes indices 2 and 3.
     */
    @PluginMethod
    fun clearPlaylist(call: PluginCall) {
        try {
            Thread {
                Handler(Looper.getMainLooper()).post {
                    if (controllerFuture.value!!.get().hasNextMediaItem()) {
                        val currentIndex = controllerFuture.value!!.get().currentMediaItemIndex
                        val totalItems = controllerFuture.value!!.get().mediaItemCount
                        controllerFuture.value!!.get().removeMediaItems(currentIndex + 1, totalItems)
                    }
                    call.resolve()
                }
            }.start()
        } catch (e: Exception) {
            Log.e("Exception", e.toString())
        }
    }

    /**
     * Returns the stored audio records as one JSON string under "result" and then empties the
     * table, so each record is returned once. Serialising before deleting keeps the answer intact.
     */
    @PluginMethod
    fun fetchPlaylist(call: PluginCall) {
        try {
            val ret = JSObject()
            Thread {
                Handler(Looper.getMainLooper()).post {
                    mDBHelper = DBHelper(context)
                    // Trims the queue after the current item; clearPlaylist's answer comes after this
                    // call's own and is dropped.
                    clearPlaylist(call)
                    //get all data from sqlite
                    gson = Gson()
                    ret.put("result", gson!!.toJson(mDBHelper.allAudios))
                    //delete all data from sqlite
                    mDBHelper.deleteAllAudio()
                    Log.d("fetchPlaylist", ret.toString())
                    call.resolve(ret)
                }
            }.start()
        } catch (e: Exception) {
            Log.e("Exception", e.toString())
        }
    }

    /**
     * Appends the entries of audioArray to the controller's queue and prepares it after each
     * entry. An array of one entry or fewer adds nothing. The call resolves before the main-thread
     * work runs.
     */
    @PluginMethod
    fun add(call: PluginCall) {
        try {
            Thread {
                Handler(Looper.getMainLooper()).post {
                    if (call.data.getJSONArray("audioArray").length() > 1) {
                        for (i in 0 until call.data.getJSONArray("audioArray").length()) {
                            val mJson = call.data.getJSONArray("audioArray")[i] as JSONObject
                            // Skips entries whose URL is contained in the current audio's URL, which
                            // is the URL last played until a position update sets mCurrentAudio.
                            if (!(mCurrentAudio.value?.url ?: mAudioUrl.value.toString()).contains(mJson.getString("audio"))) {
                                controllerFuture.value!!.get().addMediaItem(buildMediaItem(mJson))
                                controllerFuture.value!!.get().prepare()
                                // When playerState says paused but the controller reports playing,
                                // play followed by pause leaves the controller paused, and PLAYING
                                // is published.
                                if (!playerState.isPlaying) {
                                    if (controllerFuture.value!!.get().isPlaying) {
                                        controllerFuture.value!!.get().play()
                                        controllerFuture.value!!.get().pause()
                                        mPlayerState.value = "PLAYING"
                                    }
                                }
                            }
                        }
                    }
                }
            }.start()
            call.resolve()
        } catch (e: Exception) {
            Log.e("Exception", e.toString())
        }
    }

    /**
     * Reports whether load succeeded and which URL is current. Before any load or play, isLoaded
     * is null and the answer is false with an empty url.
     */
    @PluginMethod
    fun isLoaded(call: PluginCall) {
        try {
            val ret = JSObject()
            Thread {
            Handler(Looper.getMainLooper()).post {
                if (isLoaded.value == null) {
                    ret.put("value", false)
                    ret.put("url", "")
                } else {
                    ret.put("value", isLoaded.value)
                    ret.put("url", mAudioUrl.value)
                }
                call.resolve(ret)
                }
            }.start()
        } catch (e: Exception) {
            Log.e("Exception", e.toString())
        }
    }

    /**
     * Starts the URL stored in mAudioUrl with the position, duration and speed from the call.
     * Streaming forces the speed to 1.0, so playbackSpeed "1.5" with streaming "true" plays at
     * 1.0. The start position goes to both playbackPosition and mPlaybackPosition, and the seek
     * observer applies each once.
     */
    @PluginMethod
    fun playLoaded(call: PluginCall) {
        try {
            streaming = if (call.data.getString("streaming") != "NaN") call.data.getString("streaming")!! else "false"
            playbackPosition = if (call.data.getString("playbackPosition") != "NaN") call.data.getString("playbackPosition")!! else "0"
            duration = if (call.data.getString("duration") != "NaN") call.data.getString("duration")!! else "0"
            playbackSpeed = if (call.data.getString("playbackSpeed") != "NaN") call.data.getString("playbackSpeed")!! else "1.0"
            // Shadows the audio field; setupController still uses the field that play or load set.
            val audio = mAudioUrl.value.toString()
            val speed = if (streaming.toBoolean()) 1F else playbackSpeed.toFloat()
            playerState = PlayerState(audio, false, streaming.toBoolean(), speed, false, "")
            Thread {
                Handler(Looper.getMainLooper()).post {
                    if (mContext == null) {
                        call.resolve(null)
                    } else {
                        mPlaybackPosition.value = playbackPosition
                        mPlayerState.value = "STOP"
                        playSettings = false
                        initializePlayer()
                        // load hands on its own call, which it answers itself.
                        if (call.methodName == "playLoaded") call.resolve()
                    }
                }
            }.start()
        } catch (e: Exception) {
            Log.e("Exception", e.toString())
        }
    }

    /**
     * Replaces any previous controller with a new one connected to PlayerService and runs
     * setupController on whichever thread completes the future. The observers are registered only
     * when their LiveData has none. The pair from the first call therefore stays active, together
     * with the ret object and endRepeat captured then, and later calls build observers that are
     * never registered.
     */
    private fun initializePlayer() {
        controllerFuture.value?.let { MediaController.releaseFuture(it) }
        controllerFuture.value = MediaController.Builder(
            mContext!!,
            SessionToken(mContext!!, ComponentName(mContext!!, PlayerService::class.java))
        ).buildAsync()

        controllerFuture.value!!.addListener(
            Runnable { setupController() },
            MoreExecutors.directExecutor()
        )

        mDBHelper = DBHelper(context)

        val ret = JSObject()
        // Shared by both observers so that the end-of-track burst runs once each time a track
        // reaches its end.
        var endRepeat = false
        //Playback Position
        val mSeekObserver: Observer<String> = Observer {
            // Runs on each change of mSeekPos, normally from the poll or seek(). Before the end,
            // it refreshes mCurrentAudio, applies any pending start position and speed, works out
            // the state, and sends it as a "seek" event and to mRetObj. Nothing is emitted once
            // the state is END.
            if (mPlayerState.value.toString() != "END") {
                // Rebuilt on every position change before the end, so a late update cannot undo
                // COMPLETE; stamped with the current time in epoch seconds.
                mCurrentAudio.value = AudioData(mAudioUrl.value.toString().split("/").last(), mAudioUrl.value.toString(), "INCOMPLETE", mDuration.value.toString(), mSeekPos.value.toString(), (System.currentTimeMillis() / 1000).toString())

                // Applies the start position from play or playLoaded on the first update.
                // Resetting it to "0" keeps later updates from seeking back.
                if (playbackPosition != "0") {
                    controllerFuture.value!!.get().seekTo(playbackPosition.toLong())
                    playbackPosition = "0"
                }
                if (playSettings == false) {
                    playSettings = true
                    Log.d("mSeekPos", mPlaybackPosition.value!!)
                    if (mPlaybackPosition.value != "0" && mPlaybackPosition.value != "NaN") {
                        // Seek and speed are posted, so they run on the main thread after this
                        // observer returns.
                        Thread {
                            Handler(Looper.getMainLooper()).post {
                                controllerFuture.value!!.get().seekTo(mPlaybackPosition.value!!.toLong())
                            }
                        }.start()
                    }
                    Log.d("mSeekPos", playerState.playbackSpeed.toString())
                    Thread {
                        Handler(Looper.getMainLooper()).post {
                            controllerFuture.value!!.get().setPlaybackSpeed(playerState.playbackSpeed)
                        }
                    }.start()
                }
                if (lastPosition != mSeekPos.value!!) {
                    lastPosition = mSeekPos.value!!
                }
                // A negative value marks an unknown position or duration and is reported as
                // PLAYING. With both known, equal values report END, for example position "183000"
                // against duration "183000". Any other pair reports the current state and re-arms
                // endRepeat.
                if (!mSeekPos.value!!.contains("-") && !mDuration.value!!.contains("-")) {
                    if (mSeekPos.value!!.toInt() == mDuration.value!!.toInt()) {
                        ret.put("state", "END")
                        if (lastPosition != mSeekPos.value!!) {
                            lastPosition = mSeekPos.value!!
                        }
                    } else {
                        ret.put("state", mPlayerState.value.toString())
                        // Short of the end again: the next end gets its own burst.
                        endRepeat = false
                    }
                } else {
                    ret.put("state", "PLAYING")
                }
                ret.put("position", mSeekPos.value.toString())
                ret.put("duration", mDuration.value.toString())
                ret.put("url", mAudioUrl.value.toString())
                // Both observers reuse and mutate the same ret object, so mRetObj and earlier
                // events refer to one instance that keeps changing.
                mRetObj.value = ret
                Log.d("mSeekPos", ret.toString())
                notifyListeners("seek", ret)
            }
        }
        if (!mSeekPos.hasObservers()) {
            mSeekPos.observeForever(mSeekObserver)
        }
        //Playback State
        val mPlayerStateObserver: Observer<String> = Observer {
            // Runs on each write to mPlayerState. It sends the new state with the latest position,
            // duration and URL, and resets playSettings on STOP or END. The first time the
            // position reaches the duration, it marks the current audio COMPLETE and repeats END
            // six times.
            if (mSeekPos.value != null) {
                if (lastPosition != mSeekPos.value!!) {
                    // A position of "0" does not overwrite lastPosition, so a return to the start
                    // keeps the last real position for current().
                    if (mSeekPos.value!! != "0") {
                        lastPosition = mSeekPos.value!!
                    }
                }
            }
            ret.put("state", mPlayerState.value.toString())
            ret.put("position", mSeekPos.value.toString())
            ret.put("duration", mDuration.value.toString())
            ret.put("url", mAudioUrl.value.toString())
            mRetObj.value = ret
            Log.d("mPlayerState", ret.toString())
            notifyListeners("seek", ret)
            if (mPlayerState.value.toString() == "STOP" || mPlayerState.value.toString() == "END") {
                playSettings = false
            }
            // toString turns a null position into "null", so the check waits until a position
            // exists. A non-numeric value makes toInt throw, and the empty catch ignores it.
            if (mSeekPos.value.toString() != "null") {
                try {
                    // >= also catches a position past the duration, for example 183050 against
                    // 183000. endRepeat stops a later state change at the end from repeating the
                    // burst.
                    if (mSeekPos.value.toString().toInt() >= mDuration.value.toString().toInt() && !endRepeat) {
                        mCurrentAudio.value!!.state = "COMPLETE"
                        endRepeat = true
                        playSettings = false
                        // runBlocking holds the calling thread, normally the main one, for about
                        // 600 ms while six END events carrying lastPosition go out 100 ms apart.
                        runBlocking {
                            var counter = 0
                            while (counter < 6) {
                                if (counter < 2) {
                                    ret.put("state", "END")
                                    ret.put("position", lastPosition)
                                    ret.put("duration", mDuration.value.toString())
                                    ret.put("url", mAudioUrl.value.toString())
                                    mRetObj.value = ret
                                    Log.d("mPlayerState", ret.toString())
                                    notifyListeners("seek", ret)
                                } else {
                                    ret.put("state", "END")
                                    ret.put("position", lastPosition)
                                    ret.put("duration", mDuration.value.toString())
                                    ret.put("url", mAudioUrl.value.toString())
                                    mRetObj.value = ret
                                    Log.d("mPlayerState", ret.toString())
                                    notifyListeners("seek", ret)
                                }
                                delay(100)
                                if (counter == 5) {
                                    endRepeat = true
                                }
                                counter++
                            }
                        }
                    }
                } catch (e: Exception) {
                }
            }
        }
        if (!mPlayerState.hasObservers()) {
            mPlayerState.observeForever(mPlayerStateObserver)
        }
    }

    /**
     * Converts one audioArray entry to a MediaItem. The keys audio, title and cover are required,
     * since getString throws JSONException when one is missing. The URL is also the media id that
     * onMediaItemTransition stores.
     */
    @Throws(JSONException::class)
    fun buildMediaItem(mJson: JSONObject): MediaItem {
        val streamUrl = mJson.getString("audio")
        // Build the MediaItem
        val requestMetadata = MediaItem.RequestMetadata.Builder()
            .setMediaUri(Uri.parse(streamUrl))
            .build()
        // Build the MediaMetadata
        val mediaMetadata = MediaMetadata.Builder()
            .setAlbumTitle(mJson.getString("title"))
            .setTitle(mJson.getString("title"))
            .setArtworkUri(Uri.parse(mJson.getString("cover")))
            .build()
        val mediaItem = MediaItem.Builder()
            .setMediaId(mJson.getString("audio"))
            .setRequestMetadata(requestMetadata)
            .setMediaMetadata(mediaMetadata)
            .setUri(Uri.parse(streamUrl))
            .build()
        return mediaItem
    }

    /**
     * Runs block on Dispatchers.Default up to repeatCount times, stopping at the first run that
     * returns normally and waiting delayMillis after each failure except the last. With the
     * defaults, two failures followed by a success take about 10 s. Cancelling the returned Job
     * during a wait stops further attempts.
     */
    fun repeatWithRetryAndCancellation(
        repeatCount: Int = 3,
        delayMillis: Long = 5000,
        block: () -> Unit,
    ): Job {
        var attempt = 0

        val job = CoroutineScope(Dispatchers.Default).launch {
            repeat(repeatCount) {
                try {
                    block()
                    return@launch // Exit the loop if the action succeeds
                } catch (e: Exception) {
                    attempt++
                    println("Attempt $attempt failed: ${e.message}")
                    // attempt counts failures, so it reaches repeatCount only on the last pass and
                    // ends the loop before another delay.
                    if (attempt >= repeatCount) {
                        // Handle the failure after the final retry
                        println("All retries failed. Giving up.")
                        return@launch
                    }
                    // Wait before the next retry
                    delay(delayMillis)
                }
            }
        }

        return job
    }

    /**
     * Completion callback for the controller future. It starts polling if playback is already
     * running and attaches playerListener. It then builds an Episode from the fields set by play
     * or load, copies its mediaId into playerState, and passes it to registerEpisode on the IO
     * dispatcher.
     */
    private fun setupController() {
        val controller = this.getController()
        if (controller == null) {
            return
        }
        this.togglePeriodicProgressUpdateRequest()
        controller.addListener(playerListener)
        val currentEpisode = Episode(audio, "", title, audio, cover, cover, Date(), isPlaying.toBoolean(), 0, 0, false, false, "", "", "", "", "")
        playerState.currentEpisodeMediaId = currentEpisode.mediaId
        CoroutineScope(Dispatchers.IO).launch {
            registerEpisode(controller, currentEpisode, this@MediaPlayerPlugin)
        }
    }

    /**
     * Removing the runnable first keeps a single poll chain, and a zero delay runs the first poll
     * on the next main-loop pass. A null or paused controller only removes it.
     */
    private fun togglePeriodicProgressUpdateRequest() {
        val controller = getController()
        if (controller?.isPlaying == true) {
            handler.removeCallbacks(periodicProgressUpdateRequestRunnable)
            handler.postDelayed(periodicProgressUpdateRequestRunnable, 0)
        } else {
            handler.removeCallbacks(periodicProgressUpdateRequestRunnable)
        }
    }

    /**
     * Publishing PAUSE makes the state observer send an event. The call resolves before the pause
     * runs.
     */
    @PluginMethod
    fun pause(call: PluginCall) {
        try {
            Thread {
                Handler(Looper.getMainLooper()).post {
                    controllerFuture.value!!.get().pause()
                    mPlayerState.value = "PAUSE"
                }
            }.start()
            call.resolve()
        } catch (e: Exception) {
            Log.e("Exception", e.toString())
        }
    }

    /**
     * Hands the controller to the continuePlayback extension on the main thread. The call resolves
     * before that runs.
     */
    @PluginMethod
    fun resume(call: PluginCall) {
        try {
            Thread {
                Handler(Looper.getMainLooper()).post {
                    controllerFuture.value!!.get().continuePlayback()
                }
            }.start()
            call.resolve()
        } catch (e: Exception) {
            Log.e("Exception", e.toString())
        }
    }

    /**
     * Seeks to seekTo milliseconds. Writing mSeekPos right away makes the seek observer emit the
     * new position without waiting for the poll. A non-numeric value throws in toLong and is
     * ignored. The call resolves before the seek happens.
     */
    @PluginMethod
    fun seek(call: PluginCall) {
        try {
            Thread {
                Handler(Looper.getMainLooper()).post {
                    try {
                        if (call.data.has("seekTo") && call.data.getString("seekTo") != "" && call.data.getString("seekTo") != "NaN" && call.data.getString("seekTo") != null) {
                            val mSeekPosL = call.data.getString("seekTo")!!.toLong()
                            if (controllerFuture.value != null) {
                                controllerFuture.value!!.get().seekTo(mSeekPosL)
                                mSeekPos.value = mSeekPosL.toString()
                            }
                        }
                    } catch (ecp: Exception) {
                    }
                }
            }.start()
            call.resolve()
        } catch (e: Exception) {
            Log.e("Exception", e.toString())
        }
    }

    /**
     * Sets the speed from the string value, for example "1.25". The parse happens inside the
     * posted block on the main thread, after the call has resolved.
     */
    @PluginMethod
    fun speed(call: PluginCall) {
        try {
            if (call.data.has("value") && call.data.getString("value") != "" && call.data.getString("value") != "NaN" && call.data.getString("value") != null) {
                val speed = call.data.getString("value")!!
                Thread {
                    Handler(Looper.getMainLooper()).post {
                        controllerFuture.value!!.get().setPlaybackSpeed(speed.toFloat())
                    }
                }.start()
            }
            call.resolve()
        } catch (e: Exception) {
            Log.e("Exception", e.toString())
        }
    }

    /**
     * In the foreground, it stops the controller and empties the queue only while the controller
     * is playing, so a paused controller keeps its items and URL. STOP is published only when
     * playerState says playing. In the background it answers true and does nothing.
     */
    @PluginMethod
    fun stop(call: PluginCall) {
        val ret = JSObject()
        if (mAppBackground.value != true) {
            try {
                Thread {
                    Handler(Looper.getMainLooper()).post {
                        if (playerState.isPlaying) {
                            mPlayerState.value = "STOP"
                        }
                        if (controllerFuture.value != null) {
                            if (controllerFuture.value!!.get().isPlaying) {
                                controllerFuture.value!!.get().stop()
                                controllerFuture.value!!.get().clearMediaItems()
                                mAudioUrl.value = ""
                                isLoaded.value = false
                            }
                        }
                        ret.put("value", true)
                        call.resolve(ret)
                    }
                }.start()
            } catch (e: Exception) {
                ret.put("value", false)
                call.resolve(ret)
            }
        } else {
            ret.put("value", true)
            call.resolve(ret)
        }
    }

    /**
     * Answers from playerState.isPlaying, which playerListener updates and play, load and
     * playLoaded reset.
     */
    @PluginMethod
    fun playing(call: PluginCall) {
        try {
            val ret = JSObject()
            Thread {
                Handler(Looper.getMainLooper()).post {
                    ret.put("value", playerState.isPlaying)
                    call.resolve(ret)
                }
            }.start()
        } catch (e: Exception) {
            Log.e("Exception", e.toString())
        }
    }

    /**
     * Resolves with the last object sent by the observers, which is null before the first event.
     */
    @PluginMethod
    fun currentPosition(call: PluginCall) {
        try {
            Thread {
                Handler(Looper.getMainLooper()).post {
                    call.resolve(mRetObj.value)
                }
            }.start()
        } catch (e: Exception) {
            Log.e("Exception", e.toString())
        }
    }

    // Current playback state
    @PluginMethod
    fun current(call: PluginCall) {
        // The position comes from lastPosition when that is set and is omitted when it is "0".
        // Only an empty lastPosition falls back to mSeekPos.
        try {
            val ret = JSObject()
            Thread {
                Handler(Looper.getMainLooper()).post {
                    ret.put("state", mPlayerState.value.toString())
                    if (lastPosition.isNotEmpty()) {
                        if (lastPosition != "0") {
                            ret.put("position", lastPosition)
                        }
                    } else {
                        ret.put("position", mSeekPos.value.toString())
                    }
                    ret.put("duration", mDuration.value.toString())
                    call.resolve(ret)
                    // After END has been reported, lastPosition is emptied so the next answer
                    // reads mSeekPos.
                    if (mPlayerState.value.toString() == "END") {
                        lastPosition = ""
                    }
                }
            }.start()
        } catch (e: Exception) {
            Log.e("Exception", e.toString())
        }
    }

    /**
     * Writing STOP first sends a STOP event through the observers, and then the controller is
     * stopped, cleared and released. With no future, !! throws NullPointerException and the catch
     * republishes STOP and logs.
     */
    override fun handleOnDestroy() {
        super.handleOnDestroy()
        try {
            mPlayerState.value = "STOP"
            controllerFuture.value!!.get().stop()
            controllerFuture.value!!.get().clearMediaItems()
            MediaController.releaseFuture(controllerFuture.value!!)
        } catch (nullExp: NullPointerException) {
            mPlayerState.value = "STOP"
            Log.e("handleOnDestroy", nullExp.toString())
        }
    }

    companion object {
        protected const val TAG = "MediaPlayer"
        /**
         * Shared by all plugin instances. It holds the latest event object from the observers for
         * currentPosition.
         */
        var mRetObj: MutableLiveData<JSObject> = MutableLiveData<JSObject>()
    }
}
