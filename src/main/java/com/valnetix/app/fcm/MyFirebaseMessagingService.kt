/*
 * Receives Firebase data messages and turns them into either call signalling or chat
 * notifications. Each message goes through onMessageReceived: RTC_SIGNAL messages are rebroadcast
 * locally and may open or tear down the incoming-call screen. Any other message becomes a
 * per-conversation inbox notification whose recent lines are kept in a process-wide map. New push
 * tokens are posted to the backend with OkHttp, but only while the user cache reports a login.
 * Channels are created before any chat notification is posted.
 */
package com.valnetix.app.fcm

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.valnetix.app.MainActivity
import com.valnetix.app.R
import com.valnetix.app.ServerAddress
import com.valnetix.app.ui.theme.IncomingCallActivity
import com.valnetix.app.ui.theme.UserCacheManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONObject

class MyFirebaseMessagingService : FirebaseMessagingService() {

    private val TAG = "FCMService"
    /**
     * These channel IDs must match those registered in createNotificationChannels, since on
     * Android O and later a notification posted to an unknown channel is not shown.
     */
    private val CHANNEL_ID = "chat_messages"
    private val CALL_CHANNEL_ID = "incoming_calls"
    /**
     * Every chat notification carries this group key, so the system can bundle conversations
     * together.
     */
    private val GROUP_KEY_CHAT = "chat_group"

    companion object {
        private val UPDATE_TOKEN_URL = ServerAddress.of("https://api.app.example/api/update_fcm_token.php")
        const val ACTION_RTC_SIGNAL = "com.valnetix.app.RTC_SIGNAL"
        /**
         * Lives in the companion, so conversation history outlives a single service instance for
         * as long as the process runs. It is keyed by conversation ID, and each list holds at most
         * five formatted lines.
         */
        private val conversationMessages = ConcurrentHashMap<String, MutableList<String>>()
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        
        val data = remoteMessage.data
        // Notification-only messages carry no data map and are ignored here.
        if (data.isEmpty()) return

        // --- CALL SIGNALING MESSAGES ---
        if (data["type"] == "RTC_SIGNAL") {
            val action = data["action"]
            Log.d(TAG, "RTC_SIGNAL Received: $action")

            // Forward the signal to active app listeners
            val rtIntent = Intent(ACTION_RTC_SIGNAL)
            // Every data entry is copied as a string extra, so listeners read the same keys that
            // the sender used.
            data.forEach { (key, value) -> rtIntent.putExtra(key, value) }
            LocalBroadcastManager.getInstance(this).sendBroadcast(rtIntent)

            // Handle the specific signaling action
            when (action) {
                "offer" -> {
                    handleIncomingCallUI(data)
                }
                "hangup", "decline" -> {
                    // Both actions close the call UI in the same way. "call_connected" and unknown
                    // actions only get the local broadcast.
                    handleDeclineOrHangup()
                }
                "call_connected" -> {
                }
            }
            // Signalling messages never fall through to the chat path below.
            return
        }

        // A message without a sender_id is dropped. The other fields fall back to defaults.
        val senderId = data["sender_id"] ?: return
        val senderType = data["sender_type"] ?: "user"
        val senderName = data["sender_name"] ?: "User"
        val messageBody = data["message"] ?: ""
        // A missing conversation ID is built from type and sender, so sender_type "user" and
        // sender_id "42" give "user_42".
        val conversationId = data["conversation_id"] ?: "${senderType}_${senderId}"
        val senderPhoto = data["sender_photo"] ?: ""

        // Skip raw SDP / ICE candidate payloads
        if (messageBody.startsWith("v=0") || messageBody.contains("candidate:")) return

        // This runs on every message. Re-creating an existing channel does not reset sound or
        // importance that the user has changed.
        createNotificationChannels()
        val userCache = UserCacheManager.getInstance(applicationContext)

        if (userCache.isLoggedIn()) {
            showGroupedNotification(senderName, messageBody, senderId, senderType, conversationId, senderPhoto)
        } else {
            showLoginRequiredNotification(senderName)
        }
    }

    private fun handleDeclineOrHangup() {
        // 1. Signal IncomingCallActivity to close itself
        val intent = Intent("com.valnetix.app.CLOSE_INCOMING_CALL")
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)

        // 2. FORCE CANCEL the specific call notification (ID 101)
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // 101 is the ID that handleIncomingCallUI posts the call notification under, so this
        // removes that exact notification.
        notificationManager.cancel(101)
    }

    private fun isAppInForeground(): Boolean {
        // Reports false whenever the service or process list is unavailable, which sends callers
        // down the notification path.
        val activityManager = getSystemService(ACTIVITY_SERVICE) as? ActivityManager ?: return false
        val appProcesses = activityManager.runningAppProcesses ?: return false
        for (appProcess in appProcesses) {
            // Only this app's own process counts, and only while it has foreground importance.
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName == packageName) {
                return true
            }
        }
        return false
    }

    /**
     * Builds the IncomingCallActivity intent from the offer. The SDP offer travels in the
     * "payload" extra.
     */
    private fun handleIncomingCallUI(data: Map<String, String>) {
        val senderId = data["sender_id"] ?: "0"
        val senderName = data["sender_name"] ?: "Valnetix User"
        val senderPhoto = data["sender_photo"] ?: ""
        val payload = data["payload"] ?: ""
        val isVideo = data["is_video"] == "true"
        val senderType = data["sender_type"] ?: "user"

        val intent = Intent(this, IncomingCallActivity::class.java).apply {
            putExtra("sender_id", senderId)
            putExtra("sender_name", senderName)
            putExtra("sender_photo", senderPhoto)
            putExtra("is_video", isVideo)
            putExtra("is_incoming", true)
            putExtra("payload", payload)
            putExtra("sender_type", senderType)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        }

        // In the foreground the activity starts at once. Otherwise the same intent is wrapped for
        // a full-screen call notification.
        if (isAppInForeground()) {
            // If app is open, start activity directly
            startActivity(intent)
        } else {
            // If app is closed, use Notification with Full Screen Intent
            val pendingIntent = PendingIntent.getActivity(
                this, 
                101, 
                intent, 
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // Create Decline Action
            val declineIntent = Intent("com.valnetix.app.CLOSE_INCOMING_CALL")
            // Request codes 101 and 102 are fixed. With FLAG_UPDATE_CURRENT, a later offer
            // replaces the extras of the earlier pending intents instead of adding new ones.
            val declinePendingIntent = PendingIntent.getBroadcast(
                this,
                102,
                declineIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // "Accept" reuses the full-screen pending intent, so tapping it opens the same call
            // screen with the same extras.
            val builder = NotificationCompat.Builder(this, CALL_CHANNEL_ID)
                .setSmallIcon(R.drawable.baseline_notifications_active_24)
                .setContentTitle("Incoming ${if (isVideo) "Video" else "Audio"} Call")
                .setContentText("$senderName is calling...")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setFullScreenIntent(pendingIntent, false)
                .setOngoing(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(R.drawable.baseline_notifications_active_24, "Accept", pendingIntent)
                .addAction(R.drawable.baseline_notifications_active_24, "Decline", declinePendingIntent)

            try {
                // Posting under the fixed ID 101 lets handleDeclineOrHangup cancel this
                // notification later.
                NotificationManagerCompat.from(this).notify(101, builder.build())
            } catch (e: SecurityException) {
                // Raised when the notification permission is denied. The call then produces no
                // visible alert.
                Log.e(TAG, "Notification permission missing")
            }
        }
    }

    private fun showGroupedNotification(senderName: String, message: String, senderId: String, senderType: String, conversationId: String, senderPhoto: String) {
        // getOrPut on the concurrent map creates at most one list per conversation ID.
        val messages = conversationMessages.getOrPut(conversationId) { mutableListOf() }
        
        // Brackets are removed only from messages containing "[Missed", so "[Missed call]" is
        // shown as "Missed call".
        val displayMsg = if (message.contains("[Missed")) message.replace("[", "").replace("]", "") else message
        messages.add("$senderName: $displayMsg")
        // The oldest line is dropped, so a sixth message pushes out the first and the inbox shows
        // the latest five.
        if (messages.size > 5) messages.removeAt(0)

        val inboxStyle = NotificationCompat.InboxStyle()
        messages.forEach { inboxStyle.addLine(it) }

        val intent = Intent(this, MainActivity::class.java).apply {
            putExtra("conversation_id", conversationId)
            putExtra("open_chat_directly", true)
            putExtra("sender_id", senderId)
            putExtra("sender_type", senderType)
            // CLEAR_TASK together with NEW_TASK restarts MainActivity in a fresh task, which then
            // reads the open_chat_directly extras.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }

        // The conversation's hash serves as the request code, which keeps one distinct pending
        // intent per conversation.
        val pendingIntent = PendingIntent.getActivity(
            this, conversationId.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.baseline_notifications_active_24)
            .setContentTitle(senderName)
            .setContentText(displayMsg)
            .setStyle(inboxStyle)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setGroup(GROUP_KEY_CHAT)
            .build()

        try {
            // The same hash is the notification ID, so each new message updates that
            // conversation's notification in place.
            NotificationManagerCompat.from(this).notify(conversationId.hashCode(), notification)
        } catch (e: Exception) { Log.e(TAG, "Chat notification failed", e) }
    }

    private fun createNotificationChannels() {
        // Channels exist only from API 26 on. On older versions the builder's own priority and
        // sound settings apply.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NotificationManager::class.java)
            
            // Chat Channel
            val chatChannel = NotificationChannel(CHANNEL_ID, "Chat Messages", NotificationManager.IMPORTANCE_HIGH)
            
            // Call Channel (ringtone, lights and vibration)
            val callChannel = NotificationChannel(CALL_CHANNEL_ID, "Incoming Calls", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Used for incoming audio and video calls"
                // The ringtone sound with ringtone usage makes call alerts ring like a phone call
                // instead of using the notification tone.
                setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .build())
                enableLights(true)
                lightColor = android.graphics.Color.RED
                enableVibration(true)
            }
            
            manager.createNotificationChannel(chatChannel)
            manager.createNotificationChannel(callChannel)
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Tokens that arrive while logged out are not sent from this service.
        sendTokenIfLoggedIn(token)
    }

    private fun sendTokenIfLoggedIn(fcmToken: String) {
        val userCache = UserCacheManager.getInstance(applicationContext)
        // The upload needs both a login and a stored JWT; without either it returns silently.
        if (!userCache.isLoggedIn()) return
        val userId = userCache.getUserId()
        val userType = userCache.getTableSource() ?: "user"
        val jwtToken = userCache.getToken() ?: return

        val json = JSONObject().apply {
            put("user_id", userId)
            put("user_type", userType)
            put("fcm_token", fcmToken)
            put("token", jwtToken)
        }
        val request = Request.Builder().url(UPDATE_TOKEN_URL)
            .post(json.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        // The call is enqueued, so it runs off the calling thread and the method returns at once.
        OkHttpClient().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) { Log.e(TAG, "Token update failed: ${e.message}") }
            // Closing the response releases its connection back to OkHttp.
            override fun onResponse(call: Call, response: Response) { response.close(); Log.d(TAG, "FCM token updated successfully on server") }
        })
    }

    private fun showLoginRequiredNotification(senderName: String) {
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.baseline_notifications_active_24)
            .setContentTitle("New message")
            .setContentText("Login to view message from $senderName")
            .build()
        // The fixed ID means repeated logged-out alerts replace each other. Any failure to post is
        // swallowed.
        try { NotificationManagerCompat.from(this).notify(999001, notification) } catch (e: Exception) {}
    }
}
