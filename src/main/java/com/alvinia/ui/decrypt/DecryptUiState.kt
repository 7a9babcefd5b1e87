/*
 * Holds the decrypt screen's immutable state; each change in the view model replaces it through
 * copy.
 */
package com.alvinia.ui.decrypt

import android.graphics.Bitmap

data class DecryptUiState(
    val cover: Bitmap? = null,
    val password: String = "",
    val busy: Boolean = false,
    val error: String? = null,
    val ready: Boolean = false,
    val missing: Boolean = false,
)
