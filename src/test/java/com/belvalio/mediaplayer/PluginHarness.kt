package com.belvalio.mediaplayer

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.media.AudioTrack
import android.os.Bundle
import android.os.SystemClock
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.lifecycle.MutableLiveData
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSessionService
import com.getcapacitor.BridgeActivity
import com.getcapacitor.MessageHandler
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.Collections
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowWebView
import org.robolectric.shadows.util.DataSource

/** The app: a Capacitor activity that registers the plug-in, as an app's MainActivity does. */
class TestActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugin(MediaPlayerPlugin::class.java)
        super.onCreate(savedInstanceState)
    }
}

/** Keeps every script the bridge sends to the page, not only the last one. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }
}

/** The cover every test audio shows: the plug-in's own launcher icon. */
val COVER = File("src/main/res/mipmap/ic_launcher.png").toURI().toString()

private const val FROM_NATIVE = "window.Capacitor.fromNative("

/** JSON text with Capacitor's escaped slashes undone. */
fun JSONObject.text(): String = toString().replace("\\/", "/")

/**
 * The device's speaker: it plays PCM at its sample rate on the clock and takes a fifth of a second ahead.
 * Robolectric's own AudioTrack takes everything at once, so a track would end as soon as it starts.
 */
@Implements(AudioTrack::class)
class Speaker : ShadowAudioTrack() {
    @RealObject
    private lateinit var track: AudioTrack
    private var written = 0L
    private var played = 0L
    private var startedAt = -1L

    private fun head(): Long = if (startedAt < 0) played
        else minOf(written, played + (SystemClock.uptimeMillis() - startedAt) * track.sampleRate / 1000)

    @Implementation
    override fun getPlaybackHeadPosition(): Int = head().toInt()

    @Implementation
    override fun play() {
        super.play()
        startedAt = SystemClock.uptimeMillis()
    }

    @Implementation
    fun native_pause() {
        played = head()
        startedAt = -1
    }

    @Implementation
    override fun flush() {
        super.flush()
        written = 0
        played = 0
    }

    @Implementation
    override fun native_write_native_bytes(buffer: ByteBuffer, position: Int, size: Int, format: Int, blocking: Boolean): Int {
        val frameSize = 2 * track.channelCount
        val room = (track.sampleRate / 5 - (written - head())) * frameSize
        val accepted = minOf(size.toLong(), maxOf(room, 0)).toInt()
        written += accepted / frameSize
        return super.native_write_native_bytes(buffer, position, accepted, format, blocking)
    }
}

/**
 * Starts the plug-in inside Capacitor's bridge, binds PlayerService for its controller and plays the
 * page's part: calls posted to the bridge, answers and events read back from the WebView.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class, Speaker::class])
abstract class PluginHarness {
    val app = RuntimeEnvironment.getApplication()
    lateinit var activity: ActivityController<TestActivity>
    lateinit var service: ServiceController<PlayerService>
    private var lastCallbackId = 0
    /** Exceptions that no thread caught: on a device each one ends the app's process. */
    private val crashes = Collections.synchronizedList(mutableListOf<Throwable>())

    @Before
    fun startApp() {
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        // The shared states live in companions, which outlast a test in Robolectric's sandbox.
        PlayerService.controllerFuture = MutableLiveData()
        PlayerService.isLoaded = MutableLiveData()
        PlayerService.mAppBackground = MutableLiveData()
        PlayerService.mAudioUrl = MutableLiveData()
        PlayerService.mDuration = MutableLiveData()
        PlayerService.mSeekPos = MutableLiveData()
        PlayerService.mPlayerState = MutableLiveData()
        PlayerService.mPlaybackPosition = MutableLiveData("0")
        PlayerService.mCurrentAudio = MutableLiveData()
        MediaPlayerPlugin.mRetObj = MutableLiveData()
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "120.0.6099.0"
        })
        service = Robolectric.buildService(PlayerService::class.java).create()
        val component = ComponentName(app, PlayerService::class.java)
        val binder = service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component))
        shadowOf(app).setComponentNameAndServiceForBindService(component, binder)
        activity = Robolectric.buildActivity(TestActivity::class.java).setup()
    }

    @After
    fun stopApp() {
        // The plug-in's onDestroy waits on the main thread for its controller, which connects only there.
        waitFor { PlayerService.controllerFuture.value?.isDone != false }
        if (!activity.get().isDestroyed) activity.pause().stop().destroy()
        service.destroy()
        check(crashes.isEmpty()) { "crashed: $crashes" }
    }

    val webView: WebView get() = activity.get().bridge.webView
    val controller: MediaController get() = PlayerService.controllerFuture.value!!.get()
    /** The service's own player, whose position is current (a controller's lags behind its last update). */
    val player: Player get() = service.get().sessions.single().player

    /** Posts a call as the page does and returns its callback id. */
    fun send(method: String, vararg options: Pair<String, Any>): String {
        val id = "${++lastCallbackId}"
        val message = JSONObject().put("callbackId", id).put("pluginId", "MediaPlayer")
            .put("methodName", method).put("options", JSONObject(options.toMap()))
        (shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler).postMessage(message.toString())
        return id
    }

    /** Calls a plug-in method and returns the data of its answer. */
    fun call(method: String, vararg options: Pair<String, Any>): JSONObject {
        val id = send(method, *options)
        waitFor { messages(id).isNotEmpty() }
        return messages(id).first().optJSONObject("data") ?: JSONObject()
    }

    /** Every message the bridge sent to the page for this callback id. */
    fun messages(id: String): List<JSONObject> =
        Shadow.extract<RecordingWebView>(webView).scripts.toList().filter { it.startsWith(FROM_NATIVE) }
            .map { JSONObject(it.removePrefix(FROM_NATIVE).removeSuffix(")")) }
            .filter { it.getString("callbackId") == id }

    /** The data of every event that reached a listener added under this id. */
    fun events(id: String): List<JSONObject> = messages(id).drop(1).map { it.getJSONObject("data") }

    fun play(audio: String, title: String, position: String = "0", speed: String = "1.0"): JSONObject =
        call("play", "title" to title, "audio" to audio, "cover" to COVER, "isPlaying" to "false",
            "streaming" to "false", "playbackPosition" to position, "duration" to "NaN", "playbackSpeed" to speed)

    val isPlaying: Boolean get() = PlayerService.controllerFuture.value?.isDone == true && controller.isPlaying

    /** Lets the given time pass on the clock. */
    fun clock(millis: Long) = repeat((millis / 10).toInt()) { step() }

    /** Runs the plug-in's thread and the main looper, with the clock on, until the condition holds. */
    fun waitFor(timeoutMs: Long = 15000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            step()
        }
    }

    /** Ten milliseconds of the clock. */
    private fun step() {
        // The plug-in's thread and the player's keep up with the clock.
        ShadowLooper.getAllLoopers().filter { it != Looper.getMainLooper() && it.thread.isAlive }
            .forEach { shadowOf(it).idle() }
        // Each task of the main thread takes a millisecond, as on a device: a controller takes the
        // session's answer to its own command as news only when it is stamped later than the command.
        val main = shadowOf(Looper.getMainLooper())
        repeat(10) {
            if (!main.isIdle) main.runOneTask()
            ShadowSystemClock.advanceBy(Duration.ofMillis(1))
        }
        Thread.sleep(2)
    }

    /** A mono 16-bit WAV of the given length, registered with MediaPlayer for load's probe. */
    fun wav(name: String, millis: Int): String {
        val samples = 8000 * millis / 1000
        val data = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        data.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(samples * 2)
        for (i in 0 until samples) data.putShort(((i % 40 - 20) * 800).toShort())
        val file = File(app.cacheDir, name).apply { writeBytes(data.array()) }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.path), ShadowMediaPlayer.MediaInfo(millis, 0))
        return file.path
    }
}
