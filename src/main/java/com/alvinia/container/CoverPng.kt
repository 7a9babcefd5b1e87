package com.alvinia.container

import java.util.Random

/**
 * Generates neutral cover PNGs. Covers are abstract and low-information: they are drawn
 * only from a seed and a small palette, never from the protected image, so they carry no
 * information about what they hide.
 *
 * [neutral] renders a simple landscape — a sky blending toward a glow near the horizon,
 * a round sun, and a land mass below that darkens downward — via
 * [PngChunkParser.encodeRgb]. [solid] produces a single flat colour.
 */
object CoverPng {

    /** A `width`×`height` PNG filled with the opaque colour `rgb` (0xRRGGBB). */
    fun solid(width: Int, height: Int, rgb: Int): ByteArray =
        PngChunkParser.encodeRgb(width, height) { _, _ -> rgb and 0xFFFFFF }

    /**
     * A `width`×`height` landscape cover. [seed] picks a sky/land palette and the sun
     * placement deterministically; the default uses a fresh time-based seed.
     */
    fun neutral(width: Int, height: Int, seed: Long = System.nanoTime()): ByteArray {
        val rng = Random(seed)
        val skies = intArrayOf(0x8FB7D6, 0x6E97C2, 0xA9C3D4, 0x7AA0B8)
        val glows = intArrayOf(0xE7C7A1, 0xF0D2B4, 0xD9B89A, 0xF2C9A0)
        val lands = intArrayOf(0x6E7A62, 0x5C6B58, 0x7A6A58, 0x4E5C55)
        // The rng draws happen in a fixed order, so one seed always yields the same cover;
        // reordering them changes every seeded result.
        val skyTop = skies[rng.nextInt(skies.size)]
        val skyGlow = glows[rng.nextInt(glows.size)]
        val land = lands[rng.nextInt(lands.size)]
        // Sun centre x falls in [0.58, 0.80) of width: width 400 gives 232..319. y falls in [0.34,
        // 0.44) of height.
        val sunX = (width * (0.58 + rng.nextDouble() * 0.22)).toInt()
        val sunY = (height * (0.34 + rng.nextDouble() * 0.10)).toInt()
        // About 5.5% of width, never under 6 px: width 400 gives 22.
        val sunRadius = (width * 0.055).toInt().coerceAtLeast(6)
        // Lies in [0.58, 0.64) of height, clamped so there is at least one sky row and two land
        // rows. height must be at least 3, or coerceIn throws.
        val horizon = (height * (0.58 + rng.nextDouble() * 0.06))
            .toInt()
            .coerceIn(1, height - 2)

        return PngChunkParser.encodeRgb(width, height) { x, y ->
            if (y < horizon) {
                // Runs from 0 at the top toward 1 just above the horizon.
                val t = y.toFloat() / horizon
                val sky = mix(skyTop, skyGlow, t)
                val dx = x - sunX
                val dy = y - sunY
                // The sun is drawn only above the horizon, so the land can clip its lower part.
                if (dx * dx + dy * dy <= sunRadius * sunRadius) 0xF6E6C8 else sky
            } else {
                // Goes from 0 at the horizon toward 1 at the bottom row, fading the land to 55%
                // brightness.
                val groundT = (y - horizon).toFloat() / (height - horizon).coerceAtLeast(1)
                mix(land, darken(land, 0.45f), groundT)
            }
        }
    }

    /** Linear blend of two 0xRRGGBB colours by `t` in [0, 1]. */
    private fun mix(a: Int, b: Int, t: Float): Int {
        val tt = t.coerceIn(0f, 1f)
        fun ch(shift: Int): Int {
            val ca = (a ushr shift) and 0xFF
            val cb = (b ushr shift) and 0xFF
            return (ca + (cb - ca) * tt).toInt().coerceIn(0, 255)
        }
        return (ch(16) shl 16) or (ch(8) shl 8) or ch(0)
    }

    /** A colour scaled toward black by `amount` in [0, 1]. */
    private fun darken(color: Int, amount: Float): Int {
        fun ch(shift: Int): Int =
            (((color ushr shift) and 0xFF) * (1f - amount)).toInt().coerceIn(0, 255)
        return (ch(16) shl 16) or (ch(8) shl 8) or ch(0)
    }
}
