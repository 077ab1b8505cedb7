package com.cymera.chatwidget.data.remote

/**
 * text/event-stream framing, fed one line at a time without its terminator. The data lines of an
 * event are joined with "\n" and passed on at the blank line that ends it; comments and the
 * event, id and retry fields are ignored.
 */
internal class SseEventStreamParser(private val onPayload: (String) -> Unit) {
    private val dataLines = mutableListOf<String>()

    fun accept(line: String) {
        when {
            line.isEmpty() -> {
                if (dataLines.isNotEmpty()) onPayload(dataLines.joinToString("\n"))
                dataLines.clear()
            }
            line.startsWith("data:") -> dataLines.add(line.removePrefix("data:").removePrefix(" "))
        }
    }
}
