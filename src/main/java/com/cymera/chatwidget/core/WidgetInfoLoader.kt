/*
 * Loads widget info through the repository; start() calls it on the IO dispatcher.
 */
package com.cymera.chatwidget.core

import com.cymera.chatwidget.domain.model.WidgetInfo

internal suspend fun CymeraRuntime.fetchWidgetInfo(): WidgetInfo = repository.loadWidgetInfo()
