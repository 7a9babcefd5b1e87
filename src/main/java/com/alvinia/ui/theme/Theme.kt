package com.alvinia.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBarColors
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** The app's colours: a deep teal for actions on a warm paper background. */
val AlviNiaColors = lightColorScheme(
    primary = Color(0xFF1F5C63),
    onPrimary = Color.White,
    secondary = Color(0xFF3E7D5A),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFC6E2D8),
    background = Color(0xFFF7F4EE),
    onBackground = Color(0xFF1C1B19),
    surface = Color(0xFFF7F4EE),
    onSurface = Color(0xFF1C1B19),
    surfaceVariant = Color(0xFFE4DED3),
    onSurfaceVariant = Color(0xFF58524A),
    error = Color(0xFFB3261E),
)

/** Top bars blend into the screen's background. */
@Composable
fun appBarColors(): TopAppBarColors = TopAppBarDefaults.topAppBarColors(
    containerColor = MaterialTheme.colorScheme.background,
    titleContentColor = MaterialTheme.colorScheme.onBackground,
    navigationIconContentColor = MaterialTheme.colorScheme.onBackground,
)
