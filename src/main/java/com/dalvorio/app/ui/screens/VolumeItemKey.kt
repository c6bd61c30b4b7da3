/*
 * Maps a list index to the key the supplied function gives that volume.
 */
package com.dalvorio.app.ui.screens

import com.dalvorio.app.ui.VolumeUiState

class VolumeItemKey(
    private val key: Function1<Any?, Any>,
    private val items: List<VolumeUiState>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
