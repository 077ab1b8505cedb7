/*
 * Maps a list index to the stable key of the render node there.
 */
package com.cymera.chatwidget.ui

internal class ItemKeyAt(
    private val key: (MessageRenderNode) -> Any,
    private val items: List<MessageRenderNode>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
