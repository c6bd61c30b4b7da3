package com.dalvorio.app.data.media

import android.content.ContentResolver
import android.content.ContentUris
import android.net.Uri
import android.provider.MediaStore
import com.dalvorio.app.core.model.PhotoItem
import com.dalvorio.app.core.model.PhotoOpener
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

/**
 * Abre stream de leitura pra um [PhotoItem] escolhendo a melhor fonte:
 *
 * 1. Se `absolutePath != null` e arquivo legível → FileInputStream.
 * 2. Caso contrário, `MediaStore.setRequireOriginal(contentUri(mediaId))`
 *    aberto pelo [ContentResolver].
 *
 * O caller fecha o stream.
 */
class MediaStorePhotoOpener(
    private val contentResolver: ContentResolver,
) : PhotoOpener {

    @Throws(IOException::class)
    override fun open(item: PhotoItem): InputStream {
        item.absolutePath?.let { path ->
            val file = File(path)
            // An existing but unreadable path falls through to the MediaStore route instead of
            // failing.
            if (file.canRead()) {
                return FileInputStream(file)
            }
        }
        // With neither a path nor an id there is no other source left, so fail here.
        val mediaId = item.mediaId
            ?: throw IOException("Sem caminho absoluto nem mediaId para ${item.srcRelPath}")
        val base = ContentUris.withAppendedId(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            mediaId,
        )
        // Requests the unredacted original, so location metadata is not stripped from the bytes.
        val uri: Uri = MediaStore.setRequireOriginal(base)
        // A null stream becomes IOException, keeping one failure type for callers.
        return contentResolver.openInputStream(uri)
            ?: throw IOException("Não foi possível abrir $uri")
    }
}
