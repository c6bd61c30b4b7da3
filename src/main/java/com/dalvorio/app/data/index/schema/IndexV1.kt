package com.dalvorio.app.data.index.schema

import com.dalvorio.app.core.model.MediaType
import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

/** Índice de tudo que um device tem no Drive. */
@Serializable
data class IndexV1(
    @Required val schema: String = SCHEMA,
    val deviceId: String,
    val updatedAt: String,
    val entries: List<IndexEntryV1> = emptyList(),
) {
    companion object {
        const val SCHEMA = "dalvorio.index/1"
    }
}

/**
 * Um arquivo protegido. [srcRelPath]: caminho no celular (relativo ao scanRoot);
 * [destRelPath]: caminho no Drive (relativo à raiz). Um alias aponta para o destRelPath
 * de uma cópia já existente com o mesmo conteúdo ([sha256] + [sizeBytes]).
 */
@Serializable
data class IndexEntryV1(
    val srcRelPath: String,
    val destRelPath: String,
    val sizeBytes: Long,
    val sha256: String,
    val category: MediaType,
    val mediaId: Long? = null,
    val mtimeMs: Long = 0L,
    val storedAt: String,
)
