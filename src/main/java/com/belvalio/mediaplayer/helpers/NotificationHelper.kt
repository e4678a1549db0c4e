/*
 * Builds the media-style playback notification for a media3 session. getNotification first makes
 * sure the notification channel exists, then picks a pause or play button from the player's state,
 * loads the artwork through Glide, and fills the title, artist and intents from the session. The
 * calling thread waits for the artwork load to finish before the notification is returned.
 */
package com.belvalio.mediaplayer.helpers

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.graphics.drawable.IconCompat
import androidx.media3.common.Player
import androidx.media3.common.util.Util
import androidx.media3.session.MediaNotification
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaStyleNotificationHelper
import com.bumptech.glide.Glide
import com.bumptech.glide.request.FutureTarget
import com.belvalio.mediaplayer.R

private const val NOTIFICATION_CHANNEL_ID = "notificationChannelIdPlaybackChannel"

class NotificationHelper(private val context: Context) {
    private val TAG = LogHelper.makeLogTag(NotificationHelper::class.java)
    private val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    fun getNotification(
        session: MediaSession,
        actionFactory: MediaNotification.ActionFactory
    ): Notification {
        // On Android O and later a notification is not shown unless its channel exists, so the
        // channel is created before the notification is built.
        ensureNotificationChannel()

        val player = session.player
        val mediaMetadata = player.mediaMetadata

        val builder = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
        // Pause is shown while playback is wanted and not ended, which includes buffering; a
        // paused, idle or ended player gets play instead. Both buttons send the same toggle
        // command.
        if (player.playbackState != Player.STATE_ENDED && player.playWhenReady) {
            builder.addAction(
                actionFactory.createMediaAction(
                    session,
                    IconCompat.createWithResource(
                        context, R.drawable.ic_notification_pause_36dp
                    ),
                    context.getString(R.string.notification_pause),
                    Player.COMMAND_PLAY_PAUSE
                )
            )
        } else {
            builder.addAction(
                actionFactory.createMediaAction(
                    session,
                    IconCompat.createWithResource(
                        context, R.drawable.ic_notification_play_36dp
                    ),
                    context.getString(R.string.notification_play),
                    Player.COMMAND_PLAY_PAUSE
                )
            )
        }

        // Index 0 is the only action added above, so the play/pause button stays visible in the
        // collapsed view.
        val mediaStyle = MediaStyleNotificationHelper.MediaStyle(session)
            .setShowActionsInCompactView(0)

        val futureThumbnail: FutureTarget<Bitmap> =
            Glide.with(context).asBitmap().load(mediaMetadata.artworkUri).submit()

        // Artwork is fetched on a background thread (Glide's get() refuses the main thread); the
        // notification is built once it has loaded, or without it when the load fails.
        var thumbnail: Bitmap? = null
        // join() blocks whichever thread called getNotification until the load returns or throws.
        Thread {
            // Any exception from the load leaves thumbnail null, so setLargeIcon receives null and
            // no large icon is shown.
            thumbnail = try { futureThumbnail.get() } catch (e: Exception) { null }
        }.apply { start() }.join()

        builder.setContentTitle(mediaMetadata.title)
            .setContentText(mediaMetadata.artist)
            .setContentIntent(session.sessionActivity)
            .setDeleteIntent(actionFactory.createMediaActionPendingIntent(session, Player.COMMAND_STOP.toLong()))
            .setOnlyAlertOnce(true)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setLargeIcon(thumbnail)
            .setStyle(mediaStyle)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(false)

        return builder.build()
    }

    private fun ensureNotificationChannel() {
        // Returns early below Android O, where channels do not exist, or when the channel was
        // already created, so repeated calls create it only once.
        if (Util.SDK_INT < Build.VERSION_CODES.O || notificationManager.getNotificationChannel(
                NOTIFICATION_CHANNEL_ID
            ) != null
        ) {
            return
        }
        val notificationChannel =
            NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                context.getString(R.string.notification_now_playing_channel_name),
                NotificationManager.IMPORTANCE_LOW
            )
        notificationManager.createNotificationChannel(notificationChannel)
    }
}
