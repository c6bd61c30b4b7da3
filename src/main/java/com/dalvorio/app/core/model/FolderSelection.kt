package com.dalvorio.app.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class SelectionMode { ALL_PHOTOS, SELECTED_FOLDERS }

/** Escopo de pastas do backup: todas as fotos ou só as pastas escolhidas (relativas ao scanRoot). */
@Serializable
data class FolderSelection(
    val mode: SelectionMode = SelectionMode.ALL_PHOTOS,
    val folders: List<String> = emptyList(),
) {
    companion object {
        /** Sem barras nas pontas nem espaços, sem vazios nem repetidos, em ordem. */
        fun normalizedFolders(folders: Iterable<String>): List<String> =
            folders.map { it.trim().trim('/').trim() }.filter { it.isNotEmpty() }.distinct().sorted()
    }
}
