// Stand-in for the WebRTC media engine (org.webrtc): its peer connection is native Android code that
// cannot load in a JVM. Only the members the app calls. It keeps tracks, descriptions and candidates
// so that signalling runs; it carries no media. The factory hands out these plain tracks and peer
// connections; the camera pieces capture nothing.
package org.webrtc

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView

/**
 * Both factories ignore the EglBase context they are given, and create() sets up no EGL context,
 * unlike WebRTC, where EglBase.create makes one that renderers and codecs share.
 */
class EglBase private constructor() {
    interface Context

    val eglBaseContext: Context = object : Context {}
    var released = false
        private set

    fun release() { released = true }

    companion object {
        @JvmStatic fun create() = EglBase()
    }
}

object RendererCommon {
    enum class ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }
    interface RendererEvents
}

interface VideoSink

/** A surface that would show video frames; here it only records its settings and sinks. */
class SurfaceViewRenderer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    SurfaceView(context, attrs), VideoSink {
    var initialized = false
        private set
    var scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED
        private set
    var mirror = false
        private set

    fun init(sharedContext: EglBase.Context?, events: RendererCommon.RendererEvents?) { initialized = true }
    fun setScalingType(type: RendererCommon.ScalingType) { scalingType = type }
    fun setMirror(mirror: Boolean) { this.mirror = mirror }
    fun release() { initialized = false }
}

abstract class MediaStreamTrack(private val id: String, private val kind: String) {
    private var enabled = true
    fun id() = id
    fun kind() = kind
    fun enabled() = enabled
    fun setEnabled(enable: Boolean): Boolean { enabled = enable; return true }
    open fun dispose() {}

    companion object {
        const val AUDIO_TRACK_KIND = "audio"
        const val VIDEO_TRACK_KIND = "video"
    }
}

class AudioTrack(id: String) : MediaStreamTrack(id, AUDIO_TRACK_KIND)

class VideoTrack(id: String) : MediaStreamTrack(id, VIDEO_TRACK_KIND) {
    val sinks = mutableListOf<VideoSink>()
    fun addSink(sink: VideoSink) { sinks += sink }
    fun removeSink(sink: VideoSink) { sinks -= sink }
}

class MediaStream(val id: String) {
    val audioTracks = mutableListOf<AudioTrack>()
    val videoTracks = mutableListOf<VideoTrack>()
}

class RtpReceiver(private val track: MediaStreamTrack?) {
    fun track() = track
}

class RtpSender(private val track: MediaStreamTrack?) {
    fun track() = track
}

class DataChannel

class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String) {
    override fun toString() = "$sdpMid:$sdpMLineIndex:$sdp"
}

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type {
        OFFER, PRANSWER, ANSWER, ROLLBACK;

        fun canonicalForm() = name.lowercase()
    }
}

interface SdpObserver {
    fun onCreateSuccess(p0: SessionDescription?)
    fun onSetSuccess()
    fun onCreateFailure(p0: String?)
    fun onSetFailure(p0: String?)
}

/**
 * Keeps its tracks, descriptions and candidates. An offer or answer is an SDP text built from the
 * tracks added; once both descriptions are set the connection reports CONNECTED to its observer.
 */
class PeerConnection(private val observer: Observer) {
    class IceServer private constructor(val urls: List<String>) {
        class Builder(private val urls: List<String>) { fun createIceServer() = IceServer(urls) }
        companion object { @JvmStatic fun builder(url: String) = Builder(listOf(url)) }
    }
    class RTCConfiguration(@JvmField val iceServers: List<IceServer>)

    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }

    interface Observer {
        fun onSignalingChange(p0: SignalingState?)
        fun onIceConnectionChange(state: IceConnectionState?)
        fun onIceConnectionReceivingChange(p0: Boolean)
        fun onIceGatheringChange(p0: IceGatheringState?)
        fun onIceCandidate(candidate: IceCandidate?)
        fun onIceCandidatesRemoved(p0: Array<out IceCandidate>?)
        fun onAddStream(p0: MediaStream?)
        fun onRemoveStream(p0: MediaStream?)
        fun onDataChannel(p0: DataChannel?)
        fun onRenegotiationNeeded()
        fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {}
    }

    val senders = mutableListOf<RtpSender>()
    val remoteCandidates = mutableListOf<IceCandidate>()
    var localDescription: SessionDescription? = null
        private set
    var remoteDescription: SessionDescription? = null
        private set
    var iceConnectionState = IceConnectionState.NEW
        private set

    fun addTrack(track: MediaStreamTrack, streamIds: List<String>): RtpSender {
        val sender = RtpSender(track)
        senders += sender
        return sender
    }

    private fun sdp(): String = buildString {
        append("v=0\r\no=- 0 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
        senders.mapNotNull { it.track() }.forEach { append("m=${it.kind()} 9 UDP/TLS/RTP/SAVPF 0\r\na=sendrecv\r\na=msid:ARDAMS ${it.id()}\r\n") }
    }

    fun createOffer(observer: SdpObserver, constraints: MediaConstraints?) =
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp()))

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints?) =
        if (remoteDescription == null) observer.onCreateFailure("no remote offer")
        else observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdp()))

    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) {
        localDescription = sdp
        observer.onSetSuccess()
        // Unlike WebRTC, which gathers candidates from the network interfaces and reports them
        // later on its signalling thread, this stub reports one fixed loopback candidate at once,
        // inside this call.
        this.observer.onIceCandidate(IceCandidate("0", 0, "candidate:1 1 udp 1 127.0.0.1 9 typ host"))
        connectWhenReady()
    }

    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) {
        remoteDescription = sdp
        Regex("m=(audio|video) .*?a=msid:\\S+ (\\S+)", RegexOption.DOT_MATCHES_ALL).findAll(sdp.description).forEach {
            val (kind, id) = it.destructured
            val track = if (kind == MediaStreamTrack.VIDEO_TRACK_KIND) VideoTrack("remote-$id") else AudioTrack("remote-$id")
            this.observer.onAddTrack(RtpReceiver(track), arrayOf(MediaStream("remote")))
        }
        observer.onSetSuccess()
        connectWhenReady()
    }

    /**
     * Here a candidate is only stored, and the result is always true. WebRTC applies the candidate
     * to the session and can report failure.
     */
    fun addIceCandidate(candidate: IceCandidate): Boolean = remoteCandidates.add(candidate)

    private fun connectWhenReady() {
        // CONNECTED comes as soon as both descriptions are set, with no connectivity checks and no
        // CHECKING state, and it is reported only once. In WebRTC this state depends on ICE checks
        // succeeding.
        if (localDescription != null && remoteDescription != null && iceConnectionState != IceConnectionState.CONNECTED) {
            iceConnectionState = IceConnectionState.CONNECTED
            observer.onIceConnectionChange(IceConnectionState.CONNECTED)
        }
    }

    fun close() {
        if (iceConnectionState == IceConnectionState.CLOSED) return
        iceConnectionState = IceConnectionState.CLOSED
        observer.onIceConnectionChange(IceConnectionState.CLOSED)
    }

    /**
     * This only forgets the senders. WebRTC's dispose also frees the connection's native
     * resources.
     */
    fun dispose() { senders.clear() }
}

class MediaConstraints {
    class KeyValuePair(val key: String, val value: String)
    val mandatory = mutableListOf<KeyValuePair>()
    val optional = mutableListOf<KeyValuePair>()
}

class AudioSource
class VideoSource { val capturerObserver = CapturerObserver() }
class CapturerObserver

class DefaultVideoEncoderFactory(sharedContext: EglBase.Context?, enableIntelVp8Encoder: Boolean, enableH264HighProfile: Boolean)
class DefaultVideoDecoderFactory(sharedContext: EglBase.Context?)

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder { fun createInitializationOptions() = InitializationOptions() }
        companion object { @JvmStatic fun builder(context: Context) = Builder() }
    }

    class Builder {
        fun setVideoEncoderFactory(factory: DefaultVideoEncoderFactory) = this
        fun setVideoDecoderFactory(factory: DefaultVideoDecoderFactory) = this
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? = PeerConnection(observer)
    fun createAudioSource(constraints: MediaConstraints) = AudioSource()
    fun createAudioTrack(id: String, source: AudioSource) = AudioTrack(id)
    fun createVideoSource(isScreencast: Boolean) = VideoSource()
    fun createVideoTrack(id: String, source: VideoSource) = VideoTrack(id)

    companion object {
        // Nothing happens here, whereas WebRTC loads its native library at this step.
        @JvmStatic fun initialize(options: InitializationOptions) {}
        @JvmStatic fun builder() = Builder()
    }
}

class SurfaceTextureHelper private constructor() {
    fun dispose() {}
    companion object { @JvmStatic fun create(threadName: String, sharedContext: EglBase.Context?) = SurfaceTextureHelper() }
}

/** A camera that captures nothing; it only records whether it was started. */
class CameraVideoCapturer {
    var capturing = false
        private set
    fun initialize(helper: SurfaceTextureHelper?, context: Context, observer: CapturerObserver) {}
    fun startCapture(width: Int, height: Int, framerate: Int) { capturing = true }
    fun stopCapture() { capturing = false }
    fun dispose() {}
    interface CameraEventsHandler
}

/** Two cameras, "0" facing back and "1" facing front. */
class Camera2Enumerator(context: Context) {
    val deviceNames = arrayOf("0", "1")
    fun isFrontFacing(deviceName: String) = deviceName == "1"
    fun createCapturer(deviceName: String, eventsHandler: CameraVideoCapturer.CameraEventsHandler?) = CameraVideoCapturer()
}
