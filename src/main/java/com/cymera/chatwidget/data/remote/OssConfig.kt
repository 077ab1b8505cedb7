/*
 * Carries a path, the object ACL value and the STS credentials for one upload.
 */
package com.cymera.chatwidget.data.remote

data class OssConfig(
    val path: String,
    val dews: String,
    val sts_config: OssStsConfig,
)
