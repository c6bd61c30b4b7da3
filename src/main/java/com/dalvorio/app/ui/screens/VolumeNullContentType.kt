/*
 * Gives every volume item a null content type, whatever the item.
 */
package com.dalvorio.app.ui.screens

object VolumeNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
