/*
 * Builds the home screen from a HomeViewModel made by the given factory, and turns its callbacks
 * into navigation to the protect, detail and vault routes or into a file-picker launch. Each
 * callback is remembered against its controller or launcher.
 */
package com.alvinia.ui.nav

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.alvinia.ui.home.HomeScreen
import com.alvinia.ui.home.HomeViewModel

@Composable
internal fun HomeDestination(
    factory: ShadowFactory,
    nav: NavHostController,
    openDocument: ManagedActivityResultLauncher<Array<String>, Uri?>,
    openError: MutableState<String?>,
) {
    // The factory runs only when no HomeViewModel exists yet for the current owner; recompositions
    // reuse it.
    val vm = viewModel<HomeViewModel>(
        factory = factory,
    )

    HomeScreen(
        viewModel = vm,
        onNewPhoto = remember(nav) { { nav.navigate(Routes.PROTECT) } },
        onOpen = remember(openDocument) {
            {
                // Clears any earlier open error before the picker opens again.
                openError.value = null
                // PNG, generic binary and any type as a last fallback.
                openDocument.launch(arrayOf("image/png", "application/octet-stream", "*/*"))
            }
        },
        onOpenItem = remember(nav) { { id: String -> nav.navigate(Routes.detail(id)) } },
        onVault = remember(nav) { { nav.navigate(Routes.VAULT) { launchSingleTop = true } } },
    )
}
