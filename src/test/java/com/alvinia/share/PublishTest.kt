/*
 * Drives the vault detail's share actions and ProtectedImagePublisher directly, checking that only
 * the sealed PNG inside the vault folder leaves the app. The first test installs both target
 * packages and registers MediaStoreStandIn under the media authority, so album saves land in its
 * rows and files. The second registers it refusing rows and installs nothing, so each action takes
 * its fallback or error path. The third passes files outside or beside the vault folder, the
 * backup and a path escaping with '..', and expects one refusal and no started activity.
 */
package com.alvinia.share

import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import com.alvinia.AppTestSupport
import com.alvinia.data.db.ProtectedImageEntity
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PublishTest : AppTestSupport() {
    /**
     * Protects a yellow photo, opens the vault tab and the first item's detail, and returns the
     * entity so tests can read its path and id.
     */
    private fun openDetail(): ProtectedImageEntity {
        val item = protect(photo(Color.YELLOW))
        click("Bóveda")
        waitFor("1 fotografía en la bóveda")
        openVaultItem()
        return item
    }

    /**
     * Registers bare PackageInfo entries in Robolectric's package manager so the publisher finds
     * those apps installed.
     */
    private fun install(vararg packages: String) =
        packages.forEach { name -> shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = name }) }

    @Test
    fun sharesSendsAndSavesOnlyTheSealedPng() {
        install("com.whatsapp", "com.google.android.apps.photos")
        val media = Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        val item = openDetail()
        val sealed = File(item.path).readBytes()

        click("Compartir")
        waitFor("Elige una app. Se comparte el PNG protegido, no la foto privada.")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser must carry the read-grant flag, or the receiving app could not open the
        // content URI.
        assertTrue(chooser.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The URI comes from the app's file provider, mapped to the vault folder and named after
        // the item id.
        assertEquals("content://com.alvinia.fileprovider/vault/${item.id}.png", uri.toString())
        // Reading through the resolver returns exactly the sealed file, not the private photo.
        assertArrayEquals(sealed, activity.contentResolver.openInputStream(uri)!!.readBytes())

        click("Enviar por WhatsApp")
        waitFor("WhatsApp recibió el PNG protegido como archivo.")
        val whatsApp = shadowOf(activity).nextStartedActivity
        // WhatsApp gets the generic octet-stream type, which matches the message that it receives
        // a file.
        assertEquals("com.whatsapp" to "application/octet-stream", whatsApp.`package` to whatsApp.type)

        click("Enviar a Google Fotos")
        waitFor("Se abrió Google Fotos", substring = true)
        val photos = shadowOf(activity).nextStartedActivity
        // Google Fotos is targeted by package with the image/png type.
        assertEquals("com.google.android.apps.photos" to "image/png", photos.`package` to photos.type)

        click("Guardar en el álbum AlviNia")
        waitFor("Portada protegida guardada en el álbum AlviNia", substring = true)
        // Exactly one row must exist; single fails on none or several.
        val (id, row) = media.rows.entries.single()
        // The display name uses the first 8 characters of the item id.
        assertEquals("AlviNia-${item.id.take(8)}.png", row.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
        assertEquals("Pictures/AlviNia/", row.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        // The final row has IS_PENDING at 0, so the saved image is visible rather than left
        // pending.
        assertEquals(0, row.getAsInteger(MediaStore.Images.Media.IS_PENDING))
        // MediaStoreStandIn stores the written bytes in a file per row id; they equal the sealed
        // PNG.
        assertArrayEquals(sealed, media.file(id).readBytes())
    }

    @Test
    fun withoutTheAppsOrARowInTheAlbumEachActionSaysSo() {
        // Robolectric's own resolver fakes any insert, so a media store that refuses the row stands for none.
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY).accepts = false
        val item = openDetail()
        click("Guardar en el álbum AlviNia")
        waitFor("No se pudo crear el archivo en el álbum AlviNia.")

        // The publisher is called directly here to read each ShareOutcome.
        val publisher = ProtectedImagePublisher(activity)
        val sealed = File(item.path)
        // A missing WhatsApp is not an error: the publisher falls back to the chooser, checked on
        // the next line.
        assertEquals(
            ShareOutcome("WhatsApp no está instalado. Se abrió el menú para compartir.", error = false),
            publisher.shareWithWhatsApp(sealed),
        )
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
        // A missing Google Fotos has no fallback and is reported as an error.
        assertEquals(ShareOutcome("Google Fotos no está instalado.", error = true), publisher.sendToGooglePhotos(sealed))
    }

    @Test
    fun refusesEveryFileButTheVaultsSealedPng() {
        val item = protect(photo(Color.YELLOW))
        val publisher = ProtectedImagePublisher(activity)
        val refused = ShareOutcome("Solo se puede compartir la portada protegida de la bóveda.", error = true)
        val outside = File(activity.filesDir, "fuera.png").apply { writeBytes(File(item.path).readBytes()) }
        // A folder whose name begins with vault but is not the vault folder is still refused.
        val sibling = File(activity.filesDir, "vault2/x.png").apply { parentFile!!.mkdirs(); writeBytes(outside.readBytes()) }
        assertEquals(refused, publisher.shareWithSheet(outside))
        assertEquals(refused, publisher.shareWithSheet(sibling))
        // The .shp backup sits in the vault too, yet only the sealed PNG may be published.
        assertEquals(refused, publisher.saveToGalleryAlbum(File(item.backupPath), "respaldo"))
        // The path's '..' resolves to a file outside the vault, and it is refused.
        assertEquals(refused, publisher.sendToGooglePhotos(File(activity.filesDir, "vault/../fuera.png")))
        // A file inside the vault that does not exist gets its own message.
        assertEquals(
            ShareOutcome("No se encontró el PNG protegido.", error = true),
            publisher.shareWithWhatsApp(File(activity.filesDir, "vault/ninguna.png")),
        )
        // No refused call started any activity.
        assertTrue(shadowOf(activity).nextStartedActivity == null)
    }
}
