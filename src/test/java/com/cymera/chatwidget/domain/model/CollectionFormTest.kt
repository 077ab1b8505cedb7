package com.cymera.chatwidget.domain.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class CollectionFormTest {
    private val sizes = listOf(CollectionSelectOption("s", "Small"), CollectionSelectOption("l", "Large"))
    private val config = CollectionConfig(
        field_options = listOf(
            CollectionFieldOption("1", "name", "0", "1", "name"),
            CollectionFieldOption("2", "email", "0", "0", "email"),
            CollectionFieldOption("3", "phone", "0", "1", "phone"),
            CollectionFieldOption("4", "Size", "1", "1", "size", select_type = "1", select_content = sizes),
            CollectionFieldOption("5", "Born", "2", "1", "born"),
            CollectionFieldOption("6", "Age", "3", "1.0", "age"),
            CollectionFieldOption("7", "Note", "0", "0", "note"),
        ),
    )

    @Test
    fun choosesTheFormAndItsFields() {
        val offline = WidgetInfo(isOnline = false, offline_survey = CollectionConfig(collect_switch = true, collect_btn_switch = true))
        assertEquals("offline", offline.collectionType())
        assertEquals("survey", offline.copy(isOnline = true).collectionType())
        assertTrue(offline.coverInputByCollection(hasRecored = false, isSandbox = false))
        assertFalse(offline.coverInputByCollection(hasRecored = true, isSandbox = false))
        assertFalse(offline.copy(is_disable_reply = true).coverInputByCollection(hasRecored = false, isSandbox = false))
        assertFalse(WidgetInfo(collect_information = CollectionConfig(collect_required = true)).requiredCollect("survey", isSandbox = true))
        assertEquals(listOf(CollectionFieldState("email", "邮箱", "0", false, "0", emptyList())), CollectionConfig().collectionFormFields())
        val fields = config.collectionFormFields()
        assertEquals(listOf("名字", "邮箱", "手机号", "Size", "Born", "Age", "Note"), fields.map { it.label })
        assertEquals(listOf(true, false, true, true, true, true, false), fields.map { it.required })
    }

    @Test
    fun reportsMissingAndMalformedFields() {
        val missing = mapOf("name" to "请输入名字", "phone" to "请选择区号", "size" to "请选择", "born" to "请输入日期: 2050-10-01", "age" to "请输入数字")
        assertEquals(missing, config.collectionFieldErrorTexts(emptyMap()))
        val bad = mapOf("name" to "A", "email" to "a@b.c", "phone" to "12345", "size" to listOf("x"), "born" to "2023-02-29", "age" to "123456789012")
        assertEquals(
            mapOf("email" to "邮箱格式错误", "phone" to "手机号码格式错误", "size" to "请选择", "born" to "请输入日期: 2050-10-01", "age" to "请输入数字"),
            config.collectionFieldErrorTexts(bad, area = "CN +86"),
        )
        assertEquals(mapOf("phone" to "请输入手机号码"), config.collectionFieldErrorTexts(bad + mapOf("email" to "", "phone" to "", "size" to "s", "born" to "2024-02-29", "age" to "30"), "CN +86"))
        val good = mapOf("name" to "A", "email" to "a@b.co", "phone" to "+86 13800138000", "size" to "s", "born" to "2024-02-29", "age" to "30")
        assertTrue(config.collectionRequiredFieldsSatisfied(good, area = "CN +86"))
        val optionalPhone = CollectionConfig(field_options = listOf(CollectionFieldOption("3", "phone", "0", "0", "phone")))
        assertTrue(optionalPhone.collectionRequiredFieldsSatisfied(emptyMap()))
        assertEquals(mapOf("phone" to "手机号码格式错误"), optionalPhone.collectionFieldErrorTexts(mapOf("phone" to "12")))
    }

    @Test
    fun buildsTheSubmitPayload() {
        val values = mapOf("name" to "A", "email" to "", "phone" to "123", "size" to listOf("l", "x", "s"), "note" to "n")
        val state = config.collectionSubmitState("Form", "survey", values, area = "CN +86")
        assertEquals(listOf("name" to "A", "phone" to "86123", "size" to listOf("Large", "Small"), "note" to "n"), state.payload.toList())
        assertEquals(mapOf("size" to "Size", "note" to "Note"), state.customFieldTitle)
        assertEquals(state.payload.toList() + ("type" to "survey"), state.createVisitorBody.toList())
        assertEquals(
            mapOf("source" to "survey", "title" to "Form", "payload" to state.payload, "custom_field_title" to state.customFieldTitle),
            state.updateProfileBody,
        )
    }

    @Test
    fun searchesAreaOptions() {
        assertSame(COLLECTION_AREA_OPTIONS, collectionAreaOptions("  "))
        assertEquals(listOf("CN", "SI", "KI", "TW"), collectionAreaOptions("86").map { it.isoCode })
        assertEquals(listOf("CN"), collectionAreaOptions(" +86").map { it.isoCode })
        assertEquals(listOf("SS", "SD"), collectionAreaOptions("苏丹").map { it.isoCode })
        assertEquals(248, COLLECTION_AREA_OPTIONS.map { it.isoCode }.toSet().size)
        assertEquals(COLLECTION_AREA_OPTIONS.sortedBy { it.areaCode.toInt() }, COLLECTION_AREA_OPTIONS)
    }
}
