/*
 * Shows the session's unlocked content in ViewerScreen. Closing clears the unlocked state before
 * popping back, so that content does not stay in the session after the viewer is gone.
 */
package com.alvinia.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.alvinia.AlviNiaApp
import com.alvinia.ui.viewer.ViewerScreen

class ViewerDestination(
    private val app: AlviNiaApp,
    private val nav: NavHostController
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        val session = app.container.session
        ViewerScreen(
            session = session,
            onClose = { app.container.session.clearUnlocked(); nav.popBackStack() }
        )
    }
}
