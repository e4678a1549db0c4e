/*
 * Runs the media playback service: onCreate builds one ExoPlayer, wraps it in a MediaSession and
 * installs a notification provider, all before any controller binds. Every controller that
 * connects gets that same session, so its commands drive the same player. The session callback
 * rebuilds each item a controller adds, taking the item's playback URI from its request metadata.
 * A player listener and the companion's LiveData fields carry playback state to other code in the
 * process. onDestroy releases the player and then the session, and clears the session reference.
 */
package com.belvalio.mediaplayer

import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.CommandButton
import androidx.media3.session.MediaController
import androidx.media3.session.MediaNotification
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.belvalio.mediaplayer.helpers.NotificationHelper
import com.belvalio.mediaplayer.model.AudioData
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

/**
 * Each notification the provider builds carries this one id, so the system replaces the shown
 * notification instead of adding another.
 */
private const val NOTIFICATION_ID = 1001

/**
 * Hosts the player and its MediaSession that the plug-in's MediaController binds to.
 */
class PlayerService : MediaSessionService() {
    /**
     * Assigned only in onCreate; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var player: ExoPlayer
    /**
     * Null before onCreate and after onDestroy, and onGetSession hands out exactly that value.
     */
    private var mediaSession: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        player = ExoPlayer.Builder(this).build()
        // Play and resume only ask the controller to play; the state becomes PLAYING here.
        player.addListener(object : Player.Listener {
            // Only a change into playing writes a value; a change to not playing leaves
            // mPlayerState as it was.
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (isPlaying) {
                    mPlayerState.value = "PLAYING"
                }
            }
        })
        // The session wraps the player built just above, so commands from every bound controller
        // reach that one instance.
        mediaSession = MediaSession.Builder(this, player)
            .setCallback(object : MediaSession.Callback {
                // Items from a controller arrive without their local uri: requestMetadata.mediaUri
                // carries it.
                override fun onAddMediaItems(
                    mediaSession: MediaSession,
                    controller: MediaSession.ControllerInfo,
                    mediaItems: MutableList<MediaItem>
                ): ListenableFuture<MutableList<MediaItem>> {
                    // Each item is rebuilt with requestMetadata.mediaUri as its URI. For example,
                    // an item with mediaId "b" and a file URI in its request metadata plays from
                    // that file. No lookup is needed, so the result is an already completed
                    // future.
                    return Futures.immediateFuture(mediaItems.map {
                        it.buildUpon().setUri(it.requestMetadata.mediaUri).build()
                    }.toMutableList())
                }
            })
            .build()
        // Created once per service and captured by the provider below.
        val notificationHelper = NotificationHelper(this)
        setMediaNotificationProvider(object : MediaNotification.Provider {
            override fun createNotification(
                mediaSession: MediaSession,
                customLayout: ImmutableList<CommandButton>,
                actionFactory: MediaNotification.ActionFactory,
                onNotificationChangedCallback: MediaNotification.Provider.Callback
            ): MediaNotification {
                // Builds the notification only from the session and the action factory; the custom
                // layout and the change callback are not used.
                return MediaNotification(NOTIFICATION_ID, notificationHelper.getNotification(mediaSession, actionFactory))
            }

            override fun handleCustomCommand(session: MediaSession, action: String, extras: Bundle): Boolean {
                // No custom notification action is handled here.
                return false
            }
        })
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? {
        return mediaSession
    }

    override fun onDestroy() {
        // Runs only when a session exists. Inside the block, the bare release() is the session's
        // own method, and it runs after the player has been released.
        mediaSession?.run {
            player.release()
            release()
        }
        // Cleared so that onGetSession answers null from now on.
        mediaSession = null
        super.onDestroy()
    }

    /**
     * These LiveData fields live in the companion, so they are shared across the process and
     * outlast any one service instance; the test harness replaces each one before every test.
     */
    companion object {
        var controllerFuture: MutableLiveData<ListenableFuture<MediaController>> = MutableLiveData()
        // null until the first play or load
        var isLoaded: MutableLiveData<Boolean> = MutableLiveData()
        var mAppBackground: MutableLiveData<Boolean> = MutableLiveData()
        var mAudioUrl: MutableLiveData<String> = MutableLiveData()
        var mDuration: MutableLiveData<String> = MutableLiveData()
        var mSeekPos: MutableLiveData<String> = MutableLiveData()
        var mPlayerState: MutableLiveData<String> = MutableLiveData()
        /**
         * Starts at "0", so a read before the first position update still gets a number in string
         * form.
         */
        var mPlaybackPosition: MutableLiveData<String> = MutableLiveData("0")
        var mCurrentAudio: MutableLiveData<AudioData> = MutableLiveData()
    }
}
