/*
 * Renders the unlock form for a protected photo, driven by the view model's state flow. Until the
 * state reports ready, missing, busy or a cover image, only a centred spinner is shown. After that
 * a scrollable column shows the optional cover and either a not-found message or the key field
 * with its actions. Key edits go to onPassword, and the primary button calls unlock with
 * onUnlocked as its callback. When canImport is true, a second button calls importExternal, whose
 * callback gets null on success or a message, which is kept in local notice state.
 */
package com.alvinia.ui.decrypt

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.alvinia.ui.components.BackIcon
import com.alvinia.ui.components.ErrorText
import com.alvinia.ui.components.MutedText
import com.alvinia.ui.components.PasswordField
import com.alvinia.ui.components.PrimaryButton
import com.alvinia.ui.components.SecondaryButton
import com.alvinia.ui.components.SecureScreenEffect
import com.alvinia.ui.theme.appBarColors

/**
 * Screen where the user enters their decryption key to recover the original
 * photo, and can optionally save an external file into the vault.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DecryptScreen(
    viewModel: DecryptViewModel,
    canImport: Boolean,
    onBack: () -> Unit,
    onUnlocked: () -> Unit,
    onImported: () -> Unit,
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, and it
    // recomposes on each new state value.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Holds the last import error message from importExternal; plain remember keeps it across
    // recompositions but not across a configuration change.
    var notice by remember { mutableStateOf<String?>(null) }
    SecureScreenEffect()

    Scaffold(
        topBar = { TopAppBar(title = { }, navigationIcon = { BackIcon(onBack) }, colors = appBarColors()) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { pad ->
        if (!state.ready && !state.missing && !state.busy && state.cover == null) {
            // This branch is taken only while all four flags are off, meaning nothing has loaded
            // yet; once any one of them is set, the full form is composed.
            Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(); Spacer(Modifier.height(12.dp)); MutedText("Leyendo el contenedor…")
                }
            }
            // Returning from the Scaffold content lambda here stops the form below from being
            // composed on the same pass.
            return@Scaffold
        }

        // The Scaffold padding is applied before verticalScroll so the app bar inset stays fixed,
        // while the inner padding scrolls with the content as margins.
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Fotografía protegida", style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(6.dp))
            MutedText("Introduce tu clave para recuperar el contenido original.")
            Spacer(Modifier.height(16.dp))

            // The cover is optional; it is cropped to a 1.5 aspect ratio, so a 360dp wide screen
            // gives a 240dp tall image.
            state.cover?.let { cover ->
                Image(
                    bitmap = cover.asImageBitmap(),
                    contentDescription = "Portada",
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxWidth().aspectRatio(1.5f).clip(RoundedCornerShape(18.dp)),
                )
                Spacer(Modifier.height(16.dp))
            }

            if (canImport) {
                MutedText("Este archivo viene de fuera. Puedes guardarlo en la bóveda y descifrarlo con la misma clave.")
                Spacer(Modifier.height(12.dp))
            }

            // A missing container replaces the whole key section, so neither unlock nor import can
            // be triggered.
            if (state.missing) { MutedText("No se encontró el archivo protegido.") }
            else {
                PasswordField("Clave de descifrado", state.password,
                    onValueChange = remember(viewModel) { viewModel::onPassword })
                state.error?.let { ErrorText(it) }
                Spacer(Modifier.height(16.dp))

                // While busy, the unlock button is swapped for a spinner, so unlock cannot be
                // started again until the check finishes.
                if (state.busy) {
                    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(); Spacer(Modifier.height(8.dp))
                        MutedText("Comprobando la clave…")
                    }
                } else {
                    // The button stays disabled until state.ready is true, even when a key has
                    // been typed.
                    PrimaryButton("Ver fotografía original", { viewModel.unlock(onUnlocked) }, enabled = state.ready)
                }

                if (canImport) {
                    Spacer(Modifier.height(10.dp))
                    // The import callback treats null as success and calls onImported; any other
                    // value is stored in notice and shown below.
                    SecondaryButton(
                        "Guardar en la bóveda",
                        { viewModel.importExternal { e -> if (e == null) onImported() else notice = e } },
                    )
                }
                // notice is shown apart from state.error, because import failures come back
                // through the callback rather than through the view model state.
                notice?.let { ErrorText(it) }

                Spacer(Modifier.height(18.dp))
                MutedText("Descifrado local y seguro. Si el teléfono tiene biometría, te la pediremos antes de mostrar la foto. Una clave incorrecta no devuelve nada.")
            }
        }
    }
}
