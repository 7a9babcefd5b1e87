/*
 * Shows the confirmation screen after an image has been protected. It asks the vault view model
 * for the stored record with the given id and keeps the answer in two pieces of Compose state.
 * That state picks one of three middle sections: a spinner while loading, a notice when no record
 * was found, or share actions for the record's file. Fixed explanatory text sits above that
 * section, and the navigation buttons below it always show.
 */
package com.alvinia.ui.protect

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.alvinia.data.db.ProtectedImageEntity
import com.alvinia.ui.components.MutedText
import com.alvinia.ui.components.PrimaryButton
import com.alvinia.ui.components.PublishActions
import com.alvinia.ui.components.SecondaryButton
import com.alvinia.ui.vault.VaultViewModel

import java.io.File

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SuccessScreen(
    id: String,
    viewModel: VaultViewModel,
    onVault: () -> Unit,
    onAnother: () -> Unit,
    onHome: () -> Unit,
) {
    // With missing, this forms three states: null and false means still loading, null and true
    // means not found, and a non-null value means loaded.
    var entity by remember { mutableStateOf<ProtectedImageEntity?>(null) }
    var missing by remember { mutableStateOf(false) }
    // Keyed on id, so the load runs once per id rather than on every recomposition.
    LaunchedEffect(id) {
        viewModel.load(id) { found ->
            entity = found
            // Until the callback runs, missing stays false and the spinner shows. A null result
            // turns the screen into the not-available notice.
            missing = found == null
        }
    }
    Scaffold(
        topBar = { TopAppBar(title = { Text("AlviNia") }) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(20.dp, 12.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            // A null content description marks the icon as decorative for accessibility services.
            Icon(Icons.Outlined.CheckCircle, null, Modifier.size(52.dp), tint = MaterialTheme.colorScheme.secondary)
            Spacer(Modifier.height(16.dp))
            Text("Imagen protegida correctamente", style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(10.dp))
            MutedText("La fotografía original quedó cifrada dentro de la portada y solo vive en la bóveda. Un visor PNG normal muestra únicamente esa portada.")
            Spacer(Modifier.height(8.dp))
            MutedText("Si olvidas la clave, no hay forma de recuperarla. La foto privada no se guardó en la galería.")
            Spacer(Modifier.height(22.dp))

            // Copying the delegated state into a local value lets the null checks below smart-cast
            // it.
            val current = entity
            if (current == null && !missing) {
                CircularProgressIndicator(strokeWidth = 2.dp)
                Spacer(Modifier.height(16.dp))
            } else if (missing) {
                MutedText("La portada protegida no está disponible para compartir.")
                Spacer(Modifier.height(16.dp))
            } else if (current != null) {
                // The share name uses only the first 8 characters of the id, so "abcdef123456"
                // gives "AlviNia-abcdef12.png". An id shorter than 8 characters is used whole.
                PublishActions(File(current.path), "AlviNia-${current.id.take(8)}.png")
                Spacer(Modifier.height(18.dp))
            }

            // These buttons render in every load state, so the user can leave while loading or
            // after a missing record.
            PrimaryButton("Ir a la bóveda", onVault)
            Spacer(Modifier.height(10.dp))
            SecondaryButton("Proteger otra", onAnother)
            Spacer(Modifier.height(10.dp))
            SecondaryButton("Volver al inicio", onHome)
            Spacer(Modifier.height(24.dp))
        }
    }
}
