/*
 * Turns call-signal broadcasts into Compose state changes: the receiver writes the caller data,
 * overlay flag, active-call flag and start time it shares with the UI, so composables reading
 * those states recompose on each signal.
 */
package com.valnetix.app.ui.theme

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

class CallSignalReceiver(
    private val incomingCallData: MutableState<Bundle?>,
    private val showIncomingCallOverlay: MutableState<Boolean>,
    private val isCallActive: MutableState<Boolean>,
    private val callStartTime: MutableLongState
) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent or a missing or unknown action matches no branch, so nothing changes; the
        // ended branch leaves incomingCallData as it was.
        when (intent?.getStringExtra("action")) {
            "offer" -> {
                incomingCallData.value = intent?.extras
                showIncomingCallOverlay.value = true
            }
            "decline", "close", "hangup" -> {
                isCallActive.value = false
                showIncomingCallOverlay.value = false
                Log.d("WebRTC", "Call ended - returning to chat state")
            }
            "call_connected" -> {
                isCallActive.value = true
                callStartTime.longValue = System.currentTimeMillis()
                showIncomingCallOverlay.value = false
                Log.d("WebRTC", "Call Connected: Starting synchronized timer.")
            }
        }
    }
}
