/*
 * Shows the vault screen with a view model built by the shared factory, and passes its back,
 * open-photo and protect-new actions to the nav controller.
 */
package com.alvinia.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.alvinia.ui.vault.VaultScreen
import com.alvinia.ui.vault.VaultViewModel

internal class VaultEntry(
    private val factory: ShadowFactory,
    private val nav: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Inside a NavHost the nearest store owner is this back-stack entry, so this instance is
        // separate from the one SuccessEntry builds.
        val vm: VaultViewModel = viewModel(factory = factory)
        VaultScreen(
            vm = vm,
            onBack = { nav.popBackStack(Routes.HOME, inclusive = false) },
            onOpenPhoto = { id -> nav.navigate(Routes.detail(id)) },
            onProtectNew = { nav.navigate(Routes.PROTECT) },
        )
    }
}
