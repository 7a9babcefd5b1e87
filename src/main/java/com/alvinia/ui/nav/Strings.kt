package com.alvinia.ui.nav

/** Titles of the app-wide dialogs that AlviNiaNav shows. */
object Strings {
    const val ErrorGeneric = "No se pudo abrir"
    const val GateTitle = "Identidad no confirmada"
}
