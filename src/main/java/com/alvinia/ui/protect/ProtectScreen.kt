/*
 * Builds the screen where a user picks a private photo, a cover image and a password, then starts
 * the view model's protect action. The view model's state is collected with the lifecycle and
 * drives the whole form: the previews, the step chips, which buttons are enabled, the error line
 * and the busy spinner. User actions go back as direct calls to view model methods, and the two
 * gallery pickers pass on only non-null URIs. When state carries a savedId, the screen calls
 * consumeSaved and then navigates through onSealed.
 */
package com.alvinia.ui.protect

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.alvinia.ui.components.ErrorText
import com.alvinia.ui.components.MutedText
import com.alvinia.ui.components.PasswordField
import com.alvinia.ui.components.PrimaryButton
import com.alvinia.ui.components.SecondaryButton
import com.alvinia.ui.components.SecureScreenEffect
import com.alvinia.ui.components.SectionLabel
import com.alvinia.ui.theme.appBarColors

/**
 * Navigation is left to the caller. onBack and onCamera go straight to buttons, and onSealed
 * receives the savedId taken from state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProtectScreen(
    viewModel: ProtectViewModel,
    onBack: () -> Unit,
    onCamera: () -> Unit,
    onSealed: (String) -> Unit,
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so after
    // a return from the background only the latest state is seen.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Refresh the previews whenever the screen comes back to the foreground.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) { viewModel.refreshPreviews() }
        }
        // Adding an observer while the lifecycle is already resumed replays the events up to
        // ON_RESUME, so refreshPreviews also runs once on first display, not only on later
        // returns.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // The effect restarts only when savedId changes. Going from null to an id runs it once, and a
    // null id exits at once.
    LaunchedEffect(state.savedId) {
        val id = state.savedId ?: return@LaunchedEffect
        // The view model is told the id was consumed before onSealed hands it to navigation.
        viewModel.consumeSaved()
        onSealed(id)
    }

    SecureScreenEffect()

    // Each result goes to its own import method. A cancelled pick returns null and leaves state
    // untouched, and ImageOnly at launch restricts both pickers to images.
    val pickPrivate = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
        if (uri != null) viewModel.importPrivate(uri)
    }
    val pickCover = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
        if (uri != null) viewModel.importCover(uri)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Proteger fotografía") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver")
                    }
                },
                colors = appBarColors(),
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 8.dp),
        ) {
            // Once saved is true, the form is skipped entirely and the scroll column stays empty.
            if (!state.saved) {
                // The key chip is judged by length alone: 8 characters marks it done, 7 does not.
                // The confirmation field plays no part here.
                StepRow(state.hasPrivate, state.hasCover, state.password.length >= 8)
                Spacer(Modifier.height(16.dp))

                SectionLabel("Imagen seleccionada")
                Spacer(Modifier.height(8.dp))
                // emptyText also serves as the image's content description when a bitmap is
                // present.
                PreviewFrame(state.privatePreview, "La fotografía privada solo se muestra aquí")
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // Disabled while busy, so no new capture or import can start during a running
                    // operation.
                    SecondaryButton("Tomar foto", onCamera, Modifier.weight(1f), enabled = !state.busy)
                    SecondaryButton(
                        "Galería",
                        {
                            pickPrivate.launch(
                                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                            )
                        },
                        Modifier.weight(1f),
                        enabled = !state.busy,
                    )
                }

                Spacer(Modifier.height(22.dp))
                SectionLabel("Portada alternativa")
                Spacer(Modifier.height(4.dp))
                MutedText("Es lo único que verá otra persona al abrir el PNG. No se mezcla con la foto privada.")
                Spacer(Modifier.height(8.dp))
                PreviewFrame(state.coverPreview, "Aún no hay portada")
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    SecondaryButton(
                        "Elegir portada",
                        {
                            pickCover.launch(
                                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                            )
                        },
                        Modifier.weight(1f),
                        enabled = !state.busy,
                    )
                    // Passes the method reference directly, so a cover can be produced without any
                    // picker.
                    SecondaryButton("Generar", viewModel::generateCover, Modifier.weight(1f), enabled = !state.busy)
                }

                Spacer(Modifier.height(22.dp))
                SectionLabel("Contraseña de protección")
                Spacer(Modifier.height(8.dp))
                // Each edit is pushed to the view model, and the shown value comes back through
                // state.password. The field therefore displays only what the view model stores.
                PasswordField("Clave", state.password, viewModel::onPassword)
                Spacer(Modifier.height(10.dp))
                PasswordField("Repite la clave", state.confirm, viewModel::onConfirm)
                Spacer(Modifier.height(8.dp))
                MutedText("Argon2id deriva la clave en el teléfono. Si la olvidas, la foto no se puede recuperar.")

                // Rendered only when error is non-null.
                state.error?.let { ErrorText(it) }
                Spacer(Modifier.height(16.dp))

                // While busy, the spinner replaces the primary button, so protect cannot be tapped
                // again until busy clears.
                if (state.busy) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        CircularProgressIndicator(modifier = Modifier.height(28.dp), strokeWidth = 2.dp)
                        Text(
                            "Cifrando la fotografía…",
                            modifier = Modifier.padding(start = 12.dp),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                } else {
                    // Enablement depends only on the two images, not on either password field.
                    PrimaryButton("Cifrar fotografía", viewModel::protect, enabled = state.hasPrivate && state.hasCover)
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/**
 * Draws the bitmap cropped to fill a rounded box at a 1.4 width-to-height ratio, or the
 * placeholder text when the bitmap is null. For example, a 280dp wide frame is 200dp tall.
 */
@Composable
private fun PreviewFrame(bitmap: Bitmap?, emptyText: String) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1.4f)
            .clip(RoundedCornerShape(18.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center,
    ) {
        if (bitmap != null) {
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = emptyText,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            MutedText(emptyText, modifier = Modifier.padding(20.dp))
        }
    }
}

/**
 * Lays out three equal-width chips, since each has weight 1, one per step. Each chip reflects only
 * the flag passed in for it.
 */
@Composable
private fun StepRow(hasPrivate: Boolean, hasCover: Boolean, hasKey: Boolean) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        StepChip("1 · Foto", done = hasPrivate, modifier = Modifier.weight(1f))
        StepChip("2 · Portada", done = hasCover, modifier = Modifier.weight(1f))
        StepChip("3 · Clave", done = hasKey, modifier = Modifier.weight(1f))
    }
}

/**
 * A done chip uses primary at 35% alpha, otherwise surfaceVariant. The 999dp corner radius exceeds
 * half of any realistic chip height, so the ends render fully rounded.
 */
@Composable
private fun StepChip(label: String, done: Boolean, modifier: Modifier = Modifier) {
    val bg = if (done) MaterialTheme.colorScheme.primary.copy(alpha = 0.35f)
    else MaterialTheme.colorScheme.surfaceVariant
    Text(
        text = label,
        modifier = modifier
            .clip(RoundedCornerShape(999.dp))
            .background(bg)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        color = MaterialTheme.colorScheme.onBackground,
        style = MaterialTheme.typography.bodyMedium,
    )
}
