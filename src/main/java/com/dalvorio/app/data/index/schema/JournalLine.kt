package com.dalvorio.app.data.index.schema

import kotlinx.serialization.Serializable

/** Uma linha do journal; [op] é um dos OP_*. [entry] vem em cópias e aliases. */
@Serializable
data class JournalLine(
    val op: String,
    val at: String,
    val entry: IndexEntryV1? = null,
    val srcRelPath: String? = null,
    val message: String? = null,
) {
    companion object {
        const val OP_COPIED = "copied"
        const val OP_ALIASED = "aliased"
        const val OP_FAILED = "failed"
    }
}
