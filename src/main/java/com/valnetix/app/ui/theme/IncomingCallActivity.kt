/*
 * Shows a full-screen call screen that either rings for an incoming call or starts an outgoing
 * one, then runs a one-to-one WebRTC audio or video call. onCreate reads the other party's details
 * from the intent, sets up the two video renderers, and either rings or goes straight to
 * acceptCall. acceptCall builds the peer connection, adds local tracks, and exchanges offer,
 * answer and ICE candidates through sendSignal. Remote signals arrive by local broadcast, and the
 * server is also polled every two seconds. Decline, remote hangup or decline, ICE failure, the
 * close broadcast and onDestroy all end through cleanupAndFinish.
 */
package com.valnetix.app.ui.theme

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.bumptech.glide.Glide
import com.valnetix.app.R

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import org.json.JSONObject
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RendererCommon
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

// Chat API service, created on first use.
private val chatService: ChatApiService by lazy { ApiClient.getClientForChat().create(ChatApiService::class.java) }

class IncomingCallActivity : AppCompatActivity() {

    private var audioManager: AudioManager? = null
    private var ringtone: Ringtone? = null
    private var vibrator: Vibrator? = null
    /**
     * Read from the intent in onCreate; isVideo turns on the video views, the camera track and
     * speakerphone.
     */
    private var isVideo = false
    /**
     * True means this side answers: it rings, waits for accept and replies to the offer. False
     * means this side places the call and sends the offer.
     */
    private var isIncoming = true

    /**
     * One EGL context is shared by both renderers and the WebRTC client; cleanupAndFinish releases
     * it after the renderers.
     */
    private val rootEglBase: EglBase = EglBase.create()
    private var localVideoTrack: VideoTrack? = null
    private var localAudioTrack: AudioTrack? = null
    private var remoteVideoTrack: VideoTrack? = null
    private var remoteAudioTrack: AudioTrack? = null
    /**
     * Null until acceptCall runs, so the ?. calls on it in signal handling and cleanup do nothing
     * before the call is accepted.
     */
    var rtcClient: WebRTCClient? = null

    private lateinit var localSurfaceView: SurfaceViewRenderer
    private lateinit var remoteSurfaceView: SurfaceViewRenderer

    private var myToken = ""
    /**
     * Id and type of the other party, used as the target of every outgoing signal. A missing or
     * non-numeric sender_id becomes 0, while "42" becomes 42.
     */
    private var senderId = 0
    private var senderType = "user"
    private var myName = "User"

    /**
     * Zero means the call timer has not started; startTimer uses this as its guard.
     */
    private var startTime: Long = 0

    /**
     * Handles call signals broadcast with an action and a payload extra; a broadcast without a
     * payload is dropped before the action is checked.
     */
    private val rtcSignalReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.getStringExtra("action")
            val payload = intent?.getStringExtra("payload") ?: return
            when (action) {
                "answer" -> { if (isIncoming) return
                val desc = SessionDescription(SessionDescription.Type.ANSWER, payload); rtcClient?.setRemoteDescription(desc, SimpleSdpObserver()) }
                "candidate" -> try {
                    // The payload uses the JSON keys built in onIceCandidate (sdpMid,
                    // sdpMLineIndex, candidate). Malformed JSON is logged and skipped.
                    val obj = JSONObject(payload); val candidate = IceCandidate(obj.getString("sdpMid"), obj.getInt("sdpMLineIndex"), obj.getString("candidate")); rtcClient?.addIceCandidate(candidate)
                } catch (e: Exception) { Log.e("WebRTC_SIGNAL", "Candidate error: ${e.message}") }
                "hangup", "decline" -> { Log.d("WebRTC", "Call ended by remote side"); cleanupAndFinish() }
            }
        }
    }

    /**
     * Any broadcast on the close action ends the screen through cleanupAndFinish.
     */
    private val closeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) { cleanupAndFinish() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Called before setContentView so the window can show over the lock screen and turn the
        // display on.
        setupLockScreen()
        setContentView(R.layout.activity_incoming_call)

        localSurfaceView = findViewById(R.id.local_view)
        remoteSurfaceView = findViewById(R.id.remote_view)

        // Both renderers are initialised with the shared EGL context before any track adds them as
        // a sink. The local preview is mirrored and placed on top as a media overlay, so it draws
        // above the full-screen remote view.
        localSurfaceView.apply {
            init(rootEglBase.eglBaseContext, null)
            setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
            setMirror(true); setZOrderMediaOverlay(true); setZOrderOnTop(true)
        }

        remoteSurfaceView.apply {
            init(rootEglBase.eglBaseContext, null)
            setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
            setMirror(false)
        }

        senderId = intent.getStringExtra("sender_id")?.toIntOrNull() ?: 0
        senderType = intent.getStringExtra("sender_type") ?: "user"
        val name = intent.getStringExtra("sender_name") ?: "Unknown"
        val photo = intent.getStringExtra("sender_photo")
        isVideo = intent.getBooleanExtra("is_video", false)
        isIncoming = intent.getBooleanExtra("is_incoming", true)

        val userCache = UserCacheManager.getInstance(this)
        // An empty token and the name "User" are used when the cache has none; both go out with
        // every signal.
        myToken = userCache.getToken() ?: ""
        myName = userCache.getUserName() ?: "User"

        findViewById<TextView>(R.id.callerName).text = name
        findViewById<TextView>(R.id.callStatus).text = if (isVideo) "Video Call" else "Audio Call"
        Glide.with(this).load(photo).placeholder(R.drawable.baseline_notifications_active_24).into(findViewById<ImageView>(R.id.callerImage))

        // The calling side skips ringing and starts negotiation at once.
        if (isIncoming) { startRinging() } else { onCallAcceptedUI(); acceptCall() }

        findViewById<ImageButton>(R.id.btnAccept).setOnClickListener { onCallAcceptedUI(); acceptCall() }
        // Decline sends its own signal first. cleanupAndFinish then also sends a hangup, but only
        // if the call had been accepted.
        findViewById<ImageButton>(R.id.btnDecline).setOnClickListener { sendDeclineSignal(); cleanupAndFinish() }

        // Signals arrive through LocalBroadcastManager
        LocalBroadcastManager.getInstance(this).registerReceiver(rtcSignalReceiver, IntentFilter("com.valnetix.app.RTC_SIGNAL"))
        LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver, IntentFilter("com.valnetix.app.CLOSE_INCOMING_CALL"))

        // Without push, the same signals are fetched from the server while this screen is open.
        val myId = userCache.getUserId(); val myType = userCache.getTableSource() ?: "user"
        // The loop runs in lifecycleScope, so it stops when the activity is destroyed. Polls come
        // about every 2000 ms plus the time each poll takes.
        lifecycleScope.launch {
            while (isActive) { pollCallSignals(this@IncomingCallActivity, myId, myType, myToken); delay(2000) }
        }
    }

    /**
     * Moves the screen from ringing to connecting; for video it swaps the caller info for the
     * video container.
     */
    private fun onCallAcceptedUI() {
        stopRinging()
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Clears the notification with id 101, the same id cleared again in cleanupAndFinish.
        nm.cancel(101)

        findViewById<ImageButton>(R.id.btnAccept).visibility = View.GONE
        findViewById<TextView>(R.id.callStatus).text = "Connecting..."

        if (isVideo) {
            findViewById<CardView>(R.id.video_container).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.callerInfoContainer).visibility = View.GONE
            remoteSurfaceView.visibility = View.VISIBLE
        }
    }

    private val timerHandler = Handler(Looper.getMainLooper())
    /**
     * Shows the elapsed time and reposts itself each second until cleanupAndFinish removes it. For
     * example, 125400 ms gives 125 s, which is 2 min and 5 s, shown as "02:05".
     */
    private val timerRunnable = object : Runnable {
        override fun run() {
            val millis = System.currentTimeMillis() - startTime
            val seconds = (millis / 1000).toInt()
            val minutes = seconds / 60
            val remainingSeconds = seconds % 60
            findViewById<TextView>(R.id.callStatus).text = String.format("%02d:%02d", minutes, remainingSeconds)
            timerHandler.postDelayed(this, 1000)
        }
    }

    private fun startTimer() {
        // ICE can report CONNECTED more than once; the zero check keeps a second runnable from
        // being posted.
        if (startTime == 0L) {
            startTime = System.currentTimeMillis()
            timerHandler.postDelayed(timerRunnable, 0)
        }
    }

    private fun acceptCall() {
        // The ongoing-call notification is held by CallService until cleanupAndFinish.
        ContextCompat.startForegroundService(this, Intent(this, CallService::class.java))
        // Communication mode for voice; speakerphone is on only for video calls.
        audioManager?.mode = AudioManager.MODE_IN_COMMUNICATION
        audioManager?.isSpeakerphoneOn = isVideo

        val observer = object : PeerConnection.Observer {
            override fun onIceCandidate(candidate: IceCandidate?) {
                // Candidates are sent as hand-built JSON using the same keys that
                // rtcSignalReceiver parses.
                candidate?.let { sendSignal("candidate", """{"sdpMid":"${it.sdpMid}","sdpMLineIndex":${it.sdpMLineIndex},"candidate":"${it.sdp}"}""") }
            }
            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {
                // These callbacks come on a WebRTC thread, so view changes and cleanup are posted
                // to the UI thread. DISCONNECTED ends the call the same way as FAILED.
                runOnUiThread {
                    if (state == PeerConnection.IceConnectionState.CONNECTED) { startTimer(); findViewById<TextView>(R.id.callStatus).text = "Connected" }
                    else if (state == PeerConnection.IceConnectionState.FAILED || state == PeerConnection.IceConnectionState.DISCONNECTED) cleanupAndFinish()
                }
            }
            override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {
                // Remote tracks are kept in fields. A video track is drawn into the remote
                // renderer, and an audio track is just enabled.
                val track = receiver?.track() ?: return
                runOnUiThread {
                    if (track is VideoTrack) { remoteVideoTrack = track; track.setEnabled(true); track.addSink(remoteSurfaceView) }
                    else if (track is AudioTrack) { remoteAudioTrack = track; track.setEnabled(true) }
                }
            }
            override fun onSignalingChange(p0: PeerConnection.SignalingState?) {}
            override fun onIceConnectionReceivingChange(p0: Boolean) {}
            override fun onIceGatheringChange(p0: PeerConnection.IceGatheringState?) {}
            override fun onIceCandidatesRemoved(p0: Array<out IceCandidate>?) {}
            override fun onAddStream(p0: MediaStream?) {}
            override fun onRemoveStream(p0: MediaStream?) {}
            override fun onDataChannel(p0: DataChannel?) {}
            override fun onRenegotiationNeeded() {}
        }

        // The peer connection must exist before local tracks are added. The tracks are added
        // before the offer or answer is created, so they are part of it.
        rtcClient = WebRTCClient(this, observer, rootEglBase.eglBaseContext)
        rtcClient?.initPeerConnection()

        localAudioTrack = rtcClient?.startAudioTrack()
        // Audio is added first, then video when isVideo; both use the same stream id.
        localAudioTrack?.let { rtcClient?.peerConnection?.addTrack(it, listOf("ARDAMS")) }

        if (isVideo) {
            localVideoTrack = rtcClient?.startVideoTrack(this)
            // The local camera track also feeds the preview renderer.
            localVideoTrack?.let { rtcClient?.peerConnection?.addTrack(it, listOf("ARDAMS")); it.addSink(localSurfaceView) }
        }

        if (isIncoming) {
            // The offer comes from the intent's payload extra; if it is blank, this side
            // negotiates nothing.
            val offer = intent.getStringExtra("payload")
            if (!offer.isNullOrBlank()) {
                val sdp = SessionDescription(SessionDescription.Type.OFFER, offer)
                rtcClient?.setRemoteDescription(sdp, object : SimpleSdpObserver() {
                    // The steps run in strict order: set the remote offer, create the answer once
                    // that succeeds, then set it locally and send it. Every "a=recvonly" in the
                    // generated SDP is replaced by "a=sendrecv" before it is set and sent. The
                    // observer passed to setLocalDescription is the answer observer, whose set
                    // callbacks do nothing.
                    override fun onSetSuccess() { rtcClient?.createAnswer(object : SimpleSdpObserver() { override fun onCreateSuccess(desc: SessionDescription?) { desc?.let { val patchedDesc = SessionDescription(it.type, it.description.replace("a=recvonly", "a=sendrecv")); rtcClient?.setLocalDescription(patchedDesc, this); sendSignal("answer", patchedDesc.description) } } }) }
                })
            }
        } else {
            // Calling side: create an offer, apply the same recvonly-to-sendrecv change, set it
            // locally and send it as "offer". The answer is applied later by rtcSignalReceiver.
            rtcClient?.createOffer(object : SimpleSdpObserver() { override fun onCreateSuccess(desc: SessionDescription?) { desc?.let { val patchedDesc = SessionDescription(it.type, it.description.replace("a=recvonly", "a=sendrecv")); rtcClient?.setLocalDescription(patchedDesc, this); sendSignal("offer", patchedDesc.description) } } })
        }
    }

    fun sendSignal(action: String, payload: String) {
        // Each signal is sent in its own coroutine, so the UI is not blocked and sends may
        // complete out of order. Failures are only logged.
        lifecycleScope.launch { try { chatService.sendCallSignal(myToken, senderId, senderType, action, isVideo.toString(), myName, "", payload) } catch (e: Exception) { Log.e("WebRTC_SIGNAL", "Send Failed: $action") } }
    }

    private fun sendDeclineSignal() { sendSignal("decline", "{}") }

    /**
     * Shared end path for every exit. Renderers and client are released inside a try, so an
     * exception there still lets the EGL release, the audio reset and finish run. The EGL context
     * is released after the renderers that use it.
     */
    private fun cleanupAndFinish() {
        timerHandler.removeCallbacks(timerRunnable); stopRinging(); stopService(Intent(this, CallService::class.java))
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.cancel(101)
        try { localSurfaceView.release(); remoteSurfaceView.release(); rtcClient?.close() } catch (e: Exception) { Log.e("WebRTC", "Cleanup error: ${e.message}") }
        // A hangup goes out only when rtcClient exists, that is, after acceptCall.
        rootEglBase.release(); audioManager?.mode = AudioManager.MODE_NORMAL; if (rtcClient != null) sendSignal("hangup", "{}")
        // onDestroy also calls this while the activity is already finishing; finish is skipped
        // then.
        if (!isFinishing) finish()
    }

    private fun setupLockScreen() {
        // API 27 and newer use the activity methods; older versions use the window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) { setShowWhenLocked(true); setTurnScreenOn(true) }
        else { window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON) }
    }

    private fun startRinging() {
        // Plays the default ringtone and vibrates in a loop: wait 0 ms, vibrate 800 ms, pause 400
        // ms, vibrate 800 ms, then repeat from index 0. Any exception is swallowed so ringing
        // cannot break onCreate.
        try { val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE); ringtone = RingtoneManager.getRingtone(this, uri); ringtone?.play(); vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator; vibrator?.let { v -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) v.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 800, 400, 800), 0)) else v.vibrate(longArrayOf(0, 800, 400, 800), 0) } } catch (e: Exception) {}
    }

    /**
     * Null fields make this a no-op, so both accept and cleanup can call it.
     */
    private fun stopRinging() { ringtone?.stop(); vibrator?.cancel() }

    /**
     * Cleanup runs before the receivers are unregistered and before super.onDestroy.
     */
    override fun onDestroy() { cleanupAndFinish(); LocalBroadcastManager.getInstance(this).unregisterReceiver(rtcSignalReceiver); LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver); super.onDestroy() }

    /**
     * Empty SdpObserver, so callers override only the success callback they need; the failure
     * callbacks do nothing.
     */
    open class SimpleSdpObserver : SdpObserver {
        override fun onCreateSuccess(p0: SessionDescription?) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(p0: String?) {}
        override fun onSetFailure(p0: String?) {}
    }
}
