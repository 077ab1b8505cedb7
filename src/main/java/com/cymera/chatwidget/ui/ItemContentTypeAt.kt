/*
 * Maps a list index to the content type of the render node there.
 */
package com.cymera.chatwidget.ui

internal class ItemContentTypeAt(
    private val contentType: (MessageRenderNode) -> Any?,
    private val items: List<MessageRenderNode>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
