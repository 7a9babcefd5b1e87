/*
 * Builds the decrypt route from its mode and id arguments: it gets a DecryptViewModel from the
 * shared factory, starts a load through loadExternalOrVault, and maps DecryptScreen's callbacks to
 * navigation and session cleanup. Opening the original photo takes two steps: the screen reports
 * the unlock, then the user must confirm their identity. Any failure clears the unlocked state and
 * sets gateMessage instead of navigating.
 */
package com.alvinia.ui.nav

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.alvinia.AlviNiaApp
import com.alvinia.ui.components.confirmIdentity
import com.alvinia.ui.decrypt.DecryptScreen
import com.alvinia.ui.decrypt.DecryptViewModel

class DecryptDestination(
    private val factory: ShadowFactory,
    private val nav: NavHostController,
    private val context: Context,
    private val app: AlviNiaApp,
    private val openError: MutableState<String?>,
    private val gateMessage: MutableState<String?>
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Missing arguments become empty strings, so an absent mode counts as not external; for
        // example, a null mode gives externalMode false, which hides import.
        val mode = entry.arguments?.getString("mode").orEmpty()
        val id = entry.arguments?.getString("id").orEmpty()
        val vm = viewModel<DecryptViewModel>(factory = factory)
        val externalMode = mode == "external"

        // Keyed on mode and id, so the load runs once for each argument pair and restarts only
        // when one of them changes, not on every recomposition.
        LaunchedEffect(mode, id) { loadExternalOrVault(externalMode, nav, app, vm, id, context, openError) }

        DecryptScreen(
            viewModel = vm,
            canImport = externalMode,
            onBack = {
                if (externalMode) app.container.session.clearExternal()
                nav.popBackStack()
            },
            onUnlocked = {
                // Without a FragmentActivity host no identity prompt can be shown; the viewer stays closed.
                context.findFragmentActivity()?.let { activity ->
                    confirmIdentity(
                        activity = activity,
                        title = "Mostrar fotografía original",
                        subtitle = "Confirma con biometría o el bloqueo del dispositivo",
                        onSuccess = { nav.navigate(Routes.VIEWER) },
                        onFailure = {
                            app.container.session.clearUnlocked()
                            gateMessage.value = "No se confirmó tu identidad. La imagen no se mostró."
                        },
                    )
                } ?: run {
                    // Clearing here means the unlocked state does not stay in the session when the
                    // viewer is never opened.
                    app.container.session.clearUnlocked()
                    gateMessage.value = "No se pudo confirmar tu identidad. La imagen no se mostró."
                }
            },
            onImported = { nav.navigate(Routes.VAULT) { popUpTo(Routes.HOME) } },
        )
    }
}
