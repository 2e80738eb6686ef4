package com.valnetix.app.ui.theme

import com.google.gson.annotations.SerializedName

/** toggle_block.php's answer: whether the target is now blocked by me. */
data class ToggleBlockResponse(
    val success: Boolean = false,
    val message: String? = null,
    @SerializedName("is_blocked") val isBlocked: Boolean = false
)
