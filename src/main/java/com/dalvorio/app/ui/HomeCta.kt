/*
 * Lists the three primary Home actions that decideHomeCta returns.
 */
package com.dalvorio.app.ui

enum class HomeCta {
    BACKUP_NOW,
    MARK_DRIVE,
    NONE,
}
