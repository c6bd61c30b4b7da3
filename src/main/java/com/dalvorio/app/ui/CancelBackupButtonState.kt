/*
 * Three display states for the cancel-backup button; nothing here chooses between them.
 */
package com.dalvorio.app.ui

enum class CancelBackupButtonState {
    HIDDEN,
    ENABLED,
    CANCELLING,
}
