/*
 * Builds the app's Compose navigation graph and hosts two app-wide alert dialogs. The
 * document-picker launcher stores the picked URI in saved state and then navigates to the external
 * decrypt route. The two dialog states are created once here and passed to the home and decrypt
 * destinations, which can set them. A non-null value shows its dialog, and dismissing clears it. A
 * helper walks the context wrapper chain to find the hosting FragmentActivity.
 */
package com.alvinia.ui.nav

import android.content.Context
import android.content.ContextWrapper
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.fragment.app.FragmentActivity
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.alvinia.AlviNiaApp

@Composable
fun AlviNiaNav() {
    val ctx = LocalContext.current
    // Throws ClassCastException if the application class is not AlviNiaApp.
    val app = ctx.applicationContext as AlviNiaApp
    // remember keeps one factory across recompositions, and that instance is shared by the home,
    // protect, success, vault, detail and decrypt routes.
    val factory = remember { ShadowFactory(app) }
    val nav = rememberNavController()
    // A null value means no dialog is shown; any string both opens the dialog and supplies its
    // body text.
    val openError = remember { mutableStateOf<String?>(null) }
    val gateMessage = remember { mutableStateOf<String?>(null) }

    // If the picker is cancelled, uri is null and nothing is stored or navigated.
    val openLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument(),
    ) { uri: Uri? ->
        uri?.let {
            // The picked document is handed to the decrypt screen through the saved state.
            nav.currentBackStackEntry?.savedStateHandle?.set("open_uri", it.toString())
            // The URI is written before navigate, so it lands on the entry that was current when
            // the picker returned, not on the decrypt entry.
            nav.navigate(Routes.decryptExternal())
        }
    }

    NavHost(navController = nav, startDestination = Routes.HOME) {
        composable(Routes.HOME) {
            HomeDestination(factory, nav, openLauncher, openError)
        }
        composable(Routes.PROTECT) {
            // Each time this entry composes, a new destination object is built and invoked with
            // the back-stack entry.
            with(ProtectDestination(factory, app, nav)) { invoke(it) }
        }
        composable(
            Routes.SUCCESS,
            arguments = listOf(navArgument("id") { type = NavType.StringType }),
        ) { backStack -> SuccessEntry(factory, nav)(this, backStack) }
        composable(Routes.CAMERA) {
            CameraEntry(app, nav)(this, it)
        }
        composable(Routes.VAULT) {
            VaultEntry(factory, nav)(this, it)
        }
        composable(
            Routes.DETAIL,
            arguments = listOf(navArgument("id") { type = NavType.StringType }),
        ) { backStack -> with(VaultDetailComposable(factory, nav)) { invoke(backStack) } }
        composable(
            Routes.DECRYPT,
            arguments = listOf(
                navArgument("mode") { type = NavType.StringType },
                navArgument("id") { type = NavType.StringType },
            ),
        ) { backStack ->
            with(DecryptDestination(
                factory = factory,
                nav = nav,
                context = ctx,
                app = app,
                openError = openError,
                gateMessage = gateMessage,
            )) { invoke(backStack) }
        }
        composable(Routes.VIEWER) {
            with(ViewerDestination(app, nav)) { invoke(it) }
        }
    }

    // The two checks are independent, so both dialogs can appear together if both states are set.
    if (openError.value != null) {
        AlertDialog(
            onDismissRequest = { openError.value = null },
            confirmButton = { TextButton(onClick = { openError.value = null }) { Text("OK") } },
            title = { Text(Strings.ErrorGeneric) },
            text = { Text(openError.value ?: "") },
        )
    }
    if (gateMessage.value != null) {
        AlertDialog(
            onDismissRequest = { gateMessage.value = null },
            confirmButton = { TextButton(onClick = { gateMessage.value = null }) { Text("OK") } },
            title = { Text(Strings.GateTitle) },
            text = { Text(gateMessage.value ?: "") },
        )
    }
}

/**
 * This walks baseContext links until it reaches a FragmentActivity, or returns null once the chain
 * ends in a context that is not a ContextWrapper. For example, a theme wrapper around an activity
 * is unwrapped in one step.
 */
internal fun Context.findFragmentActivity(): FragmentActivity? {
    var c: Context = this
    while (c is ContextWrapper) {
        if (c is FragmentActivity) return c
        c = c.baseContext
    }
    return null
}
