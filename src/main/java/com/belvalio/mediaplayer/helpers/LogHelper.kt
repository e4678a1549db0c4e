package com.belvalio.mediaplayer.helpers

object LogHelper {
    // Android log tags are limited to 23 characters before API 26.
    private const val MAX_LOG_TAG_LENGTH = 23

    fun makeLogTag(cls: Class<*>): String {
        return cls.simpleName.take(MAX_LOG_TAG_LENGTH)
    }
}
