/*
 * Turns a RunState and volume flags into Home screen decisions: the primary action, the cancel
 * button's state, the status kind and whether ejecting is allowed. The two classifiers feed
 * decideCancelBackupButtonState. The status and eject mappers switch over RunState without an else
 * branch.
 */
package com.dalvorio.app.ui

import com.dalvorio.app.core.model.RunState

/**
 * Computes the single primary CTA for Home in priority order: BACKUP_NOW → MARK_DRIVE → NONE.
 *
 * BACKUP_NOW wins when there is a marked volume and no run is active.
 * MARK_DRIVE is the fallback when at least one unmarked volume exists.
 * NONE otherwise.
 */
fun decideHomeCta(
    hasMarkedVolume: Boolean,
    hasUnmarkedVolume: Boolean,
    isRunning: Boolean,
): HomeCta = when {
    // If a marked volume exists while a run is active, this falls through: MARK_DRIVE appears when
    // an unmarked volume also exists, and NONE otherwise.
    hasMarkedVolume && !isRunning -> HomeCta.BACKUP_NOW
    hasUnmarkedVolume -> HomeCta.MARK_DRIVE
    else -> HomeCta.NONE
}

/**
 * Cancelling is neither terminal nor active, so callers must handle it on its own.
 */
fun isTerminalRunState(state: RunState): Boolean = when (state) {
    is RunState.Finished, is RunState.Failed, is RunState.Cancelled -> true
    else -> false
}

fun isActiveRunState(state: RunState): Boolean = when (state) {
    is RunState.Scanning,
    is RunState.Planning,
    is RunState.Copying,
    is RunState.Verifying,
    is RunState.CheckingExisting,
    -> true
    else -> false
}

fun decideCancelBackupButtonState(
    state: RunState,
    cancelRequestedLocally: Boolean,
): CancelBackupButtonState = when {
    // A local request shows CANCELLING before the state reaches Cancelling. Once the run ends, the
    // request is ignored, so the button hides.
    cancelRequestedLocally && !isTerminalRunState(state) -> CancelBackupButtonState.CANCELLING
    state is RunState.Cancelling -> CancelBackupButtonState.CANCELLING
    isActiveRunState(state) -> CancelBackupButtonState.ENABLED
    else -> CancelBackupButtonState.HIDDEN
}

/**
 * Because this when has no else, adding a RunState subtype stops this from compiling until the new
 * subtype is mapped.
 */
fun usbProcessStatusKind(state: RunState): UsbProcessStatusKind = when (state) {
    RunState.Idle -> UsbProcessStatusKind.HIDDEN
    is RunState.Scanning -> UsbProcessStatusKind.SCANNING
    is RunState.Planning -> UsbProcessStatusKind.PLANNING
    is RunState.Copying -> UsbProcessStatusKind.COPYING
    is RunState.Verifying -> UsbProcessStatusKind.VERIFYING
    is RunState.CheckingExisting -> UsbProcessStatusKind.CHECKING_EXISTING
    RunState.Cancelling -> UsbProcessStatusKind.CANCELLING
    RunState.Cancelled -> UsbProcessStatusKind.CANCELLED
    is RunState.Finished -> UsbProcessStatusKind.FINISHED
    is RunState.Failed -> UsbProcessStatusKind.FAILED
}

/**
 * Ejecting is allowed only when idle or in a terminal state. Cancelling still blocks it, because
 * the run has not yet stopped.
 */
fun canSafelyEject(state: RunState): Boolean = when (state) {
    RunState.Idle -> true
    is RunState.Scanning,
    is RunState.Planning,
    is RunState.Copying,
    is RunState.Verifying,
    is RunState.CheckingExisting,
    RunState.Cancelling,
    -> false
    RunState.Cancelled -> true
    is RunState.Finished -> true
    is RunState.Failed -> true
}
