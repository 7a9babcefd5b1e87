/*
 * Shows a camera capture screen that first checks the CAMERA permission, requests it through an
 * activity-result launcher, and once it is granted shows a CameraX preview with a capture button.
 * Each capture is written to a file supplied by the CameraController, read back on a single
 * background thread and removed with secureRemove. The bytes are then passed to SessionStore on
 * the main thread before onCaptured runs. Compose state (granted, asked, cameraError, busy)
 * decides what is drawn, and busy lets only one capture run at a time. Leaving the screen unbinds
 * the camera and shuts down the capture thread.
 */
package com.alvinia.ui.camera

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.alvinia.camera.CameraController
import com.alvinia.domain.SessionStore
import com.alvinia.ui.components.MutedText
import com.alvinia.ui.components.SecureScreenEffect
import com.alvinia.ui.readBounded
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executors

@Composable
fun CameraScreen(
    camera: CameraController,
    session: SessionStore,
    onCaptured: () -> Unit,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    SecureScreenEffect()

    // The permission check runs only when this state is first remembered; after that, granted
    // changes only through the launcher callback below.
    var granted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    // Separates "never requested" from "requested and refused", which switches the headline, the
    // explanation and the button label in the permission branch.
    var asked by remember { mutableStateOf(false) }
    var cameraError by remember { mutableStateOf<String?>(null) }
    // The user's answer arrives on the main thread. Granting clears any earlier error, and
    // refusing sets a message that the error Text at the end of the Box shows.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { allowed ->
        granted = allowed
        asked = true
        cameraError = if (allowed) null else "Permiso de cámara denegado. Actívalo en los ajustes o elige una foto de la galería."
    }
    // Set on tap and reset only when a capture fails; a successful capture leaves it true while
    // onCaptured runs.
    var busy by remember { mutableStateOf(false) }
    // Capture callbacks run on the background executor, so every Compose state write and
    // SessionStore call is posted back through this executor to the main thread.
    val mainExecutor = ContextCompat.getMainExecutor(context)

    // CameraX writes the capture into a file from the controller; it is read into
    // the in-memory SessionStore and then zero-overwritten and deleted. It is never
    // inserted into the gallery.
    val imageCapture = remember { ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY).build() }
    // Having one thread keeps the callbacks of separate captures from running at the same time.
    // remember keeps the same instance across recompositions, so onDispose shuts down the executor
    // that was actually used.
    val executor = remember { Executors.newSingleThreadExecutor() }
    // Keyed on Unit, so onDispose runs once, when CameraScreen leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            camera.unbind()
            executor.shutdown()
        }
    }

    Box(Modifier.fillMaxSize()) {
        if (!granted) {
            Column(
                Modifier
                    .align(Alignment.Center)
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(if (asked) "Cámara no disponible" else "Se necesita la cámara", style = MaterialTheme.typography.headlineSmall)
                Spacer(Modifier.height(8.dp))
                MutedText(
                    if (asked) "Sin el permiso no podemos capturar. La foto no iría a la galería. Vuelve atrás y elige una imagen que ya tengas."
                    else "La captura se queda en la app. No se escribe en la galería del teléfono."
                )
                Spacer(Modifier.height(16.dp))
                Button(onClick = { permission.launch(Manifest.permission.CAMERA) }, shape = CircleShape) {
                    Text(if (asked) "Volver a pedir permiso" else "Permitir cámara")
                }
            }
        } else {
            // factory runs when the PreviewView is created, so bind is called once per view, and
            // bind failures are routed into cameraError.
            AndroidView(
                factory = { ctx ->
                    PreviewView(ctx).also { view ->
                        camera.bind(lifecycleOwner, view, imageCapture) { cameraError = it.message ?: "No se pudo abrir la cámara" }
                    }
                },
                modifier = Modifier.fillMaxSize()
            )
            // The capture flow: get a file, let CameraX save into it, then read it, remove it and
            // publish the bytes, or clean up and re-enable the button on failure.
            Button(
                onClick = {
                    if (busy) return@Button
                    busy = true
                    val file = camera.newCaptureFile()
                    imageCapture.takePicture(
                        camera.outputOptions(file),
                        executor,
                        object : ImageCapture.OnImageSavedCallback {
                            override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                                try {
                                    // The file is read on the capture executor and removed at
                                    // once, so the bytes exist only in memory by the time they are
                                    // posted to the session.
                                    val bytes = file.inputStream().use { it.readBounded() }
                                    file.secureRemove()
                                    mainExecutor.execute {
                                        session.setPrivate(bytes)
                                        onCaptured()
                                    }
                                } catch (e: Exception) {
                                    // A failed read still removes the file and clears busy, so the
                                    // user can try again.
                                    file.secureRemove()
                                    mainExecutor.execute {
                                        cameraError = e.message ?: "No se pudo leer la captura"
                                        busy = false
                                    }
                                }
                            }

                            override fun onError(exception: ImageCaptureException) {
                                // The file may be partial or missing here; secureRemove checks
                                // that it exists before writing over it.
                                file.secureRemove()
                                mainExecutor.execute {
                                    cameraError = exception.message ?: "La captura falló"
                                    busy = false
                                }
                            }
                        }
                    )
                },
                enabled = !busy,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 32.dp),
                shape = CircleShape
            ) {
                // The spinner replaces the label for as long as busy is true, which matches the
                // disabled state.
                if (busy) {
                    CircularProgressIndicator(Modifier.height(18.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp)
                } else {
                    Text("Capturar")
                }
            }
        }
        IconButton(
            onClick = onBack,
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(8.dp)
        ) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
        }
        // Drawn last in the Box, so the message sits above the preview in both branches.
        cameraError?.let {
            Text(it, Modifier
                .align(Alignment.TopCenter)
                .padding(start = 24.dp, top = 64.dp, end = 24.dp), color = MaterialTheme.colorScheme.error)
        }
    }
}

/**
 * Best-effort secure removal: overwrite with zeros, then delete. Not a
 * guaranteed shredder. If anything fails, the file is still deleted.
 */
internal fun File.secureRemove() {
    // If the overwrite or the delete throws, onFailure tries delete once more and discards its
    // failure, so callers never see an exception.
    runCatching {
        if (exists() && isFile) {
            // For a 3000-byte file len is 3000, and one zero array of that size is written from
            // the start. FileOutputStream opens without append, so it truncates first and then
            // writes.
            val len = length().toInt().coerceAtLeast(0)
            // An empty file has nothing to overwrite and goes straight to delete.
            if (len > 0) {
                FileOutputStream(this).use { out ->
                    out.write(ByteArray(len))
                }
            }
            delete()
        }
    }.onFailure { runCatching { delete() } }
}
