/*
 * Returns null for every item, so no item gets a content type.
 */
package com.dalvorio.app.ui.screens

object DriveHistoryNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
