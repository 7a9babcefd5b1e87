package com.alvinia.ui.vault

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.alvinia.crypto.KeyManager
import com.alvinia.data.db.ProtectedImageEntity
import com.alvinia.data.repo.VaultRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** The vault list, one item's record, its export and its deletion. */
class VaultViewModel(
    private val repository: VaultRepository,
    @Suppress("unused") private val keyManager: KeyManager,
) : ViewModel() {
    // Null until the repository emits its first list, as on Home.
    val images: StateFlow<List<ProtectedImageEntity>?> =
        repository.observeAll().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** Calls [onLoaded] with the record, or null when [id] is not in the vault. */
    fun load(id: String, onLoaded: (ProtectedImageEntity?) -> Unit) {
        viewModelScope.launch { onLoaded(repository.get(id)) }
    }

    /** Copies the sealed PNG, or the .shp backup, to [uri]; [onDone] gets null on success, else the message. */
    fun export(entity: ProtectedImageEntity, uri: Uri, backup: Boolean, onDone: (String?) -> Unit) {
        viewModelScope.launch {
            val error = try {
                repository.exportTo(entity, uri, backup)
                null
            } catch (e: Exception) {
                e.message ?: "No se pudo exportar el archivo."
            }
            onDone(error)
        }
    }

    /** The screen leaves as soon as it asks, clearing this view model, so the deletion runs outside its scope. */
    fun delete(id: String) {
        CoroutineScope(SupervisorJob()).launch { repository.delete(id) }
    }
}
