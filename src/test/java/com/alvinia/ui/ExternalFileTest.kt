/*
 * Covers files opened from outside through the picker: an exported protected PNG can be unlocked
 * and viewed, and a .shp backup can be saved into the vault as a new imported row. Plain PNGs and
 * text files are refused, and a cancelled picker changes nothing. The last test feeds a stream
 * whose reads block on a latch, to check that leaving mid-read leaves home with no error dialog.
 * The first two tests end with nothing external left in the session.
 */
package com.alvinia.ui

import android.graphics.Color
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.alvinia.AppTestSupport
import com.alvinia.container.CoverPng
import com.alvinia.data.db.VaultFlags
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FilterInputStream
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

class ExternalFileTest : AppTestSupport() {
    @Test
    fun opensAnExportedPngAndSavesABackupIntoTheVault() {
        // Without a screen lock the viewer opens right after the password, with no prompt to
        // answer.
        Shadow.extract<ShadowBiometricManager>(activity.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        val original = photo(Color.CYAN)
        val stored = protect(original)
        click("Abrir archivo")
        // The sealed PNG of a vault item, offered as if it came from another app.
        answerPicker(fileUri("compartida.png", File(stored.path).readBytes()))
        waitFor("Este archivo viene de fuera", substring = true)
        until { rule.onAllNodesWithContentDescription("Portada").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Clave de descifrado").performTextReplacement(PASSWORD)
        click("Ver fotografía original")
        until { rule.onAllNodesWithContentDescription("Fotografía original").fetchSemanticsNodes().isNotEmpty() }
        assertArrayEquals(original, container.session.peekUnlocked())
        rule.onNodeWithContentDescription("Cerrar").performClick()
        waitFor("Guardar en la bóveda")
        rule.onNodeWithContentDescription("Volver").performClick()
        // Viewing the external file does not add it to the vault; the count stays at one.
        waitFor("1 fotografía · Protegidas localmente")
        assertNull(container.session.peekExternal())

        click("Abrir archivo")
        // The backup of the same item, this time saved into the vault.
        answerPicker(fileUri("respaldo.shp", File(stored.backupPath).readBytes()))
        click("Guardar en la bóveda")
        waitFor("2 fotografías en la bóveda")
        val rows = runBlocking { container.repository.observeAll().first() }
        // The imported row is the one flagged HAS_BACKUP and IMPORTED; a photo protected on the
        // device carries HAS_BACKUP only.
        val imported = rows.indexOfFirst { it.flags == VaultFlags.HAS_BACKUP or VaultFlags.IMPORTED }
        openVaultItem(imported)
        waitFor("Importada")
    }

    @Test
    fun refusesFilesThatAreNotContainersAndIgnoresACancelledPicker() {
        click("Abrir archivo")
        // A null answer is how the picker reports a cancel; the app stays on home.
        answerPicker(null)
        waitFor("Nueva fotografía")
        // A real PNG without the private chunk and a text file both get the same refusal.
        for (file in listOf(fileUri("normal.png", CoverPng.solid(8, 8, 0xCC3300)), fileUri("nota.txt", "hola".toByteArray()))) {
            click("Abrir archivo")
            answerPicker(file)
            waitFor("Este archivo no es un contenedor AlviNia.")
            click("OK")
            waitFor("0 fotografías · Protegidas localmente")
            assertNull(container.session.peekExternal())
        }
    }

    @Test
    fun goingBackWhileTheFileIsStillReadLeavesHomeShownWithNoError() {
        val bytes = File(protect(photo(Color.CYAN)).path).readBytes()
        val release = CountDownLatch(1)
        val closed = CountDownLatch(1)
        // A slow source: the read waits until the user has gone back.
        val uri = Uri.parse("content://com.alvinia.test/lenta.png")
        // The resolver returns this stream for the URI; each read blocks until release opens.
        shadowOf(activity.contentResolver).registerInputStream(uri, object : FilterInputStream(ByteArrayInputStream(bytes)) {
            override fun read(b: ByteArray, off: Int, len: Int): Int {
                release.await()
                return super.read(b, off, len)
            }

            override fun close() {
                super.close()
                // Counts down once the app closes the stream, so the test knows the read has
                // ended.
                closed.countDown()
            }
        })
        click("Abrir archivo")
        answerPicker(uri)
        waitFor("Leyendo el contenedor…")
        rule.onNodeWithContentDescription("Volver").performClick()
        waitFor("Nueva fotografía")
        // The read is allowed to go on only after the user has already gone back.
        release.countDown()
        until { closed.count == 0L }
        // Gives any result of the finished read time to reach the UI, so a late error dialog would
        // be caught below.
        Thread.sleep(200)
        rule.waitForIdle()
        rule.onNodeWithText("1 fotografía · Protegidas localmente").assertExists()
        rule.onNodeWithText("OK").assertDoesNotExist()
    }
}
