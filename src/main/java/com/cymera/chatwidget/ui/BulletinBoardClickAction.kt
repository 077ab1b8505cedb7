package com.cymera.chatwidget.ui

/**
 * 公告卡片点击动作的语义化结果。
 */
internal sealed class BulletinBoardClickAction {
    /**
     * 当前点击不产生任何动作。
     */
    data object None : BulletinBoardClickAction()

    /**
     * 打开公告详情外链。
     *
     * @property url 外链地址。
     */
    data class OpenLink(
        val url: String,
    ) : BulletinBoardClickAction()

    /**
     * 打开公告详情弹框。
     */
    data object OpenModal : BulletinBoardClickAction()
}
