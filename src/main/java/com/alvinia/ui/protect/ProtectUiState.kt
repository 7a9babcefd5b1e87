/*
 * Holds the protect screen's state as one immutable value: chosen private and cover images, both
 * password fields, progress, error and save result.
 */
package com.alvinia.ui.protect

import android.graphics.Bitmap

data class ProtectUiState(
    val privatePreview: Bitmap? = null,
    val coverPreview: Bitmap? = null,     // foto cover elegida
    val hasPrivate: Boolean = false,
    val hasCover: Boolean = false,
    val password: String = "",
    val confirm: String = "",
    val busy: Boolean = false,
    val error: String? = null,
    val saved: Boolean = false,
    val savedId: String? = null,          // id de la foto creada
)
