/*
 * Drives the decrypt screen. It loads an encrypted container either from a stored vault entry or
 * from bytes held in the session, shows a preview cover, and tries the entered password against
 * that container. All screen state lives in one MutableStateFlow, and each action replaces it with
 * copy. The loaded bytes are kept in container, which unlock needs, so loadVault or loadExternal
 * must run first. A successful unlock hands the decrypted bytes to the session before onSuccess is
 * called.
 */
package com.alvinia.ui.decrypt

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.alvinia.data.repo.VaultRepository
import com.alvinia.domain.SessionStore
import com.alvinia.domain.UnlockOutcome
import com.alvinia.ui.decodeFilePreview
import com.alvinia.ui.decodePreview
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class DecryptViewModel(
    private val repository: VaultRepository,
    private val session: SessionStore,
) : ViewModel() {
    private val _state = MutableStateFlow(DecryptUiState())
    val state: StateFlow<DecryptUiState> = _state.asStateFlow()
    /**
     * Set only by loadVault or loadExternal; while it is null, unlock reports an error instead of
     * trying.
     */
    private var container: ByteArray? = null

    fun loadVault(id: String) {
        viewModelScope.launch {
            // Clears error and missing from an earlier attempt so a retry does not show a stale
            // result.
            _state.update { it.copy(busy = true, error = null, missing = false) }
            val entity = repository.get(id)
            if (entity == null) {
                _state.update { it.copy(missing = true, busy = false) }
                return@launch
            }
            container = repository.readContainer(entity)
            // Decodes the preview from entity.path on the IO dispatcher rather than the main
            // thread.
            val bitmap = withContext(Dispatchers.IO) { decodeFilePreview(entity.path, 1080) }
            _state.update { it.copy(cover = bitmap, ready = true, busy = false) }
        }
    }

    fun loadExternal() {
        // Runs synchronously, unlike loadVault, so busy is never set on this path.
        val bytes = session.peekExternal()
        if (bytes == null) {
            _state.update { it.copy(missing = true) }
            return
        }
        container = bytes
        _state.update {
            it.copy(cover = decodePreview(bytes, 1080), error = null, ready = true, missing = false)
        }
    }

    fun onPassword(value: String) = _state.update { it.copy(password = value, error = null) }

    fun importExternal(onDone: (String?) -> Unit) {
        // With no external bytes, onDone gets the message at once and nothing is launched;
        // otherwise it is called once, with null on success.
        val bytes = session.peekExternal() ?: return onDone("No hay archivo para guardar")
        viewModelScope.launch {
            try {
                repository.importContainer(bytes)
                onDone(null)
            } catch (e: Exception) {
                // Uses a fixed message when the exception carries none.
                onDone(e.message ?: "No se pudo guardar en la bóveda")
            }
        }
    }

    fun unlock(onSuccess: () -> Unit) {
        // The Elvis return sets the error and exits without launching a coroutine.
        val bytes = container ?: return _state.update {
            it.copy(error = "No hay archivo para descifrar.")
        }
        // The password is read from state, so onPassword must already have stored it.
        val password = _state.value.password
        if (password.isEmpty()) {
            _state.update { it.copy(error = "Introduce la clave de descifrado.") }
            return
        }
        // Hands the repository a CharArray copy; the String in state is cleared only on success.
        val chars = password.toCharArray()
        viewModelScope.launch {
            _state.update { it.copy(busy = true, error = null) }
            val result = repository.unlock(bytes, chars)
            // Wipe the password copy once the attempt is done.
            chars.fill('\u0000')
            // Only Success clears the password; both failure cases keep it so the user can correct
            // it.
            when (result) {
                is UnlockOutcome.Success -> {
                    session.setUnlocked(result.bytes)
                    _state.update { it.copy(password = "", busy = false) }
                    onSuccess()
                }
                UnlockOutcome.AuthenticationFailed -> _state.update {
                    it.copy(busy = false, error = "La clave no coincide. No se recuperó ninguna imagen.")
                }
                is UnlockOutcome.InvalidContainer -> _state.update {
                    it.copy(busy = false, error = "El archivo está dañado. No se mostró ninguna imagen.")
                }
            }
        }
    }

    /**
     * Frees the cover bitmap's pixel memory when the view model is discarded, so it must not be
     * drawn after this.
     */
    override fun onCleared() {
        _state.value.cover?.recycle()
        super.onCleared()
    }
}
