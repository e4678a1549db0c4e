package com.belvalio.mediaplayer

import org.junit.Assert.assertEquals
import org.junit.Test

class MediaPlayerPluginTest : PluginHarness() {

    @Test
    fun isLoadedIsFalseBeforeAnyLoad() {
        val answer = call("isLoaded")
        assertEquals(false, answer.getBoolean("value"))
        assertEquals("", answer.getString("url"))
    }
}
