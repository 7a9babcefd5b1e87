/*
 * Hands a PNG from the app's vault to other apps in one of two ways: through an ACTION_SEND intent
 * (the general chooser, the first installed WhatsApp package, or Google Photos), or by copying it
 * into a shared Pictures folder through MediaStore. Every public action first runs
 * rejectUnlessSealedPng, so the only files that go out are regular .png files whose canonical path
 * lies under filesDir/vault. The intent paths then build a FileProvider content URI in sendIntent
 * and start it through launch. Exceptions are not rethrown; each exception class becomes a
 * ShareOutcome, and its error flag tells the caller how to show the text.
 */
package com.alvinia.share

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileInputStream

/**
 * Publishes only the sealed protected PNG from the app's vault: through the
 * share sheet, WhatsApp, Google Photos, or as a MediaStore copy in the
 * AlviNia album. Files are handed out as FileProvider content URIs.
 */
class ProtectedImagePublisher(private val context: Context) {

    /**
     * True when either WhatsApp package name resolves; the names are checked in list order.
     */
    fun whatsAppInstalled(): Boolean = whatsAppPackage() != null
    fun googlePhotosInstalled(): Boolean = isInstalled(GOOGLE_PHOTOS)

    fun shareWithSheet(file: File): ShareOutcome {
        // A rejection comes back as a ready outcome, so the early return skips building any
        // intent.
        rejectUnlessSealedPng(file)?.let { return it }
        return try {
            val send = sendIntent(file, "image/png", targetPackage = null)
            // Copying the ClipData and the read flag onto the chooser lets the URI grant pass
            // through the wrapper intent to whichever app is picked, since no package is known
            // here for an explicit grant.
            val chooser = Intent.createChooser(send, "Compartir portada protegida")
            chooser.clipData = send.clipData
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            launch(chooser)
            ShareOutcome("Elige una app. Se comparte el PNG protegido, no la foto privada.", error = false)
        } catch (_: ActivityNotFoundException) {
            ShareOutcome("No hay ninguna app para compartir la portada.", error = true)
        } catch (_: SecurityException) {
            ShareOutcome("No se pudo compartir. El sistema bloqueó el acceso al archivo.", error = true)
        } catch (_: IllegalArgumentException) {
            ShareOutcome("No se pudo preparar el PNG protegido para compartir.", error = true)
        } catch (error: Exception) {
            ShareOutcome(error.message ?: "No se pudo abrir el menú para compartir.", error = true)
        }
    }

    fun shareWithWhatsApp(file: File): ShareOutcome {
        rejectUnlessSealedPng(file)?.let { return it }
        // With no package found, the chooser's error outcome is kept, but its success text is
        // replaced so the user learns WhatsApp was missing.
        val target = whatsAppPackage() ?: run {
            val fallback = shareWithSheet(file)
            return if (fallback.error) fallback
            else ShareOutcome("WhatsApp no está instalado. Se abrió el menú para compartir.", error = false)
        }
        return try {
            // The generic MIME type fits the success message, which reports delivery as a file
            // rather than as an image.
            launch(sendIntent(file, "application/octet-stream", target))
            ShareOutcome("WhatsApp recibió el PNG protegido como archivo.", error = false)
        } catch (_: ActivityNotFoundException) {
            // Only this failure falls back to the chooser; the other failures end the attempt.
            shareWithSheet(file).let { fallback ->
                if (fallback.error) fallback
                else ShareOutcome("No se pudo abrir WhatsApp. Se abrió el menú para compartir.", error = false)
            }
        } catch (_: SecurityException) {
            ShareOutcome("No se pudo enviar por WhatsApp. El sistema bloqueó el acceso al archivo.", error = true)
        } catch (_: IllegalArgumentException) {
            ShareOutcome("No se pudo preparar el PNG protegido para WhatsApp.", error = true)
        } catch (error: Exception) {
            ShareOutcome(error.message ?: "No se pudo enviar por WhatsApp.", error = true)
        }
    }

    fun sendToGooglePhotos(file: File): ShareOutcome {
        rejectUnlessSealedPng(file)?.let { return it }
        // Checked first so that a missing app gets its own message instead of reaching the
        // ActivityNotFoundException branch.
        if (!googlePhotosInstalled()) return ShareOutcome("Google Fotos no está instalado.", error = true)
        return try {
            launch(sendIntent(file, "image/png", GOOGLE_PHOTOS))
            ShareOutcome(
                "Se abrió Google Fotos con la portada protegida. Si Fotos vuelve a guardar la imagen, puede perder el bloque cifrado. Para conservarlo, usa el álbum AlviNia.",
                error = false
            )
        } catch (_: ActivityNotFoundException) {
            ShareOutcome("No se pudo abrir Google Fotos.", error = true)
        } catch (_: SecurityException) {
            ShareOutcome("No se pudo enviar a Google Fotos. El sistema bloqueó el acceso al archivo.", error = true)
        } catch (_: IllegalArgumentException) {
            ShareOutcome("No se pudo preparar el PNG protegido para Google Fotos.", error = true)
        } catch (error: Exception) {
            ShareOutcome(error.message ?: "No se pudo enviar a Google Fotos.", error = true)
        }
    }

    fun saveToGalleryAlbum(file: File, displayName: String): ShareOutcome {
        rejectUnlessSealedPng(file)?.let { return it }
        // Only the last path segment is kept, and .png is added when absent: "dir/cover" becomes
        // "cover.png", while "a/b.PNG" stays "b.PNG".
        val safeName = displayName.substringAfterLast('/').let { name ->
            if (name.endsWith(".png", ignoreCase = true)) name else "$name.png"
        }
        val resolver = context.contentResolver
        val now = System.currentTimeMillis()
        val metadata = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, safeName)
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            put(MediaStore.Images.Media.RELATIVE_PATH, ALBUM_RELATIVE_PATH)
            // DATE_ADDED is stored in seconds and DATE_TAKEN in milliseconds, so only the first is
            // divided: a now of 5250 ms gives 5.
            put(MediaStore.Images.Media.DATE_ADDED, now / 1000L)
            put(MediaStore.Images.Media.DATE_TAKEN, now)
            // A pending row is hidden from other apps until the bytes are written and the flag is
            // cleared below.
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        val collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        // Both failure exits happen before any row exists, so there is nothing to delete yet.
        val uri: Uri = try {
            resolver.insert(collection, metadata)
        } catch (_: SecurityException) {
            return ShareOutcome("No se pudo guardar en el álbum. El sistema bloqueó el acceso a Imágenes.", error = true)
        } ?: return ShareOutcome("No se pudo crear el archivo en el álbum AlviNia.", error = true)

        return try {
            // A null stream reaches error(), which throws IllegalStateException; the generic catch
            // then deletes the row it created.
            resolver.openOutputStream(uri)?.use { output ->
                FileInputStream(file).use { input -> input.copyTo(output) }
            } ?: error("No se pudo escribir en el álbum")
            // Clear the pending flag so the image becomes visible in the gallery.
            resolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
            ShareOutcome(
                "Portada protegida guardada en el álbum AlviNia. Google Fotos puede subirla si la copia de seguridad está activada. La foto privada no se guardó.",
                error = false
            )
        } catch (_: SecurityException) {
            // Removes the half-written pending row so that no empty entry stays in the collection.
            resolver.delete(uri, null, null)
            ShareOutcome("No se pudo guardar en el álbum. El sistema bloqueó el acceso a Imágenes.", error = true)
        } catch (error: Exception) {
            runCatching { resolver.delete(uri, null, null) }
            ShareOutcome(error.message ?: "No se pudo guardar en el álbum AlviNia.", error = true)
        }
    }

    private fun sendIntent(file: File, mime: String, targetPackage: String?): Intent {
        // The authority is the package name plus ".fileprovider"; getUriForFile throws
        // IllegalArgumentException if no provider or path matches it.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        // When the target is known, the read grant is given to it directly, in addition to the
        // flag on the intent.
        targetPackage?.let { context.grantUriPermission(it, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        return Intent(Intent.ACTION_SEND).apply {
            type = mime
            putExtra(Intent.EXTRA_STREAM, uri)
            // Read-grant flags apply to the URIs in ClipData, so the clip mirrors EXTRA_STREAM.
            clipData = ClipData.newRawUri(file.name, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            targetPackage?.let { setPackage(it) }
        }
    }

    private fun launch(intent: Intent) {
        // Starting an activity from a non-Activity context requires NEW_TASK.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    private fun whatsAppPackage(): String? = WHATSAPP_PACKAGES.firstOrNull { isInstalled(it) }

    /**
     * Only NameNotFoundException maps to false; any other exception propagates to the caller.
     */
    private fun isInstalled(packageName: String): Boolean = try {
        context.packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
        true
    } catch (_: PackageManager.NameNotFoundException) {
        false
    }

    private fun missingFile() = ShareOutcome("No se encontró el PNG protegido.", error = true)

    private fun rejectUnlessSealedPng(file: File): ShareOutcome? {
        // A missing path or a directory fails here before any canonical resolution.
        if (!file.isFile) return missingFile()
        return try {
            val vaultRoot = File(context.filesDir, "vault").canonicalFile
            val protectedFile = file.canonicalFile
            // Canonical paths resolve ".." and symbolic links, and the added separator stops a
            // sibling such as filesDir/vaultx from matching the prefix;
            // filesDir/vault/../vaultx/a.png becomes filesDir/vaultx/a.png and is rejected, as is
            // the vault root itself.
            if (!protectedFile.path.startsWith(vaultRoot.path + File.separator) ||
                !protectedFile.name.endsWith(".png", ignoreCase = true)
            ) {
                ShareOutcome("Solo se puede compartir la portada protegida de la bóveda.", error = true)
            } else null
        } catch (_: Exception) {
            ShareOutcome("No se pudo leer el PNG protegido.", error = true)
        }
    }

    companion object {
        private const val GOOGLE_PHOTOS = "com.google.android.apps.photos"
        private val WHATSAPP_PACKAGES = listOf("com.whatsapp", "com.whatsapp.w4b")
        /**
         * Relative to the primary external volume; the trailing slash marks it as a folder in
         * RELATIVE_PATH.
         */
        const val ALBUM_RELATIVE_PATH = "Pictures/AlviNia/"
    }
}
