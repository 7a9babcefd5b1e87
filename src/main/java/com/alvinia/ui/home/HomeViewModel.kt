/*
 * Exposes the vault repository's image list to the home screen as a state flow tied to the view
 * model's lifetime.
 */
package com.alvinia.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.alvinia.data.db.ProtectedImageEntity
import com.alvinia.data.repo.VaultRepository
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

/**
 * Collection of observeAll stops five seconds after the last subscriber leaves, and the last list
 * is kept.
 */
class HomeViewModel(repository: VaultRepository) : ViewModel() {
    // Null until the repository emits its first list
    val images: StateFlow<List<ProtectedImageEntity>?> =
        repository.observeAll().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)
}
