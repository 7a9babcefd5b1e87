/*
 * Shows the unlocked original full screen on black. The window is marked secure while the screen
 * is shown. The bytes come from the session and are decoded off the main thread, and a waiting
 * message stands in until the bitmap is ready. Both the close button and the system back call
 * onClose.
 */
package com.alvinia.ui.viewer

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.alvinia.domain.SessionStore
import com.alvinia.ui.components.SecureScreenEffect
import com.alvinia.ui.decodePreview
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The unlocked original, full screen. Its close control and the system back both leave through [onClose]. */
@Composable
fun ViewerScreen(session: SessionStore, onClose: () -> Unit) {
    // Called first, so the window is already secure before any part of the photo is drawn.
    SecureScreenEffect()
    BackHandler(onBack = onClose)
    // With no key, the decode runs once each time the screen enters composition. At a 2048 limit
    // an 8000×6000 photo samples at 2, giving 4000×3000, while a 4000×3000 photo stays at full
    // size. If the session returns null, or the bytes are not an image, the value stays null.
    val original by produceState<Bitmap?>(null) {
        value = withContext(Dispatchers.Default) { session.peekUnlocked()?.let { decodePreview(it, 2048) } }
    }
    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        // let yields Unit when there is a bitmap, so the Elvis shows the text only while the value
        // is null.
        original?.let {
            Image(it.asImageBitmap(), "Fotografía original", Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        } ?: Text("Abriendo la fotografía…", color = Color.White)
        // It is drawn after the image, so it stays on top of it.
        IconButton(onClick = onClose, modifier = Modifier.align(Alignment.TopStart).padding(16.dp)) {
            Icon(Icons.Filled.Close, contentDescription = "Cerrar", tint = Color.White)
        }
    }
}
