/*
 * Turns a lazy-list index into a key by applying key to items[index].
 */
package com.dalvorio.app.ui.screens

class ItemKey(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {

    override fun invoke(index: Int) = key.invoke(items[index])

}
