package com.alvinia

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.Window
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.core.content.FileProvider
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.alvinia.data.db.ProtectedImageEntity
import com.alvinia.ui.decodePreview
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Starts the real MainActivity under Robolectric, with real image decoding, and drives it as a user would. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTestSupport {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Robolectric's native graphics sets itself up on each thread's first call, and two set-ups at once abort the
     * JVM ("Class not found: java/nio/FloatBuffer"); the main thread makes its first call here, before the app's.
     */
    @Before
    fun startNativeGraphicsOnTheMainThread() {
        decodePreview(photo(Color.BLACK, 4, 4), 4)
    }

    /** FileProvider keeps each authority's roots for the process; every Robolectric test has a new files folder. */
    @Before
    fun forgetFileProviderRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    val activity: MainActivity get() = rule.activity
    val container: AppContainer get() = (activity.application as AlviNiaApp).container

    /** Lets the main thread and the app's background work run until [condition] holds (about 30 s at most). */
    fun until(condition: () -> Boolean) {
        // Robolectric's clock moves only with the looper, so the limit is a count of real pauses.
        repeat(1500) {
            rule.waitForIdle()
            if (condition()) return
            Thread.sleep(20)
        }
        val shown = rule.onAllNodes(SemanticsMatcher("shown") { true }, useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { t -> t.text } + it.config.getOrElse(SemanticsProperties.ContentDescription) { emptyList() } }
        error("timed out; the screen shows $shown")
    }

    fun waitFor(text: String, substring: Boolean = false) =
        until { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    fun click(text: String) {
        waitFor(text)
        rule.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
        rule.waitForIdle()
    }

    /**
     * Opens the vault item listed at [index] and waits for its cover, which moves the buttons below it. A tap while
     * the cell is still changing (its thumbnail arriving) is lost, so it taps again while the list is still shown.
     */
    fun openVaultItem(index: Int = 0) = until {
        val cells = rule.onAllNodesWithContentDescription("Cifrada")
        if (cells.fetchSemanticsNodes().size > index) cells[index].performClick()
        rule.waitForIdle()
        rule.onAllNodesWithContentDescription("Portada").fetchSemanticsNodes().isNotEmpty()
    }

    /** Answers the activity that the app started for a result (a picker) with [uri], or cancels it when null. */
    fun answerPicker(uri: Uri?) {
        rule.waitForIdle()
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(
            started.intent,
            if (uri == null) Activity.RESULT_CANCELED else Activity.RESULT_OK,
            uri?.let { Intent().setData(it) },
        )
        rule.waitForIdle()
    }

    /** A photo made for the run: a JPEG filled with [color] and a band across it. */
    fun photo(color: Int, width: Int = 320, height: Int = 240): ByteArray {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(color)
        for (x in 0 until width) for (y in height / 3 until height / 2) bitmap.setPixel(x, y, Color.WHITE)
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }

    fun fileUri(name: String, bytes: ByteArray): Uri =
        Uri.fromFile(File(activity.cacheDir, name).apply { writeBytes(bytes) })

    /** Seals [original] into a generated cover through the app's own repository, as the Protect screen does. */
    fun protect(original: ByteArray, password: String = PASSWORD): ProtectedImageEntity = runBlocking {
        container.repository.protectAndStore(original, com.alvinia.ui.neutralCoverPng(), password.toCharArray())
    }

    /** The window's pixels as a PNG under target/. */
    fun screenshot(name: String, window: Window = activity.window): File {
        rule.waitForIdle()
        val view = window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(window, bitmap, {}, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        val file = File("target/$name.png").absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    companion object {
        const val PASSWORD = "correcto-caballo-9"
    }
}
