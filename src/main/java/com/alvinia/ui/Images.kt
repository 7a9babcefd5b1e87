package com.alvinia.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.alvinia.container.CoverPng
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream

/** The largest file read into memory: a sealed photo of the payload's 64 MiB limit plus its cover. */
const val MAX_READ_BYTES = 80 * 1024 * 1024

/** Reads the whole stream, refusing one longer than [MAX_READ_BYTES]. */
fun InputStream.readBounded(): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(64 * 1024)
    while (true) {
        val read = read(buffer)
        if (read < 0) return output.toByteArray()
        if (output.size() + read > MAX_READ_BYTES) throw IOException("El archivo es demasiado grande.")
        output.write(buffer, 0, read)
    }
}

/** The image in [bytes] sampled down to about [maxSide] pixels on its longer side, or null if it isn't one. */
fun decodePreview(bytes: ByteArray, maxSide: Int): Bitmap? =
    decodeSampled(maxSide) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size, it) }

/** Like [decodePreview], for an image file; null once the file is gone, as after a deletion. */
fun decodeFilePreview(path: String, maxSide: Int): Bitmap? =
    if (!File(path).isFile) null else decodeSampled(maxSide) { BitmapFactory.decodeFile(path, it) }

/** Previews are decoded one at a time, so a screen of full-size photos never takes their memory all at once. */
private val decodeLock = Any()

private fun decodeSampled(maxSide: Int, decode: (BitmapFactory.Options) -> Bitmap?): Bitmap? = synchronized(decodeLock) {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    decode(bounds)
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
    var sample = 1
    while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
    decode(BitmapFactory.Options().apply { inSampleSize = sample })
}

/** A generated landscape cover, drawn from a seed alone. */
fun neutralCoverPng(): ByteArray = CoverPng.neutral(1120, 800)

/** The picked cover image re-encoded as a PNG, the only form a sealed photo can be embedded in. */
fun toCoverPng(bytes: ByteArray): ByteArray {
    val bitmap = decodePreview(bytes, 2048) ?: throw IOException("La portada no es una imagen válida.")
    return ByteArrayOutputStream().use { output ->
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
        bitmap.recycle()
        output.toByteArray()
    }
}
