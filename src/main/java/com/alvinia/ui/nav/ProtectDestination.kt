/*
 * Hosts the protect route by linking ProtectScreen to navigation. Going back clears the captured
 * data in the session before popping, the camera action pushes the camera route, and sealing opens
 * the success route for the new id.
 */
package com.alvinia.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.alvinia.AlviNiaApp
import com.alvinia.ui.protect.ProtectScreen
import com.alvinia.ui.protect.ProtectViewModel

class ProtectDestination(
    private val factory: ShadowFactory,
    private val app: AlviNiaApp,
    private val nav: NavHostController
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        val vm = viewModel<ProtectViewModel>(factory = factory)
        // popUpTo PROTECT with inclusive set removes this screen from the back stack, so pressing
        // back on the success route skips the sealed form.
        ProtectScreen(
            viewModel = vm,
            onBack = { app.container.session.clearCapture(); nav.popBackStack() },
            onCamera = { nav.navigate(Routes.CAMERA) },
            onSealed = { id ->
                nav.navigate(Routes.success(id)) { popUpTo(Routes.PROTECT) { inclusive = true } }
            }
        )
    }
}
