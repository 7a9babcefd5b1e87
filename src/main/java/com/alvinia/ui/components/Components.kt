/*
 * Shared screen pieces and formatting helpers: the two-tab bottom bar, full-width buttons, text
 * styles, the hidden password field, the back icon, and plain functions that turn counts, byte
 * sizes and epoch times into Spanish labels. Every composable takes its colours and type from
 * MaterialTheme, so each one follows the scheme of whatever theme encloses it. None of them
 * navigates or holds state: the caller passes the selected tab, the values and the callbacks.
 */
package com.alvinia.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The two tabs of the bottom bar. */
enum class MainTab { Home, Vault }

/**
 * The highlighted item comes only from [selected]. Tapping the current tab still fires its
 * callback, so a screen passes a no-op for its own tab.
 */
@Composable
fun AppBottomBar(selected: MainTab, onHome: () -> Unit, onVault: () -> Unit) {
    NavigationBar(containerColor = MaterialTheme.colorScheme.surfaceVariant) {
        // The label text names each item, so its icon carries no description of its own.
        NavigationBarItem(
            selected = selected == MainTab.Home,
            onClick = onHome,
            icon = { Icon(Icons.Outlined.Home, contentDescription = null) },
            label = { Text("Inicio") },
        )
        NavigationBarItem(
            selected = selected == MainTab.Vault,
            onClick = onVault,
            icon = { Icon(Icons.Outlined.Lock, contentDescription = null) },
            label = { Text("Bóveda") },
        )
    }
}

/**
 * It has no modifier parameter, so every primary button spans the full width at a fixed 52 dp
 * height.
 */
@Composable
fun PrimaryButton(text: String, onClick: () -> Unit, enabled: Boolean = true) {
    Button(onClick = onClick, modifier = Modifier.fillMaxWidth().height(52.dp), enabled = enabled) { Text(text) }
}

/**
 * The caller's modifier comes first in the chain, so its padding or weight combines with the full
 * width and 48 dp height added after it.
 */
@Composable
fun SecondaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    OutlinedButton(onClick = onClick, modifier = modifier.fillMaxWidth().height(48.dp), enabled = enabled) { Text(text) }
}

/** The same button for callers that pass the action as a trailing lambda. */
@Composable
fun SecondaryButton(text: String, onClick: () -> Unit) = SecondaryButton(text, onClick, Modifier)

@Composable
fun MutedText(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
}

/**
 * The 8 dp top padding sets the message apart from the field or button above it.
 */
@Composable
fun ErrorText(text: String) {
    Text(
        text,
        Modifier.padding(top = 8.dp),
        color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodyMedium,
    )
}

@Composable
fun SectionLabel(text: String) {
    Text(text, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall)
}

/** A single-line field whose characters are hidden. */
@Composable
fun PasswordField(label: String, value: String, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
fun BackIcon(onBack: () -> Unit) {
    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver") }
}

/**
 * Only exactly 1 takes the singular; 0 gives "0 fotografías", which is the text the Home test
 * waits for.
 */
fun photoCountLabel(count: Int): String = if (count == 1) "1 fotografía" else "$count fotografías"

/** A size in B, KB or MB. */
fun Long.formatBytes(): String = when {
    // Each branch divides by its own unit. 1023 gives "1023 B", 1536 gives "1.5 KB" and 5242880
    // gives "5.0 MB". Locale.ROOT keeps the decimal point a dot whatever the device's language.
    this < 1024 -> "$this B"
    this < 1024 * 1024 -> String.format(Locale.ROOT, "%.1f KB", this / 1024.0)
    else -> String.format(Locale.ROOT, "%.1f MB", this / (1024.0 * 1024.0))
}

/** An epoch-millisecond time as its date and time of day. */
fun Long.formatWhen(): String = SimpleDateFormat("d MMM yyyy, HH:mm", Locale("es")).format(Date(this))
