/*
 * Tests the vault list and detail screen with two protected images: the facts an item shows, a
 * detail opened for an unknown id, export of both files byte for byte to picked documents, and a
 * deletion that needs confirmation and removes only that item's row and files.
 */
package com.alvinia.ui

import android.graphics.Color
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.ui.test.onAllNodesWithText
import com.alvinia.AppTestSupport
import com.alvinia.data.db.ProtectedImageEntity
import com.alvinia.ui.components.formatBytes
import com.alvinia.ui.vault.DetailScreen
import com.alvinia.ui.vault.VaultViewModel
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class VaultTest : AppTestSupport() {
    private lateinit var images: List<ProtectedImageEntity>

    /** Two protected images, the vault tab, and the detail of the one listed first. */
    private fun openFirstDetail(): ProtectedImageEntity {
        // Kept in a field so the delete test can find the item that was not opened.
        images = listOf(protect(photo(Color.RED)), protect(photo(Color.BLUE)))
        click("Bóveda")
        waitFor("2 fotografías en la bóveda")
        openVaultItem()
        // Which image is listed first is not fixed by the test, so it is found by the content hash
        // the detail shows.
        return images.single { rule.onAllNodesWithText(it.contentHash).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun browsesTheVaultAndShowsAnItemsFacts() {
        val shown = openFirstDetail()
        waitFor("Creada en este dispositivo")
        waitFor(shown.originalSize.formatBytes())
        waitFor("SHP-1 · PNG con bloque shPd")

        val vm = VaultViewModel(container.repository, container.keyManager)
        // A detail for an id missing from the repository shows the not-found message instead of
        // failing.
        rule.runOnUiThread { activity.setContent { DetailScreen("desconocida", vm, {}, {}) } }
        waitFor("Esa fotografía ya no está en la bóveda.")
    }

    @Test
    fun exportsTheSealedPngAndTheBackupAsTheyAre() {
        val shown = openFirstDetail()
        val png = File(activity.cacheDir, "exportada.png")
        click("Exportar PNG protegido")
        // A file URI into the cache, so the exported bytes can be read back.
        answerPicker(Uri.fromFile(png))
        waitFor("PNG protegido exportado", substring = true)
        assertArrayEquals(File(shown.path).readBytes(), png.readBytes())

        val shp = File(activity.cacheDir, "exportada.shp")
        click("Exportar respaldo .shp")
        answerPicker(Uri.fromFile(shp))
        waitFor("Respaldo .shp exportado", substring = true)
        assertArrayEquals(File(shown.backupPath).readBytes(), shp.readBytes())

        click("Exportar PNG protegido")
        // A content URI with no provider behind it; the resolver's error message is shown as it
        // is.
        answerPicker(Uri.parse("content://ningun.proveedor/doc.png"))
        waitFor("No content provider: content://ningun.proveedor/doc.png")
    }

    @Test
    fun deletesOnlyAfterConfirmingAndWipesBothFiles() {
        val shown = openFirstDetail()
        click("Eliminar de la bóveda")
        // Cancelling the dialog keeps the row.
        click("Cancelar")
        assertNotNull(runBlocking { container.repository.get(shown.id) })

        click("Eliminar de la bóveda")
        click("Borrar")
        waitFor("1 fotografía en la bóveda")
        // Deletion can finish after the list updates, so the test waits until the row and the
        // backup are both gone.
        until { runBlocking { container.repository.get(shown.id) } == null && !File(shown.backupPath).exists() }
        assertFalse(File(shown.path).exists())
        val other = images.single { it.id != shown.id }
        // The other item's two files are untouched.
        assertTrue(File(other.path).exists() && File(other.backupPath).exists())
    }
}
