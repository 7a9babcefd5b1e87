/*
 * Holds the screen state for protecting a private photo behind a cover image and a password.
 * Imported or generated image bytes go into the SessionStore; refreshPreviews then decodes them
 * into previews and availability flags in the state flow. protect checks the state, encrypts and
 * stores the bytes through the repository off the main thread, and clears the capture. The saved
 * result stays in the state until consumeSaved or an edit resets it.
 */
package com.alvinia.ui.protect

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.alvinia.data.repo.VaultRepository
import com.alvinia.domain.ProtectionException
import com.alvinia.domain.SessionStore
import com.alvinia.ui.decodePreview
import com.alvinia.ui.neutralCoverPng
import com.alvinia.ui.readBounded
import com.alvinia.ui.toCoverPng
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class ProtectViewModel(
    private val appContext: Context,
    private val repository: VaultRepository,
    private val session: SessionStore,
) : ViewModel() {

    /**
     * Every change goes through update on a copy, so coroutines that finish in any order each
     * change only their own fields of the latest state.
     */
    private val _state = MutableStateFlow(ProtectUiState())
    val state: StateFlow<ProtectUiState> = _state.asStateFlow()

    /**
     * Bytes already held in the session get previews as soon as the model is created.
     */
    init { refreshPreviews() }

    /** Decodes previews of the private photo and the cover held in the session. */
    fun refreshPreviews() {
        // Each call reads both session slots once and decodes them on Default. An empty slot gives
        // a null preview and a false flag, so the flags always follow what the session held at the
        // time of reading.
        viewModelScope.launch {
            val privateBytes = session.peekPrivate()
            val coverBytes = session.peekCover()
            val privatePreview = withContext(Dispatchers.Default) {
                privateBytes?.let { decodePreview(it, 1080) }
            }
            val coverPreview = withContext(Dispatchers.Default) {
                coverBytes?.let { decodePreview(it, 1080) }
            }
            _state.update {
                it.copy(
                    privatePreview = privatePreview,
                    coverPreview = coverPreview,
                    hasPrivate = privateBytes != null,
                    hasCover = coverBytes != null,
                )
            }
        }
    }

    /**
     * Any edit clears the error and the last saved result, so an old success is not reported
     * against new input.
     */
    fun onPassword(value: String) = _state.update {
        it.copy(password = value, error = null, saved = false, savedId = null)
    }
    fun onConfirm(value: String) = _state.update {
        it.copy(confirm = value, error = null, saved = false, savedId = null)
    }

    fun importPrivate(uri: Uri) {
        viewModelScope.launch {
            // Busy is set before reading, and both the success path and the catch path reset it.
            _state.update { it.copy(busy = true, error = null) }
            try {
                val bytes = readUri(uri)
                session.setPrivate(bytes)
                refreshPreviews()
                _state.update { it.copy(busy = false) }
            } catch (e: Exception) {
                // The exception message is shown, with a Spanish fallback when it is null.
                _state.update { it.copy(busy = false, error = e.message ?: "No se pudo leer la fotografía") }
            }
        }
    }

    fun importCover(uri: Uri) {
        viewModelScope.launch {
            _state.update { it.copy(busy = true, error = null) }
            try {
                // The chosen file is read on IO and re-encoded by toCoverPng on Default, and only
                // that output goes into the session.
                val bytes = withContext(Dispatchers.Default) { toCoverPng(readUri(uri)) }
                session.setCover(bytes)
                refreshPreviews()
                _state.update { it.copy(busy = false) }
            } catch (e: Exception) {
                _state.update { it.copy(busy = false, error = e.message ?: "No se pudo leer la portada") }
            }
        }
    }

    fun generateCover() {
        viewModelScope.launch {
            _state.update { it.copy(busy = true, error = null) }
            val cover = withContext(Dispatchers.Default) { neutralCoverPng() }
            session.setCover(cover)
            refreshPreviews()
            _state.update { it.copy(busy = false) }
        }
    }

    fun protect() {
        val s = _state.value
        // Checks run in order and the first failure sets its message and returns. A
        // seven-character password is rejected even when it matches the confirmation, and an
        // eight-character one passes this check.
        when {
            !s.hasPrivate -> return _state.update { it.copy(error = "Elige o toma la fotografía privada.") }
            !s.hasCover -> return _state.update { it.copy(error = "Elige una portada alternativa o genera una.") }
            s.password.length < 8 -> return _state.update { it.copy(error = "La clave necesita al menos 8 caracteres.") }
            s.password != s.confirm -> return _state.update { it.copy(error = "Las claves no coinciden.") }
        }
        // The flags come from the last refresh, so the session is read again. A slot that has been
        // emptied since then ends the call with no message.
        val private = session.peekPrivate() ?: return
        val cover = session.peekCover() ?: return
        // A separate CharArray is made so it can be zeroed below. The String fields are only
        // blanked after a successful save.
        val password = s.password.toCharArray()

        viewModelScope.launch {
            _state.update { it.copy(busy = true, error = null) }
            try {
                val saved = withContext(Dispatchers.Default) {
                    repository.protectAndStore(private, cover, password)
                }
                // Only the private side of the state is reset, and the cover preview and flag are
                // kept.
                session.clearCapture() // the raw capture is dropped once stored
                _state.update {
                    it.copy(
                        privatePreview = null,
                        hasPrivate = false,
                        password = "",
                        confirm = "",
                        busy = false,
                        error = null,
                        saved = true,
                        savedId = saved.id,
                    )
                }
            } catch (e: ProtectionException) {
                _state.update { it.copy(busy = false, error = e.message) }
            } catch (e: Exception) {
                _state.update { it.copy(busy = false, error = e.message ?: "No se pudo proteger la fotografía") }
            } finally {
                password.fill('\u0000') // wipe the key material
            }
        }
    }

    fun discardPrivate() {
        session.clearCapture()
        refreshPreviews()
        _state.update {
            it.copy(password = "", confirm = "", error = null, saved = false, savedId = null)
        }
    }

    fun consumeSaved() = _state.update { it.copy(saved = false, savedId = null) }

    /**
     * A null stream reaches error(), which throws an IllegalStateException carrying the Spanish
     * message. The import methods catch it and show that message.
     */
    private suspend fun readUri(uri: Uri): ByteArray = withContext(Dispatchers.IO) {
        appContext.contentResolver.openInputStream(uri)?.use { it.readBounded() }
            ?: error("No se pudo abrir la imagen")
    }
}
