package com.alvinia

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.alvinia.ui.nav.AlviNiaNav
import com.alvinia.ui.theme.AlviNiaColors

/** The activity's whole content: the navigation graph in the app's theme. */
@Composable
fun AppRoot() {
    MaterialTheme(colorScheme = AlviNiaColors) { AlviNiaNav() }
}
