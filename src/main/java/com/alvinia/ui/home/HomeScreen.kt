/*
 * Draws the home screen: a header with a photo count, buttons for taking or opening a photo, and a
 * gallery area below them. The image list comes from the view model and is collected only while
 * the lifecycle is active. A null list means loading and shows a spinner, an empty list shows a
 * placeholder, and anything else fills a two-column grid. Navigation is left to the callbacks
 * passed in, so the screen keeps no state of its own.
 */
package com.alvinia.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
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
import com.alvinia.ui.components.SecondaryButton
import com.alvinia.ui.components.photoCountLabel

@Composable
fun HomeScreen(
    viewModel: HomeViewModel,
    onNewPhoto: () -> Unit,
    onOpen: () -> Unit,
    onOpenItem: (String) -> Unit,
    onVault: () -> Unit,
) {
    // collectAsStateWithLifecycle stops collecting when the screen drops below STARTED and
    // recomposes on each new list.
    val images by viewModel.images.collectAsStateWithLifecycle()

    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        bottomBar = { AppBottomBar(MainTab.Home, {}, onVault) },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 20.dp),
        ) {
            // null while the vault is still loading
            val currentImages = images
            Spacer(Modifier.height(12.dp))
            Text("AlviNia", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
            Spacer(Modifier.height(10.dp))
            Text("Tus recuerdos,\nsolo tuyos", style = MaterialTheme.typography.headlineLarge)
            Spacer(Modifier.height(8.dp))
            // The count comes from the same list that fills the grid. With three images this shows
            // photoCountLabel(3) followed by " · Protegidas localmente".
            MutedText(if (currentImages == null) "Cargando la bóveda…" else photoCountLabel(currentImages.size) + " · Protegidas localmente")
            Spacer(Modifier.height(16.dp))
            PrimaryButton("Nueva fotografía", onClick = onNewPhoto)
            Spacer(Modifier.height(10.dp))
            SecondaryButton("Abrir archivo", onOpen)
            Spacer(Modifier.height(16.dp))

            // images is a delegated property and cannot be smart-cast, so the branches test the
            // local copy. The null test has to come first so that isEmpty and items see a non-null
            // list. Each branch takes weight(1f) so the gallery fills the height left under the
            // buttons, and the grid keys items by id, which Compose requires to be unique.
            if (currentImages == null) Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            else if (currentImages.isEmpty()) EmptyGallery(Modifier.weight(1f))
            else LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(bottom = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) { items(currentImages, key = { it.id }) { image -> ProtectedImageItem(image = image, onClick = onOpenItem) } }
        }
    }
}

/**
 * Placeholder for an empty vault; the caller's modifier supplies the weight that sizes it.
 */
@Composable
private fun EmptyGallery(modifier: Modifier = Modifier) {
    Column(modifier = modifier.fillMaxWidth().padding(top = 24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // A null content description marks the lock icon as decorative for accessibility services.
        Icon(Icons.Outlined.Lock, null, Modifier.size(42.dp), MaterialTheme.colorScheme.secondary)
        Spacer(Modifier.height(12.dp)); Text("Aún no hay fotografías", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(8.dp)); MutedText("Cuando protejas una imagen, aquí verás su portada y el indicador de que está cifrada.")
    }
}
