package com.valnetix.app.ui.theme

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private class ChatScreen8Icon(
    private val isSending: MutableState<Boolean>,
    private val isVerifyingPayment: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        // The spinner replaces the send icon while either a send or a payment check is in
        // progress.
        if (isSending.value || isVerifyingPayment.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = Color.White,
                strokeWidth = 2.dp
            )
        } else {
            // A null contentDescription leaves the icon without a spoken label.
            Icon(Icons.Default.Send, null)
        }
    }
}
