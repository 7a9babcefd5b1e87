/*
 * Shows the detail view for one vault entry: it loads the entity by id through the view model,
 * decodes a cover preview off the main thread, and lists the entry's facts along with decrypt,
 * publish, export and delete actions. The load callback fills item and missing. A change in item's
 * path then starts the cover decode into bitmap. Both export launchers hand the chosen URI to
 * viewModel.export, and its callback sets message and messageIsError, which appear under the
 * facts. Deleting goes through a confirmation dialog that calls delete and then onBack.
 */
package com.alvinia.ui.vault

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.alvinia.data.db.ProtectedImageEntity
import com.alvinia.data.db.VaultFlags
import com.alvinia.ui.components.BackIcon
import com.alvinia.ui.components.ErrorText
import com.alvinia.ui.components.MutedText
import com.alvinia.ui.components.PrimaryButton
import com.alvinia.ui.components.PublishActions
import com.alvinia.ui.components.SecondaryButton
import com.alvinia.ui.components.formatBytes
import com.alvinia.ui.components.formatWhen
import com.alvinia.ui.decodeFilePreview
import com.alvinia.ui.theme.appBarColors
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun DetailScreen(id: String, viewModel: VaultViewModel, onBack: () -> Unit, onDecrypt: () -> Unit) {
    // item and missing together pick the state. While item is null and missing is false a spinner
    // shows, once missing is true a notice shows, and once item is non-null the full detail shows.
    var item by remember { mutableStateOf<ProtectedImageEntity?>(null) }
    var missing by remember { mutableStateOf(false) }
    var bitmap by remember { mutableStateOf<Bitmap?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var messageIsError by remember { mutableStateOf(false) }

    // Keyed on id, so the load runs again if this screen is recomposed with a different id. A null
    // result from load sets missing instead of leaving the spinner up forever.
    LaunchedEffect(id) {
        viewModel.load(id) { loaded ->
            item = loaded
            missing = loaded == null
        }
    }
    LaunchedEffect(item?.path) {
        // Keeps the previous cover when there is no entity or path yet
        val path = item?.path ?: return@LaunchedEffect
        // The file read and decode run on the IO dispatcher so they do not block the UI thread.
        // decodeFilePreview receives 1080 as its second argument unchanged.
        bitmap = withContext(Dispatchers.IO) {
            decodeFilePreview(path, 1080)
        }
    }

    // The system save dialog returns a null uri when the user cancels, and in that case nothing is
    // exported. The false flag passed to export selects the PNG output, while the .shp launcher
    // below passes true.
    val exportPng = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("image/png")) { uri ->
        item?.let {
            if (uri != null) viewModel.export(it, uri, false) { error ->
                messageIsError = error != null
                // A null error means success, so messageIsError becomes false and the success text
                // is shown. Otherwise the error string itself is shown as an error.
                message = error ?: "PNG protegido exportado. Ábrelo como documento, no como foto recomprimida."
            }
        }
    }
    // This follows the same flow as the PNG launcher but uses a generic binary MIME type and
    // passes true to export.
    val exportShp = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        item?.let {
            if (uri != null) viewModel.export(it, uri, true) { error ->
                messageIsError = error != null
                message = error ?: "Respaldo .shp exportado. En otro teléfono, ábrelo con AlviNia."
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(title = { Text("Detalle segura") }, navigationIcon = { BackIcon(onBack) }, colors = appBarColors())
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        when {
            // Once item is loaded neither branch matches, and the Column below draws the content
            // instead.
            item == null && !missing -> BoxLoading(Modifier.padding(padding))
            missing -> MutedText("Esa fotografía ya no está en la bóveda.", Modifier.padding(padding).padding(20.dp))
        }
        // item is a delegated state property, so Kotlin cannot smart-cast it after this null
        // check, which is why the reads below use item!!.
        if (item != null) {
            Column(
                modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The cover and its spacer appear only after the decode finishes. Until then the
                // title starts at the top of the column.
                bitmap?.let {
                    Image(
                        bitmap = it.asImageBitmap(),
                        contentDescription = "Portada",
                        modifier = Modifier.fillMaxWidth().aspectRatio(1.4f).clip(RoundedCornerShape(18.dp)),
                        contentScale = ContentScale.Crop,
                    )
                    Spacer(Modifier.height(16.dp))
                }
                Text("Fotografía protegida", style = MaterialTheme.typography.headlineSmall)
                Spacer(Modifier.height(6.dp))
                MutedText("La portada no lleva una marca visible. El candado solo existe dentro de AlviNia.")
                Spacer(Modifier.height(16.dp))
                Fact("Fecha", item!!.createdAt.formatWhen())
                Fact("Formato", "SHP-1 · PNG con bloque shPd")
                Fact("Hash SHA-256", item!!.contentHash)
                Fact("Original cifrado", item!!.originalSize.formatBytes())
                // The IMPORTED bit of flags marks an imported photo; with the bit clear, the photo
                // counts as created on this device.
                Fact("Origen", if ((item!!.flags and VaultFlags.IMPORTED) != 0) "Importada" else "Creada en este dispositivo")

                // A message exists only after an export callback has run. messageIsError chooses
                // between the error style and the muted style with top padding.
                message?.let { if (messageIsError) ErrorText(it) else MutedText(it, Modifier.padding(top = 8.dp)) }
                Spacer(Modifier.height(18.dp))
                PrimaryButton("Descifrar", onDecrypt)
                Spacer(Modifier.height(10.dp))
                // take(8) uses at most the first 8 characters of the id, or the whole id if it is
                // shorter. For example, "a1b2c3d4e5" gives "AlviNia-a1b2c3d4.png".
                PublishActions(File(item!!.path), "AlviNia-${item!!.id.take(8)}.png")
                Spacer(Modifier.height(10.dp))
                // The string passed to launch is the default file name offered in the save dialog.
                // Here it uses a lowercase prefix, unlike the name given to PublishActions.
                SecondaryButton("Exportar PNG protegido") { exportPng.launch("alvinia-${item!!.id.take(8)}.png") }
                Spacer(Modifier.height(10.dp))
                SecondaryButton("Exportar respaldo .shp") { exportShp.launch("alvinia-${item!!.id.take(8)}.shp") }
                Spacer(Modifier.height(10.dp))
                SecondaryButton("Eliminar de la bóveda") { confirmDelete = true }
                Spacer(Modifier.height(12.dp))
                MutedText("Para abrirlo en otro teléfono, exporta el .shp o el PNG como documento y ábrelo con AlviNia.")
                Spacer(Modifier.height(24.dp))
            }
        }
    }

    // The dialog stays composed while confirmDelete is true. Both dismissing and Cancel only clear
    // the flag, so nothing is deleted.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton({
                    // The flag is cleared first so the dialog is not shown again on recomposition.
                    // onBack is called right after delete returns, with no callback on its result,
                    // and delete uses the screen's id rather than the loaded item.
                    confirmDelete = false
                    viewModel.delete(id)
                    onBack()
                }) { Text("Borrar") }
            },
            dismissButton = { TextButton({ confirmDelete = false }) { Text("Cancelar") } },
            title = { Text("Borrar de forma permanente") },
            text = { Text("El archivo cifrado se eliminará y no podrá recuperarse desde AlviNia.") },
        )
    }
}

@Composable
private fun BoxLoading(modifier: Modifier = Modifier) {
    // The box fills the space it is given and centers the spinner. The caller's modifier carries
    // the Scaffold padding.
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}

/**
 * Shows a label in the primary color above its value. Values whose label starts with "Hash" use a
 * monospace font so long hex strings line up, and among the calls above only "Hash SHA-256"
 * matches.
 */
@Composable
private fun Fact(label: String, value: String) {
    Text(label, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
    Text(
        value,
        modifier = Modifier.padding(top = 2.dp, bottom = 12.dp),
        fontFamily = if (label.startsWith("Hash")) FontFamily.Monospace else FontFamily.Default,
        style = MaterialTheme.typography.bodyMedium,
    )
}
