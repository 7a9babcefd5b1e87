package com.alvinia.ui.nav

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.alvinia.AlviNiaApp
import com.alvinia.container.ContainerFormatException
import com.alvinia.container.ShpDecoder
import com.alvinia.ui.decrypt.DecryptViewModel
import com.alvinia.ui.readBounded
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Carga inicial del decrypt-preview: el contenedor externo de sesión o el vault. */
internal suspend fun loadExternalOrVault(
    external: Boolean,
    nav: NavHostController,
    app: AlviNiaApp,
    vm: DecryptViewModel,
    id: String,
    context: Context,
    openError: MutableState<String?>,
) {
    if (!external) {
        vm.loadVault(id)
        return
    }
    // La URI elegida en el picker llega por el saved state de la entrada anterior.
    val uriStr = nav.previousBackStackEntry
        ?.savedStateHandle
        ?.get<String>("open_uri")
    // No URI means no new pick is pending, so whatever the session already holds is loaded.
    if (uriStr == null) {
        // Sin URI pendiente: carga directamente lo que haya en la sesión.
        vm.loadExternal()
        return
    }
    try {
        // The read runs on the IO dispatcher. A null stream becomes an IllegalStateException,
        // which the generic catch reports with its message.
        val bytes = withContext(Dispatchers.IO) {
            context.contentResolver.openInputStream(Uri.parse(uriStr))
                ?.use { it.readBounded() }
                ?: throw IllegalStateException("No se pudo leer el archivo")
        }
        // Valida el formato antes de guardarlo en la sesión.
        ShpDecoder().readBlob(bytes)
        // Stored only after parsing succeeds, so the session never receives bytes that failed
        // validation.
        app.container.session.setExternal(bytes)
        vm.loadExternal()
    } catch (e: CancellationException) {
        // Leaving the screen cancels the read; that is no failure, and the user has already gone back.
        throw e
    } catch (e: ContainerFormatException) {
        openError.value = "Este archivo no es un contenedor AlviNia."
        nav.popBackStack()
    } catch (e: Exception) {
        openError.value = e.message ?: "No se pudo abrir el archivo"
        nav.popBackStack()
    }
}
