package com.alvinia.ui.nav

/**
 * Rutas del grafo de navegación. Las que llevan argumentos se
 * definen como patrones; las funciones producen la ruta concreta.
 */
object Routes {
    const val HOME = "home"
    const val CAMERA = "camera"
    const val PROTECT = "protect"
    const val VAULT = "vault"
    const val VIEWER = "viewer"

    const val SUCCESS = "success/{id}"
    const val DETAIL = "detail/{id}"
    /**
     * The mode segment is "vault" or "external"; the external route passes the literal "file" as
     * id.
     */
    const val DECRYPT = "decrypt/{mode}/{id}"

    /**
     * The id goes into a path segment unescaped, so it must not contain "/".
     */
    fun success(id: String) = "success/$id"
    fun detail(id: String) = "detail/$id"
    fun decryptVault(id: String) = "decrypt/vault/$id"
    fun decryptExternal() = "decrypt/external/file"
}
