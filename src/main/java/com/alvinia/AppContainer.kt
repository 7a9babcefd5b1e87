/*
 * Creates the app's shared objects once: the repository receives the database's protectedImages()
 * result along with the same file store and protection service exposed here, and the camera shares
 * that file store.
 */
package com.alvinia

import android.content.Context
import com.alvinia.camera.CameraController
import com.alvinia.crypto.KeyManager
import com.alvinia.data.db.ShadowDatabase
import com.alvinia.data.files.PrivateFileStore
import com.alvinia.data.repo.VaultRepository
import com.alvinia.domain.ProtectionService
import com.alvinia.domain.SessionStore

/**
 * Manual dependency container. Built once in [AlviNiaApp]; it wires the app's
 * collaborators together.
 */
class AppContainer(context: Context) {
    /**
     * Passing the application context instead of the given one keeps these long-lived objects from
     * holding an activity.
     */
    private val appContext = context.applicationContext

    private val database = ShadowDatabase.create(appContext)

    val files = PrivateFileStore(appContext)
    val protection = ProtectionService()
    val repository = VaultRepository(appContext, database.protectedImages(), files, protection)
    val session = SessionStore()
    val keyManager = KeyManager(appContext)
    val camera = CameraController(appContext, files)
}
