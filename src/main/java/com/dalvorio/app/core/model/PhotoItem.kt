package com.dalvorio.app.core.model

/**
 * Uma mídia indexada.
 *
 * Campos:
 *  - [mediaId]: id interno do MediaStore. Pode ser null.
 *  - [srcRelPath]: caminho relativo ao scanRoot (ex.: "DCIM/Camera/IMG_123.jpg").
 *  - [absolutePath]: caminho absoluto no disco, quando disponível.
 *  - [isPending]: media ainda não foi concluída (`IS_PENDING=1`).
 *  - [isTrashed]: media marcada como na lixeira (`IS_TRASHED=1`).
 */
data class PhotoItem(
    val mediaId: Long?,
    val srcRelPath: String,
    val absolutePath: String?,
    val sizeBytes: Long,
    val mtimeMs: Long,
    val takenAtMs: Long?,
    val mimeType: String,
    val isPending: Boolean = false,
    val isTrashed: Boolean = false,
)
