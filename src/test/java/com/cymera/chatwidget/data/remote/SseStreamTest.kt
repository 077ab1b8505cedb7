package com.cymera.chatwidget.data.remote

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SseStreamTest {
    @Test
    fun parserJoinsDataLinesUntilBlankLine() {
        val payloads = mutableListOf<String>()
        val parser = SseEventStreamParser { payloads.add(it) }
        listOf(": ping", "", "event: message", "id: 3", "retry: 10", "data: {\"a\":", "data:1}", "", "data:  x", "")
            .forEach(parser::accept)
        assertEquals(listOf("{\"a\":\n1}", " x"), payloads)
    }

    @Test
    fun envelopeTakesListedEventsFromPublications() {
        val envelope = parseSseDownstreamEnvelope(
            """{"channel":"chat#u1","pub":{"data":{"event":"receive-message","data":{"sequence_id":"5"}}}}""",
        )!!
        assertEquals("receive-message", envelope.event)
        assertEquals("5", envelope.data.jsonObject.getValue("sequence_id").jsonPrimitive.content)
        assertEquals(
            SseDownstreamEnvelope("sdk-receive-notice", JsonNull),
            parseSseDownstreamEnvelope("""{"channel":"c","pub":{"data":{"event":"sdk-receive-notice","data":null}}}"""),
        )
        assertNull(parseSseDownstreamEnvelope("""{"channel":"c","pub":{"data":{"event":"typing","data":{}}}}"""))
        assertNull(parseSseDownstreamEnvelope("""{"connect":{"client":"x"}}"""))
        assertNull(parseSseDownstreamEnvelope("not json"))
    }
}
