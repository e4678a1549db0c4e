package com.belvalio.mediaplayer.database.objects

import java.util.Date

/**
 * An episode as the player gets it; mediaId is the audio URL.
 */
class Episode(
    val mediaId: String,
    guid: String,
    val title: String,
    val audio: String,
    val cover: String,
    smallCover: String,
    publicationDate: Date,
    isPlaying: Boolean,
    playbackPosition: Long,
    duration: Long,
    manuallyDeleted: Boolean,
    manuallyDownloaded: Boolean,
    podcastName: String,
    author: String,
    description: String,
    chapters: String,
    remotePodcastFeedLocation: String
)
