package com.valnetix.app.ui.theme

import androidx.compose.runtime.MutableState

private class ChatScreen9Url(
    private val fullscreenMediaUrl: MutableState<String?>,
    private val fullscreenMediaType: MutableState<String?>,
) : (String, String) -> Unit {
    /**
     * Both values are written on every call, so a URL is never left with a stale type.
     */
    override operator fun invoke(url: String, type: String) {
        fullscreenMediaUrl.value = url
        fullscreenMediaType.value = type
    }
}
