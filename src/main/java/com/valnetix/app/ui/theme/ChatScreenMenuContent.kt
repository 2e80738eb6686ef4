/*
 * Renders the chat menu's block-toggle and report entries. Each click closes the menu, then
 * launches a coroutine in the caller's scope that calls the chat service through safeApiCall and
 * shows a short Toast; only the block entry writes shared state back, through isBlockedByMe.
 */
package com.valnetix.app.ui.theme

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Chat menu items: block/unblock the partner, report the partner.
@Composable
internal fun ChatScreenMenuContent(
    coroutineScope: CoroutineScope,
    myId: Int,
    token: String?,
    otherId: Int,
    otherType: String?,
    context: Context,
    isBlockedByMe: MutableState<Boolean>,
    showMenu: MutableState<Boolean>,
    senderType: String?
) {
    // The label follows isBlockedByMe, so it flips once a toggle succeeds.
    DropdownMenuItem(
        text = { Text(if (isBlockedByMe.value) "Unblock" else "Block") },
        onClick = {
            showMenu.value = false
            coroutineScope.launch {
                val response = safeApiCall("ChatBlock") {
                    // A null sender or partner type defaults to "user", and a null token becomes
                    // an empty string.
                    getChatService().toggleBlock(myId, senderType ?: "user", otherId, otherType ?: "user", token ?: "")
                }
                // The state changes only on a non-null, successful reply, and it takes the
                // server's isBlocked value instead of flipping locally.
                if (response != null && response.success) isBlockedByMe.value = response.isBlocked
                Toast.makeText(context, response?.message ?: "Action failed", Toast.LENGTH_SHORT).show()
            }
        }
    )
    DropdownMenuItem(
        text = { Text("Report", color = Color.Red) },
        onClick = {
            showMenu.value = false
            coroutineScope.launch {
                val response = safeApiCall("ChatReport") {
                    getChatService().reportUser(myId, senderType ?: "user", otherId, otherType ?: "user", 0, "Reported from chat", token ?: "")
                }
                Toast.makeText(context, if (response?.success == true) "User reported" else "Report failed", Toast.LENGTH_SHORT).show()
            }
        }
    )
}
