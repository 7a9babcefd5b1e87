/*
 * The vault tab. It collects the vault list from the view model, then shows a heading, a count
 * line, and one of three bodies. While the list is still null it shows a spinner. An empty vault
 * gets a message and a button that calls onProtectNew. Otherwise a two-column grid of cells
 * appears, and a tap passes the item's id to onOpenPhoto. The bottom bar's Home tab leaves through
 * onBack.
 */
package com.alvinia.ui.vault

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.alvinia.ui.components.AppBottomBar
import com.alvinia.ui.components.MainTab
import com.alvinia.ui.components.MutedText
import com.alvinia.ui.components.PrimaryButton
import com.alvinia.ui.components.photoCountLabel
import com.alvinia.ui.home.ProtectedImageItem

@Composable
fun VaultScreen(
    vm: VaultViewModel,
    onBack: () -> Unit,
    onOpenPhoto: (String) -> Unit,
    onProtectNew: () -> Unit,
) {
    // Collection pauses while the screen is below STARTED. The initial null is what the loading
    // branch below tests for.
    val images by vm.images.collectAsStateWithLifecycle()
    // This is already the vault, so the bar's Vault callback is a no-op and only Home does
    // anything.
    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        bottomBar = { AppBottomBar(MainTab.Vault, onBack, {}) },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(horizontal = 20.dp)) {
            // Copying the delegated state into a local is what lets the when below smart-cast it
            // to a non-null list.
            val current = images
            Spacer(Modifier.height(12.dp))
            Text("Bóveda", style = MaterialTheme.typography.headlineLarge)
            Spacer(Modifier.height(8.dp))
            // For three items this reads "3 fotografías en la bóveda".
            MutedText(if (current == null) "Cargando la bóveda…" else photoCountLabel(current.size) + " en la bóveda")
            Spacer(Modifier.height(16.dp))
            // null is checked first, so the other branches can call isEmpty and items directly. In
            // the grid, keying by id lets each cell keep its decoded thumbnail when the list
            // changes around it.
            when {
                // weight(1f) makes whichever body is chosen fill the space left below the header.
                current == null -> Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                current.isEmpty() -> Column(Modifier.weight(1f)) {
                    MutedText("La bóveda está vacía.")
                    Spacer(Modifier.height(16.dp))
                    PrimaryButton("Proteger una fotografía", onProtectNew)
                }
                else -> LazyVerticalGrid(
                    columns = GridCells.Fixed(2),
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(bottom = 20.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) { items(current, key = { it.id }) { image -> ProtectedImageItem(image = image, onClick = onOpenPhoto) } }
            }
        }
    }
}
