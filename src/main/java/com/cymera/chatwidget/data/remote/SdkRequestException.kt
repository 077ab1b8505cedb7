/*
 * An IOException carrying an error category and, optionally, an HTTP status.
 */
package com.cymera.chatwidget.data.remote

import java.io.IOException

internal class SdkRequestException(
    val code: String,
    message: String,
    cause: Throwable? = null,
    val httpStatus: Int? = null,
) : IOException(message, cause)
