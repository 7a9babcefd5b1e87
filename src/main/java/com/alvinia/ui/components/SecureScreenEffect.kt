package com.alvinia.ui.components

import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext
import com.alvinia.ui.nav.findFragmentActivity

/**
 * Screens showing a photo in use. While navigating, the next screen enters before the last one leaves, so the
 * flag is cleared only when no such screen is left.
 */
private var secureScreens = 0

/** Keeps the window out of screenshots, recordings and the recent-apps preview while the screen is shown. */
@Composable
fun SecureScreenEffect() {
    val context = LocalContext.current
    DisposableEffect(context) {
        val window = context.findFragmentActivity()?.window
        secureScreens++
        window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        onDispose {
            if (--secureScreens == 0) window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }
}
