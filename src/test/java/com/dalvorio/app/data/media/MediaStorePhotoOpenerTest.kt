/*
 * Checks the order in which MediaStorePhotoOpener picks a source for a PhotoItem: the file at its
 * path when that file can be read, otherwise the MediaStore image URI built from its id, and an
 * IOException when neither applies. Robolectric's content resolver is primed with different bytes
 * for the URI of id 42, so the text read back shows which source was used.
 */
package com.dalvorio.app.data.media

import android.content.ContentUris
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import com.dalvorio.app.core.model.PhotoItem
import java.io.File
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediaStorePhotoOpenerTest {
    private val resolver = ApplicationProvider.getApplicationContext<android.content.Context>().contentResolver
    private val opener = MediaStorePhotoOpener(resolver)
    /**
     * Only id and path vary; the other PhotoItem fields are fixed.
     */
    private fun item(id: Long?, path: String?) = PhotoItem(id, "DCIM/a.jpg", path, 3, 0, null, "image/jpeg")

    @Test
    fun readablePathThenMediaStoreUriElseIOException() {
        val file = File.createTempFile("photo", ".jpg").apply { writeText("file"); deleteOnExit() }
        // The registered URI carries the require-original flag, so the opener is expected to
        // request exactly that form.
        val uri = MediaStore.setRequireOriginal(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 42))
        shadowOf(resolver).registerInputStream(uri, "store".byteInputStream())

        assertEquals("file", opener.open(item(42, file.path)).use { it.reader().readText() })
        assertEquals("store", opener.open(item(42, "/missing/a.jpg")).use { it.reader().readText() })
        // With no id there is no URI to fall back on, so the missing path ends in IOException.
        assertThrows(IOException::class.java) { opener.open(item(null, "/missing/a.jpg")) }
    }
}
