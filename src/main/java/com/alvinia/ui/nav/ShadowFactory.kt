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
     * Each branch builds the very class it matched, so the cast to T holds.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        val c = app.container
        // Matches the exact class only; subclasses or unlisted ViewModels throw
        // IllegalStateException.
        return when (modelClass) {
            HomeViewModel::class.java -> HomeViewModel(c.repository)
            // Only ProtectViewModel also receives the Application itself.
            ProtectViewModel::class.java -> ProtectViewModel(app, c.repository, c.session)
            VaultViewModel::class.java -> VaultViewModel(c.repository, c.keyManager)
            DecryptViewModel::class.java -> DecryptViewModel(c.repository, c.session)
            else -> error("ViewModel no registrado: ${modelClass.name}")
        } as T
    }
}
