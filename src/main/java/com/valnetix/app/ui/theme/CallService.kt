/*
 * Keeps an ongoing high-priority call notification on the incoming_calls channel as a foreground
 * service while a call runs, and removes it when the service is destroyed. It returns no binder,
 * so it can only be started, not bound.
 */
package com.valnetix.app.ui.theme

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.valnetix.app.R

class CallService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = NotificationCompat.Builder(this, "incoming_calls")
            .setSmallIcon(R.drawable.baseline_notifications_active_24)
            .setContentTitle("Valnetix Call")
            .setContentText("Call in progress...")
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .build()

        // On Android 14 and later the phone call, camera and microphone service types are
        // declared; if that call throws, the error is only printed and the service runs without
        // foreground status.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            try {
                // Foreground types for a call using camera and microphone
                startForeground(
                    101,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL or
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            // Older versions take no type argument; the id is 101 on both paths.
            startForeground(101, notification)
        }

        // The system will not recreate the service after killing it.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the notification as the service leaves the foreground.
        stopForeground(STOP_FOREGROUND_REMOVE)
    }
}
