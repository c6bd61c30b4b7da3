package com.dalvorio.app.data.index.schema

/** Valores string do modo de configuração. */
object ConfigMode {
    /**
     * These are plain strings, not an enum. Nothing here rejects other values.
     */
    const val ALL_PHOTOS = "ALL_PHOTOS"
    const val SELECTED_FOLDERS = "SELECTED_FOLDERS"
}
