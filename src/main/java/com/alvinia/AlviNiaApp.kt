package com.alvinia

import android.app.Application

/**
 * Application entry point. Owns the [AppContainer] which wires all collaborators.
 */
class AlviNiaApp : Application() {
    /**
     * Reading this before onCreate runs throws; only this class can assign it.
     */
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }
}
