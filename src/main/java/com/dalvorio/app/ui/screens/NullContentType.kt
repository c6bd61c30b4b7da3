/*
 * Content-type function that returns null for every item, so all items share one type.
 */
package com.dalvorio.app.ui.screens

object NullContentType : (Any?) -> Nothing? {

    override fun invoke(item: Any?): Nothing? = null
}
