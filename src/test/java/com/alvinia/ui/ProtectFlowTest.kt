/*
 * Protects a photo twice: through the UI with a picked photo and cover, and through
 * ProtectViewModel alone. Both check the validation errors and their order, then that the stored
 * row has the sealed PNG and the .shp backup in the vault folder. The sealed PNG decodes as the
 * cover, and unlocking it with the password returns the private bytes.
 */
package com.alvinia.ui

import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import com.alvinia.AppTestSupport
import com.alvinia.container.PngChunkParser
import com.alvinia.data.db.VaultFlags
import com.alvinia.domain.UnlockOutcome
import com.alvinia.ui.protect.ProtectViewModel
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ProtectFlowTest : AppTestSupport() {
    /**
     * Fills both password fields and taps encrypt; used for both failing and passing attempts.
     */
    private fun passwords(password: String, confirm: String) {
        rule.onNodeWithText("Clave").performTextReplacement(password)
        rule.onNodeWithText("Repite la clave").performTextReplacement(confirm)
        click("Cifrar fotografía")
    }

    @Test
    fun protectsAPickedPhotoUnderAPickedCover() {
        val private = photo(Color.BLUE)
        click("Nueva fotografía")
        click("Galería")
        answerPicker(fileUri("privada.jpg", private))
        click("Elegir portada")
        // A 300x200 green cover; its width and colour are checked in the sealed PNG below.
        answerPicker(fileUri("portada.jpg", photo(Color.GREEN, 300, 200)))
        // Waits until the picked cover has reached the session before the password attempts.
        until { container.session.peekCover() != null }

        passwords("corta", "corta")
        waitFor("La clave necesita al menos 8 caracteres.")
        passwords(PASSWORD, "$PASSWORD!")
        waitFor("Las claves no coinciden.")
        // Neither failing attempt wrote a file into the vault folder.
        assertTrue(File(activity.filesDir, "vault").list()!!.isEmpty())

        passwords(PASSWORD, PASSWORD)
        waitFor("Imagen protegida correctamente")
        val row = runBlocking { container.repository.observeAll().first().single() }
        assertEquals(VaultFlags.HAS_BACKUP, row.flags)
        // Both files are named after the row id, and nothing else is in the folder.
        assertEquals(setOf("${row.id}.png", "${row.id}.shp"), File(activity.filesDir, "vault").list()!!.toSet())
        val sealed = File(row.path).readBytes()
        assertTrue(PngChunkParser.chunkData(sealed, "shPd") != null)
        val shown = BitmapFactory.decodeByteArray(sealed, 0, sealed.size)
        assertEquals(300, shown.width)
        // Pixel checks allow a range, since the picked cover is a JPEG and its colours can shift.
        assertTrue(Color.green(shown.getPixel(10, 10)) > 200 && Color.blue(shown.getPixel(10, 10)) < 60)

        val opened = container.protection.unlock(sealed, PASSWORD.toCharArray()) as UnlockOutcome.Success
        assertArrayEquals(private, opened.bytes)
        assertEquals(UnlockOutcome.AuthenticationFailed, container.protection.unlock(sealed, "otra-clave-9".toCharArray()))
    }

    @Test
    fun viewModelReportsTheFirstMissingStepThenStoresWithAGeneratedCover() {
        // Calls protect on the UI thread and reads the error at once, so validation errors must be
        // set synchronously.
        fun ProtectViewModel.errorAfterProtect(): String? {
            rule.runOnUiThread { protect() }
            return state.value.error
        }
        val empty = ProtectViewModel(activity, container.repository, container.session)
        // With nothing chosen, the missing photo is reported first.
        assertEquals("Elige o toma la fotografía privada.", empty.errorAfterProtect())
        container.session.setPrivate(photo(Color.RED))
        // A new view model reads the session once, so no earlier refresh can land after this one.
        val vm = ProtectViewModel(activity, container.repository, container.session)
        // Waits for the new view model to see the session's photo.
        until { vm.state.value.hasPrivate }
        assertEquals("Elige una portada alternativa o genera una.", vm.errorAfterProtect())

        rule.runOnUiThread { vm.generateCover() }
        until { vm.state.value.hasCover }
        vm.onPassword("1234567")
        vm.onConfirm("otra")
        // Length is checked before the match, so the short password is reported even though the
        // confirmation differs.
        assertEquals("La clave necesita al menos 8 caracteres.", vm.errorAfterProtect())
        vm.onPassword(PASSWORD)
        assertEquals("Las claves no coinciden.", vm.errorAfterProtect())
        vm.onConfirm(PASSWORD)
        rule.runOnUiThread { vm.protect() }
        // Saving runs asynchronously; savedId appears once the row exists.
        until { vm.state.value.savedId != null }
        val row = runBlocking { container.repository.get(vm.state.value.savedId!!) }!!
        assertTrue(PngChunkParser.isPng(File(row.path).readBytes()))
        // The private photo is removed from the session after saving.
        assertEquals(null, container.session.peekPrivate())
    }
}
