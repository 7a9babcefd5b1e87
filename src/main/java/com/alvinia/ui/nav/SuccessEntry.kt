/*
 * Shows the success screen for the item named by the route's id argument, backed by a vault view
 * model, and turns its three actions into back-stack moves.
 */
package com.alvinia.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.alvinia.ui.protect.SuccessScreen
import com.alvinia.ui.vault.VaultViewModel

internal class SuccessEntry(
    private val factory: ShadowFactory,
    private val nav: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // If the arguments bundle or the id key is missing, the id falls back to an empty string
        // instead of null.
        val id = entry.arguments?.getString("id").orEmpty()
        val vm: VaultViewModel = viewModel(factory = factory)
        SuccessScreen(
            id = id,
            viewModel = vm,
            onVault = { nav.navigate(Routes.VAULT) { popUpTo(Routes.HOME) } },
            onAnother = { nav.navigate(Routes.PROTECT) },
            onHome = { nav.popBackStack(Routes.HOME, inclusive = false) },
        )
    }
}
