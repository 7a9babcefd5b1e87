package com.alvinia.container

/** One PNG chunk: a four-character type tag and its data. */
data class PngChunk(val type: String, val data: ByteArray)
