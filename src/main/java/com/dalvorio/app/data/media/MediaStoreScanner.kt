/*
 * Reads the phone's media from the MediaStore Files collection and turns each cursor row into a
 * PhotoItem. all() runs the single query and drops pending and trashed rows. scan() and folders()
 * both build on all(): scan() filters by the saved folder scope and the selected categories, and
 * folders() lists the parent directories. mediaTypeOf() assigns each item a category from its path
 * and MIME type.
 */
package com.dalvorio.app.data.media

import android.content.ContentResolver
import android.database.Cursor
import android.provider.MediaStore
import com.dalvorio.app.core.model.FolderSelection
import com.dalvorio.app.core.model.MediaType
import com.dalvorio.app.core.model.PhotoItem
import com.dalvorio.app.core.model.SelectionMode
import com.dalvorio.app.core.model.UsbCategorySelection

/**
 * toItem() looks up these columns by name and treats a missing or NULL column as absent, so a
 * column that doesn't exist yields null rather than failing.
 */
private val PROJECTION = arrayOf(
    MediaStore.MediaColumns._ID,
    MediaStore.MediaColumns.RELATIVE_PATH,
    MediaStore.MediaColumns.DISPLAY_NAME,
    MediaStore.MediaColumns.DATA,
    MediaStore.MediaColumns.SIZE,
    MediaStore.MediaColumns.DATE_MODIFIED,
    MediaStore.MediaColumns.DATE_TAKEN,
    MediaStore.MediaColumns.MIME_TYPE,
    MediaStore.MediaColumns.IS_PENDING,
    MediaStore.MediaColumns.IS_TRASHED,
)

/** Pastas de apps de mensagem: o que estiver nelas conta como MESSENGER_MEDIA. */
private val MESSENGER_DIRS = listOf("WhatsApp", "Telegram", "Signal")

/** Categoria de uma mídia pelo caminho e pelo MIME. */
fun mediaTypeOf(srcRelPath: String, mimeType: String): MediaType = when {
    // The path check comes before the MIME checks, so an image under a messenger folder counts as
    // MESSENGER_MEDIA, not PHOTO. The match is a case-insensitive substring anywhere in the path,
    // so "Pictures/telegram_saves/a.jpg" also matches.
    MESSENGER_DIRS.any { srcRelPath.contains(it, ignoreCase = true) } -> MediaType.MESSENGER_MEDIA
    mimeType.startsWith("image/") -> MediaType.PHOTO
    mimeType.startsWith("video/") -> MediaType.VIDEO
    mimeType.startsWith("audio/") -> MediaType.AUDIO
    else -> MediaType.DOCUMENT
}

/** Lê as mídias do telefone pela coleção Files do MediaStore (SecurityException sobe se o acesso foi revogado). */
class MediaStoreScanner(private val resolver: ContentResolver) {

    /** Todas as mídias concluídas e fora da lixeira; [onFound] recebe a contagem parcial. */
    fun all(onFound: (Int) -> Unit = {}): List<PhotoItem> {
        val out = ArrayList<PhotoItem>()
        // With no selection, every row of the external volume is read. A null cursor skips the
        // block and yields an empty list.
        resolver.query(MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL), PROJECTION, null, null, null)?.use { c ->
            while (c.moveToNext()) {
                // Rows without a display name are dropped, because the relative source path cannot
                // be built without it.
                val item = c.toItem() ?: continue
                // The pending and trashed filter runs after a row is read, so onFound counts only
                // the items that are kept.
                if (item.isPending || item.isTrashed) continue
                out += item
                onFound(out.size)
            }
        }
        return out
    }

    /** As mídias do escopo salvo: pastas escolhidas e categorias marcadas. */
    fun scan(folders: FolderSelection, categories: UsbCategorySelection, onFound: (Int) -> Unit = {}): List<PhotoItem> {
        // onFound is not passed to all(), so scan reports progress only for items that pass the
        // filter, and only after the full query has finished.
        var found = 0
        return all().filter { item ->
            (folders.mode == SelectionMode.ALL_PHOTOS || folders.folders.any { inFolder(item.srcRelPath, it) }) &&
                mediaTypeOf(item.srcRelPath, item.mimeType) in categories.selectedTypes
        }.onEach { onFound(++found) }
    }

    /** Pastas (caminhos relativos) que têm mídia, para a escolha de pastas. */
    fun folders(): List<String> =
        all().map { it.srcRelPath.substringBeforeLast('/', "") }.filter { it.isNotEmpty() }.distinct().sorted()

    /**
     * Matches the folder itself or any subfolder. The slash in the prefix keeps folder "DCIM/Cam"
     * from matching "DCIM/Camera/a.jpg".
     */
    private fun inFolder(srcRelPath: String, folder: String): Boolean {
        val f = folder.trim('/')
        val parent = srcRelPath.substringBeforeLast('/', "")
        return parent == f || parent.startsWith("$f/")
    }

    private fun Cursor.toItem(): PhotoItem? {
        val name = str(MediaStore.MediaColumns.DISPLAY_NAME) ?: return null
        // Slashes are trimmed before joining: "DCIM/Camera/" with "a.jpg" gives
        // "DCIM/Camera/a.jpg", and an empty path gives just "a.jpg".
        val rel = str(MediaStore.MediaColumns.RELATIVE_PATH).orEmpty().trim('/')
        // DATE_MODIFIED is in seconds and is scaled to milliseconds. A missing size becomes 0, and
        // a missing MIME type becomes octet-stream, which mediaTypeOf classifies as DOCUMENT.
        return PhotoItem(
            mediaId = long(MediaStore.MediaColumns._ID),
            srcRelPath = if (rel.isEmpty()) name else "$rel/$name",
            absolutePath = str(MediaStore.MediaColumns.DATA),
            sizeBytes = long(MediaStore.MediaColumns.SIZE) ?: 0L,
            mtimeMs = (long(MediaStore.MediaColumns.DATE_MODIFIED) ?: 0L) * 1000L,
            takenAtMs = long(MediaStore.MediaColumns.DATE_TAKEN),
            mimeType = str(MediaStore.MediaColumns.MIME_TYPE) ?: "application/octet-stream",
            isPending = long(MediaStore.MediaColumns.IS_PENDING) == 1L,
            isTrashed = long(MediaStore.MediaColumns.IS_TRASHED) == 1L,
        )
    }

    private fun Cursor.str(col: String): String? = getColumnIndex(col).takeIf { it >= 0 && !isNull(it) }?.let { getString(it) }
    private fun Cursor.long(col: String): Long? = getColumnIndex(col).takeIf { it >= 0 && !isNull(it) }?.let { getLong(it) }
}
