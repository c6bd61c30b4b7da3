/*
 * Describes a USB run as a sealed set of states, so an exhaustive `when` over RunState has to
 * handle every case. A failure carries a typed FailReason instead of free text, and Unknown keeps
 * a message for any cause outside the named ones.
 */
package com.dalvorio.app.core.model

/** Estado de uma execução USB (backup ou restauração). */
sealed interface RunState {
    data object Idle : RunState
    data class Scanning(val found: Int) : RunState
    data class Planning(val candidates: Int) : RunState
    /**
     * The byte totals, the backlog flag and the per-category map have defaults, so a Copying state
     * can be built from the file counts and current name alone.
     */
    data class Copying(
        val done: Int,
        val total: Int,
        val currentName: String,
        val bytesDone: Long = 0L,
        val bytesTotal: Long = 0L,
        val isBacklog: Boolean = false,
        val perCategoryBytesProtected: Map<MediaType, Long> = emptyMap(),
    ) : RunState
    data class Verifying(val currentName: String, val done: Int, val total: Int) : RunState
    data class CheckingExisting(val checked: Int, val total: Int) : RunState
    data object Cancelling : RunState
    data object Cancelled : RunState
    data class Finished(val copied: Int, val aliased: Int, val failed: Int) : RunState
    data class Failed(val reason: FailReason) : RunState
}

/** Motivo tipado de falha de uma execução. */
sealed interface FailReason {
    data object DriveDisconnected : FailReason
    data object DriveFull : FailReason
    data object WriteDenied : FailReason
    data object StorageAccessRevoked : FailReason
    data class Unknown(val message: String) : FailReason
}
