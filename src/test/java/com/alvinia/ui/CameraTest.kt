/*
 * Walks the camera path: capture asks for CAMERA, a denial delivered by hand shows an explanation
 * with a retry button, and after the grant the failed camera bind appears as text. Going back
 * returns to the protect screen with no private photo left in the session.
 */
package com.alvinia.ui

import android.Manifest
import android.content.pm.PackageManager
import com.alvinia.AppTestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class CameraTest : AppTestSupport() {
    @Test
    fun deniedPermissionIsExplainedAndABindFailureIsShownInsteadOfACrash() {
        click("Nueva fotografía")
        click("Tomar foto")
        click("Permitir cámara")
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        // Robolectric shows no permission dialog, so the denial is delivered on the UI thread by
        // hand.
        rule.runOnUiThread {
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        waitFor("Cámara no disponible")
        waitFor("Permiso de cámara denegado", substring = true)

        // The grant is set at application level before the retry, so the second request can
        // succeed.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        click("Volver a pedir permiso")
        val again = shadowOf(activity).lastRequestedPermission
        rule.runOnUiThread {
            activity.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        waitFor("Capturar")
        // Robolectric's device has no camera: CameraX's bind fails, and its message reaches the screen.
        waitFor("No available camera can be found", substring = true)
        rule.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
        waitFor("Proteger fotografía")
        waitFor("La fotografía privada solo se muestra aquí")
        // Leaving the camera stores no private photo.
        assertNull(container.session.peekPrivate())
    }
}
