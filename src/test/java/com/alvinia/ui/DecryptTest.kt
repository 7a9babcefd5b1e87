/*
 * Tests a vault item's decrypt screen: an empty or wrong password leaves no image, and the right
 * one puts the original in the session. When the device can authenticate, the viewer waits for the
 * identity prompt, and a cancelled prompt clears the original. Closing the viewer, by its control
 * or by system back, clears the unlocked bytes. Robolectric has no prompt UI, so promptCallback
 * takes the callback the app registered from BiometricViewModel, and the test calls it directly.
 */
package com.alvinia.ui

import android.graphics.Color
import android.hardware.biometrics.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.biometric.BiometricViewModel
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.alvinia.AppTestSupport
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

class DecryptTest : AppTestSupport() {
    private val original by lazy { photo(Color.MAGENTA) }

    private fun openDecryptScreen() {
        protect(original)
        click("Bóveda")
        waitFor("1 fotografía en la bóveda")
        openVaultItem()
        click("Descifrar")
    }

    private fun unlockWith(password: String) {
        waitFor("Clave de descifrado")
        // Text replacement overwrites the field, so repeated attempts never append to an earlier
        // password.
        rule.onNodeWithText("Clave de descifrado").performTextReplacement(password)
        click("Ver fotografía original")
    }

    private fun viewerShown() = rule.onAllNodesWithContentDescription("Fotografía original").fetchSemanticsNodes().isNotEmpty()

    /** What the system's prompt would call back; Robolectric has no prompt UI to answer it. */
    private fun promptCallback(): BiometricPrompt.AuthenticationCallback {
        // The prompt starts right after the unlocked original reaches the session.
        until {
            // Waits until both hold, so the callback read below belongs to the prompt just
            // started.
            container.session.peekUnlocked() != null &&
                activity.supportFragmentManager.findFragmentByTag("androidx.biometric.BiometricFragment") != null
        }
        val prompt = ViewModelProvider(activity)[BiometricViewModel::class.java]
        // getClientCallback is not public, so it is reached by reflection with access forced.
        val getter = BiometricViewModel::class.java.getDeclaredMethod("getClientCallback").apply { isAccessible = true }
        return getter.invoke(prompt) as BiometricPrompt.AuthenticationCallback
    }

    @Test
    fun showsTheOriginalOnlyForTheRightPasswordOnADeviceWithoutScreenLock() {
        // The device reports that it cannot authenticate, so the viewer opens without an identity
        // prompt.
        Shadow.extract<ShadowBiometricManager>(activity.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        openDecryptScreen()
        // An empty password gets its own message before any decryption is tried.
        unlockWith("")
        waitFor("Introduce la clave de descifrado.")
        unlockWith("no-es-esta-clave")
        waitFor("La clave no coincide. No se recuperó ninguna imagen.")
        // A wrong password leaves nothing unlocked in the session.
        assertNull(container.session.peekUnlocked())

        unlockWith(PASSWORD)
        until { viewerShown() }
        assertArrayEquals(original, container.session.peekUnlocked())
        // Prints the screenshot's location for inspection.
        println("Viewer: " + screenshot("viewer"))
        rule.onNodeWithContentDescription("Cerrar").performClick()
        waitFor("Ver fotografía original")
        assertNull(container.session.peekUnlocked())
    }

    @Test
    fun theViewerWaitsForTheIdentityPromptAndACancelledOneClearsTheOriginal() {
        openDecryptScreen()
        unlockWith(PASSWORD)
        val cancelled = promptCallback()
        // The original is already unlocked but must not be shown until the prompt succeeds.
        assertArrayEquals(original, container.session.peekUnlocked())
        assertTrue(!viewerShown())
        // A user cancel reports failure and clears the unlocked original.
        rule.runOnUiThread { cancelled.onAuthenticationError(BiometricPrompt.ERROR_USER_CANCELED, "Cancelado") }
        waitFor("No se confirmó tu identidad. La imagen no se mostró.")
        assertNull(container.session.peekUnlocked())
        click("OK")

        unlockWith(PASSWORD)
        val confirmed = promptCallback()
        // AuthenticationResult's constructor is not public; reflection builds one with a null
        // first argument and the biometric result type.
        val result = BiometricPrompt.AuthenticationResult::class.java.declaredConstructors.single()
            .apply { isAccessible = true }.newInstance(null, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)
        rule.runOnUiThread { confirmed.onAuthenticationSucceeded(result as BiometricPrompt.AuthenticationResult) }
        until { viewerShown() }
        // The system back leaves the viewer the same way as its close control.
        rule.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
        waitFor("Ver fotografía original")
        assertNull(container.session.peekUnlocked())
    }
}
