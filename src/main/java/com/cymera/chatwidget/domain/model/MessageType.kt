/*
 * Pairs each message type's string code with a Chinese display title; codes skip numbers, so
 * lookups go through fromValue rather than ordinal.
 */
package com.cymera.chatwidget.domain.model

enum class MessageType(
    val value: String,
    val title: String,
) {
    Unknown("0", "旧消息"),
    Text("1", "文本"),
    Image("2", "图片"),
    Template("3", "模板消息"),
    File("4", "文件"),
    Postback("5", "回传"),
    Video("6", "视频"),
    Email("7", "邮件"),
    System("8", "系统消息"),
    AiReply("11", "AI回复"),
    Audio("12", "音频"),
    Product("14", "商品卡片"),
    DelayAction("15", "延时消息"),
    AssignAction("16", "分配客服"),
    UnassignAction("17", "转未分配"),
    Collection("19", "信息调查"),
    Mention("20", "@消息"),
    QuickReply("21", "快捷回复"),
    Sticker("22", "表情贴纸"),
    Location("23", "地理位置"),
    Contact("29", "联系人名片"),
    MediaText("40", "媒体文字"),
    SearchSame("45", "搜同款"),
    SameProduct("46", "搜同款商品"),
    Aggregate("48", "聚合消息"),
    ;

    companion object {
        /**
         * Linear scan over entries; any unrecognised code, including an empty one, falls back to
         * Unknown ("0") instead of throwing.
         */
        fun fromValue(value: String): MessageType =
            entries.firstOrNull { it.value == value } ?: Unknown
    }
}
