/*
 * Holds one audio entry for Gson, mapping each JSON key to a mutable string property, including
 * duration, position and date.
 */
package com.belvalio.mediaplayer.model

import com.google.gson.annotations.SerializedName

class AudioData(
    @field:SerializedName("uuid") var uuid: String, @field:SerializedName("url") var url: String,
    @field:SerializedName("state") var state: String,
    @field:SerializedName("duration") var duration: String,
    @field:SerializedName("position") var position: String,
    @field:SerializedName("date") var date: String
)
