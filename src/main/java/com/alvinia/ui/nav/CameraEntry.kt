/*
 * Shows the camera screen as a navigation destination and gives it the camera and session objects
 * from the app container. Both a finished capture and a back press just pop this entry off the
 * back stack.
 */
package com.alvinia.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.alvinia.AlviNiaApp
import com.alvinia.ui.camera.CameraScreen

internal class CameraEntry(
    private val app: AlviNiaApp,
    private val nav: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        CameraScreen(
            camera = app.container.camera,
            session = app.container.session,
            onCaptured = { nav.popBackStack() },
            onBack = { nav.popBackStack() },
        )
    }
}
