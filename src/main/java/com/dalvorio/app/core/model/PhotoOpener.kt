package com.dalvorio.app.core.model

import java.io.IOException
import java.io.InputStream

/**
 * Encapsula a decisão "como ler os bytes deste PhotoItem?" — puro Kotlin, sem
 * android.content.*. Impl:
 *
 * - [com.dalvorio.app.data.media.MediaStorePhotoOpener]: usa
 *   `FileInputStream` quando `absolutePath` é legível, ou
 *   `MediaStore.setRequireOriginal` quando temos `mediaId`.
 *
 * O caller é responsável por fechar o [InputStream].
 */
interface PhotoOpener {
    /**
     * Failure to open is signalled by IOException, never null, so callers catch it rather than
     * null-check.
     */
    @Throws(IOException::class)
    fun open(item: PhotoItem): InputStream
}
