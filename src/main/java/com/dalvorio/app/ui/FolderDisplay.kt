package com.dalvorio.app.ui

/**
 * Splits a folder path ("a/b/c") into a leaf name and its parent path.
 * A root-level folder (no slash) has parent = null.
 */
fun splitFolderDisplay(fullPath: String): Pair<String, String?> {
    // Outer slashes are dropped first, so "/a/b/" gives leaf "b" and parent "a".
    val clean = fullPath.trim('/')
    val idx = clean.lastIndexOf('/')
    if (idx < 0) return clean to null
    val leaf = clean.substring(idx + 1)
    val parent = clean.substring(0, idx).takeIf { it.isNotEmpty() }
    return leaf to parent
}
