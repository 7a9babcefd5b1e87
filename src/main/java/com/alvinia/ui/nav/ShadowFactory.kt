/*
 * Builds every ViewModel used by the navigation graph, passing each one the repository, session,
 * key manager or application it needs from the app's container. Any class not listed in the when
 * fails at creation with an error naming it.
 */
package com.alvinia.ui.nav

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.alvinia.AlviNiaApp
import com.alvinia.ui.decrypt.DecryptViewModel
import com.alvinia.ui.home.HomeViewModel
import com.alvinia.ui.protect.ProtectViewModel
import com.alvinia.ui.vault.VaultViewModel

/**
 * Factory única para el grafo: crea los ViewModel con las dependencias del
 * contenedor del Application.
 */
class ShadowFactory(private val app: AlviNiaApp) : ViewModelProvider.Factory {
    /**
     * Each branch builds an instance of exactly the class it matched, which is what the unchecked
     * cast to T relies on.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        val container = app.container
        // Matches on class equality, so a subclass of a listed ViewModel is not matched and ends
        // in the error branch.
        return when (modelClass) {
            HomeViewModel::class.java -> HomeViewModel(container.repository)
            ProtectViewModel::class.java -> ProtectViewModel(app, container.repository, container.session)
            VaultViewModel::class.java -> VaultViewModel(container.repository, container.keyManager)
            DecryptViewModel::class.java -> DecryptViewModel(container.repository, container.session)
            else -> error("ViewModel no registrado: ${modelClass.name}")
        } as T
    }
}
