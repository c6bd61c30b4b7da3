/*
 * Names three width buckets, compact, medium and expanded, visible only within this file.
 */
package com.dalvorio.app.ui.components

private enum class WindowWidthClass {
    COMPACT,
    MEDIUM,
    EXPANDED,
}
