/*
 * Maps a list index to the content type the supplied function gives that volume, which may be
 * null.
 */
package com.dalvorio.app.ui.screens

import com.dalvorio.app.ui.VolumeUiState

class VolumeItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<VolumeUiState>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
