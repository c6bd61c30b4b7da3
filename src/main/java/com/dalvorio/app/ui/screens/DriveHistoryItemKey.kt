/*
 * Maps a list index to the key function's result for that item.
 */
package com.dalvorio.app.ui.screens

class DriveHistoryItemKey(
    private val key: Function1<Any?, Any>,
    private val items: List<*>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
