package com.cymera.chatwidget.domain.model

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OssImageUrlTest {
    @Test
    fun resizesImagesAndSwapsHosts() {
        assertEquals(
            "https://assets-cdn.vendor.example/a.png?x-oss-process=image/resize,w_280",
            resizeOssImgUrl("http://assets.vendor.example/a.png"),
        )
        assertEquals(
            "https://static.vendor.example/b.JPG?v=1&x-oss-process=image/resize,h_100,w_100",
            resizeOssImgUrl("https://media-oss-southeast.vendor.example/b.JPG?v=1", height = 100, width = 100),
        )
    }

    @Test
    fun leavesProcessedBlobAndNonImageUrlsUnresized() {
        val processed = "https://x.example/a.png?x-oss-process=image/resize,w_1"
        assertEquals(processed, resizeOssImgUrl(processed))
        assertEquals("blob:https://x/a.png", resizeOssImgUrl("blob:https://x/a.png"))
        assertEquals("https://static.vendor.example/a.gif", resizeOssImgUrl("http://media-oss-accelerate.vendor.example/a.gif"))
    }

    @Test
    fun uploadTypeFollowsTheFileExtension() {
        assertEquals(UploadType.Image, UploadType.fromFileName("photo.JPeG"))
        assertEquals(UploadType.Video, UploadType.fromFileName("clip.mov"))
        assertEquals(UploadType.Document, UploadType.fromFileName("readme"))
        assertEquals(MessageType.Unknown, MessageType.fromValue(""))
    }
}
