/*
 * Draws one square vault cell with rounded corners. The cover image is read from the item's file
 * off the main thread and shown as a small cropped thumbnail. A lock badge sits in the top corner,
 * and a tap reports the item's id to the caller. Until the thumbnail is decoded, or when the file
 * can't be decoded, the cell shows only its plain surfaceVariant background.
 */
package com.alvinia.ui.home

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.alvinia.data.db.ProtectedImageEntity
import com.alvinia.ui.decodeFilePreview
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A grid cell: the sealed PNG's cover with the lock that marks it as encrypted. */
@Composable
fun ProtectedImageItem(image: ProtectedImageEntity, onClick: (String) -> Unit) {
    // Keyed on the path, so a cell reused for another file decodes again. With 360 as the limit, a
    // 1120×800 cover samples at 2, because 1120/2 = 560 ≥ 360 but 1120/4 = 280 is not. That gives
    // a 560×400 bitmap rather than the full size.
    val thumbnail by produceState<Bitmap?>(null, image.path) {
        value = withContext(Dispatchers.IO) { decodeFilePreview(image.path, 360) }
    }
    // clip comes before background and clickable, so both the fill and the touch ripple keep the
    // rounded corners.
    Box(
        Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant).clickable { onClick(image.id) },
    ) {
        thumbnail?.let {
            Image(it.asImageBitmap(), "Portada protegida", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        // The outer padding insets the badge 8 dp from the corner. The inner 5 dp sits inside the
        // circle around the 16 dp icon, which makes a 26 dp disc. Tests find cells by its
        // "Cifrada" description.
        Icon(
            Icons.Outlined.Lock,
            contentDescription = "Cifrada",
            modifier = Modifier.align(Alignment.TopEnd).padding(8.dp)
                .background(MaterialTheme.colorScheme.primary, CircleShape).padding(5.dp).size(16.dp),
            tint = MaterialTheme.colorScheme.onPrimary,
        )
    }
}
