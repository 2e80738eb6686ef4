package com.valnetix.app.ui.theme

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

/**
 * A suspend function value: each call forwards the captured state to performSendAction. The scope
 * argument is ignored.
 */
private class ChatScreen8Send(
    private val myId: Int,
    private val senderType: String,
    private val otherId: Int,
    private val otherType: String,
    private val token: String,
    private val messages: SnapshotStateList<ChatMessage>,
    private val context: Context,
    private val isSending: MutableState<Boolean>,
    private val isBlockedByMe: MutableState<Boolean>,
    private val isMeBlockedByOther: MutableState<Boolean>,
    private val pendingMediaUri: MutableState<Uri?>,
    private val pendingMediaType: MutableState<String?>,
    private val inputText: MutableState<String>,
    private val lastMessageId: MutableState<Int>,
    private val requiredAmount: MutableState<Double>,
    private val sdkToken: MutableState<String>,
    private val phonePeOrderId: MutableState<String>,
    private val showPaymentDialog: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // Arguments are positional, and several share a type (String, MutableState<Boolean>). A
        // swapped pair would still compile, so keep this order matching the callee.
        performSendAction(
            myId,
            senderType,
            otherId,
            otherType,
            token,
            messages,
            context,
            isSending,
            isBlockedByMe,
            isMeBlockedByOther,
            pendingMediaUri,
            pendingMediaType,
            inputText,
            lastMessageId,
            requiredAmount,
            sdkToken,
            phonePeOrderId,
            showPaymentDialog
        )
    }
}
