// Stand-in for the phone's MediaStore (authority "media") under Robolectric: a ContentProvider over a folder of
// real files. query lists the files of the uri's collection (images, video or audio by MIME; the Files collection all
// of them) as media rows (relative path, name, size, date, MIME; no file path, as under scoped storage, so reads go
// through openFile); an id names the same file in every collection. insert/update/delete serve restores. Hooks let
// a test act when a file is opened or revoke media access.
package com.dalvorio.app.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns
import java.io.File
import java.io.FileNotFoundException
import org.robolectric.Robolectric

class MediaStoreStandIn : ContentProvider() {
    lateinit var root: File
    /** Called with the relative path of each file before it is opened. */
    var onOpen: (String) -> Unit = {}
    /** When set, every call throws SecurityException, as when the media permission is gone. */
    var revoked = false
    private val ids = LinkedHashMap<String, Long>()
    private val pending = HashSet<Long>()

    override fun onCreate() = true

    private fun check() { if (revoked) throw SecurityException("media access revoked") }
    private fun idOf(rel: String) = ids.getOrPut(rel) { ids.size + 1L }
    private fun relOf(uri: Uri) = ContentUris.parseId(uri).let { id -> ids.entries.firstOrNull { it.value == id }?.key }
        ?: throw FileNotFoundException("$uri")

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        check()
        val cols = projection ?: arrayOf(MediaColumns._ID, MediaColumns.RELATIVE_PATH, MediaColumns.DISPLAY_NAME)
        val cursor = MatrixCursor(cols)
        val kind = mapOf("images" to "image/", "video" to "video/", "audio" to "audio/")[uri.pathSegments.getOrNull(1)]
        root.walkTopDown().filter { it.isFile && (kind == null || mimeOf(it.name).startsWith(kind)) }.sortedBy { it.path }.forEach { f ->
            val rel = f.relativeTo(root).invariantSeparatorsPath
            val id = idOf(rel)
            val row = mapOf(
                MediaColumns._ID to id,
                MediaColumns.RELATIVE_PATH to rel.substringBeforeLast('/', "").let { if (it.isEmpty()) "" else "$it/" },
                MediaColumns.DISPLAY_NAME to f.name,
                MediaColumns.SIZE to f.length(),
                MediaColumns.DATE_MODIFIED to f.lastModified() / 1000,
                MediaColumns.MIME_TYPE to mimeOf(f.name),
                MediaColumns.IS_PENDING to if (id in pending) 1 else 0,
                MediaColumns.IS_TRASHED to 0,
            )
            cursor.addRow(cols.map { row[it] })
        }
        return cursor
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        check()
        val rel = relOf(uri)
        onOpen(rel)
        return ParcelFileDescriptor.open(File(root, rel), ParcelFileDescriptor.parseMode(mode))
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        check()
        val rel = values!!.getAsString(MediaColumns.RELATIVE_PATH).trim('/') + "/" + values.getAsString(MediaColumns.DISPLAY_NAME)
        File(root, rel).apply { parentFile?.mkdirs(); createNewFile() }
        val id = idOf(rel)
        if (values.getAsInteger(MediaColumns.IS_PENDING) == 1) pending += id
        return ContentUris.withAppendedId(uri, id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
        check()
        val id = ContentUris.parseId(uri)
        if (values?.getAsInteger(MediaColumns.IS_PENDING) == 0) pending -= id
        return 1
    }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        check()
        val rel = relOf(uri)
        ids.remove(rel)
        return if (File(root, rel).delete()) 1 else 0
    }

    override fun getType(uri: Uri): String = mimeOf(relOf(uri))

    companion object {
        private val MIME = mapOf(
            "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "mp4" to "video/mp4",
            "mp3" to "audio/mpeg", "pdf" to "application/pdf",
        )
        fun mimeOf(name: String) = MIME[name.substringAfterLast('.').lowercase()] ?: "application/octet-stream"

        /** Registers the stand-in for authority "media", serving the files under [root]. */
        fun install(root: File): MediaStoreStandIn =
            Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media").also { it.root = root.apply { mkdirs() } }
    }
}
