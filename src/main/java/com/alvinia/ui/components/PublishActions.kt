/*
 * Renders the publishing buttons for one sealed PNG and routes each tap to a publisher bound to
 * the nearest Activity, or to the plain context when none is found. Remembered state holds whether
 * each optional target app is installed, whether a save is running, and the last outcome. A
 * lifecycle observer refreshes the installed flags on every resume. Each button launches a
 * coroutine in the composition's scope, awaits one publisher call and stores its outcome. That
 * outcome is then shown as an error or a muted note.
 */
package com.alvinia.ui.components

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.alvinia.share.ProtectedImagePublisher
import com.alvinia.share.ShareOutcome
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Publishing actions for the sealed PNG: the system share sheet, a direct WhatsApp shortcut when
 * WhatsApp is installed, saving to the public AlviNia album and, when Google Photos is installed,
 * sending the protected copy to it. Every action hands over the PNG that is already sealed.
 */
@Composable
fun PublishActions(
    sealedPng: File,
    displayName: String,
    enabled: Boolean = true,
) {
    val context = LocalContext.current
    // The publisher is bound to the host Activity when one wraps the composition's context.
    val host: Context = remember(context) { context.findActivity() ?: context }
    // Keyed on the resolved host, so recompositions reuse one publisher and a new one is built
    // only when the host context changes.
    val publisher = remember(host) { ProtectedImagePublisher(host) }
    val scope = rememberCoroutineScope()
    // The initial value is computed once when the state is first remembered; afterwards only the
    // resume observer below updates these flags.
    var whatsAppAvailable by remember { mutableStateOf(publisher.whatsAppInstalled()) }
    var googlePhotosAvailable by remember { mutableStateOf(publisher.googlePhotosInstalled()) }
    var saving by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf<ShareOutcome?>(null) }

    // Re-check which target apps are installed whenever the screen resumes.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner and the publisher, so a change of either removes the old observer in
    // onDispose before a new one is added.
    DisposableEffect(lifecycleOwner, publisher) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                whatsAppAvailable = publisher.whatsAppInstalled()
                googlePhotosAvailable = publisher.googlePhotosInstalled()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // All four buttons share this flag, so none can start while a save is running, and none can
    // start when the caller passes enabled = false.
    val canAct = enabled && !saving
    // Each tap replaces the shown outcome with the result of the latest call, whichever button was
    // tapped.
    SecondaryButton(
        text = "Compartir",
        onClick = {
            scope.launch { status = withContext(Dispatchers.Main) { publisher.shareWithSheet(sealedPng) } }
        },
        enabled = canAct,
    )
    if (whatsAppAvailable) {
        Spacer(Modifier.height(10.dp))
        SecondaryButton(
            text = "Enviar por WhatsApp",
            onClick = {
                scope.launch { status = withContext(Dispatchers.Main) { publisher.shareWithWhatsApp(sealedPng) } }
            },
            enabled = canAct,
        )
    }
    Spacer(Modifier.height(10.dp))
    SecondaryButton(
        text = if (saving) "Guardando en el álbum…" else "Guardar en el álbum AlviNia",
        onClick = {
            scope.launch {
                // Setting saving first makes canAct false and swaps the label on the next
                // recomposition. Clearing status hides any earlier message while the save runs.
                saving = true
                status = null
                // Only the save moves off the main thread, to the IO dispatcher. The other actions
                // run their calls on the main dispatcher.
                status = withContext(Dispatchers.IO) { publisher.saveToGalleryAlbum(sealedPng, displayName) }
                saving = false
            }
        },
        enabled = canAct,
    )
    if (googlePhotosAvailable) {
        Spacer(Modifier.height(10.dp))
        SecondaryButton(
            text = "Enviar a Google Fotos",
            onClick = {
                scope.launch { status = withContext(Dispatchers.Main) { publisher.sendToGooglePhotos(sealedPng) } }
            },
            enabled = canAct,
        )
    }
    // An error outcome is shown without the spacer, while a success gets 8 dp of space before its
    // muted text.
    status?.let { outcome ->
        if (outcome.error) ErrorText(outcome.text)
        else {
            Spacer(Modifier.height(8.dp))
            MutedText(outcome.text)
        }
    }
    Spacer(Modifier.height(8.dp))
    MutedText(
        "Se comparte la portada ya cifrada. La foto privada no sale de la bóveda. " +
            "El atajo de WhatsApp la envía como documento para no recomprimirla. Si otra app la " +
            "trata como foto, puede borrar el bloque cifrado. El álbum AlviNia es una " +
            "carpeta normal de Imágenes: Google Fotos puede subirla si la copia de seguridad " +
            "está activada.",
    )
}

/**
 * Follows baseContext links and returns the first Activity found. For a theme wrapper around an
 * Activity, one step returns that Activity. A chain that ends in a context that is not a wrapper
 * yields null.
 */
private fun Context.findActivity(): Activity? {
    var current: Context? = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}
