/*
 * Shows the Vault detail screen for one back-stack entry, reading the photo id from the route and
 * wiring back and decrypt actions to the nav controller.
 */
package com.alvinia.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.alvinia.ui.vault.DetailScreen
import com.alvinia.ui.vault.VaultViewModel

/** Detalle de una foto del Vault. */
internal class VaultDetailComposable(
    private val factory: ShadowFactory,
    private val nav: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // A missing id argument becomes an empty string rather than null.
        val id = entry.arguments?.getString("id").orEmpty()
        val vm: VaultViewModel = viewModel(factory = factory)
        // The lambdas are remembered, so recompositions reuse them; the decrypt one is rebuilt
        // only when nav or id changes.
        DetailScreen(
            id = id,
            viewModel = vm,
            onBack = remember(nav) { { nav.popBackStack() } },
            onDecrypt = remember(nav, id) { { nav.navigate(Routes.decryptVault(id)) } },
        )
    }
}
