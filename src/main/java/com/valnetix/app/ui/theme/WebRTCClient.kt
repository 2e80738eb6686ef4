/*
 * Wraps one WebRTC peer connection for a call. It builds the factory on first use, opens the local
 * microphone and camera, and passes offer, answer, description and ICE calls straight through to
 * the connection. initPeerConnection must run first, because every signalling method does nothing
 * while peerConnection is null. close releases the camera, its texture helper and the connection,
 * and sets the connection back to null. Connection events go to the observer given to the
 * constructor, not to this class.
 */
package com.valnetix.app.ui.theme

import android.content.Context
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoTrack

/**
 * One peer connection for a call: the local microphone and camera tracks, offer/answer and ICE
 * candidates. Events go to the observer the call screen passes in.
 */
class WebRTCClient(
    private val context: Context,
    private val observer: PeerConnection.Observer,
    private val eglBaseContext: EglBase.Context
) {
    /**
     * PeerConnectionFactory.initialize has to run before builder(), so both calls sit in the lazy
     * block and run once, on first use. The video encoder and decoder share the EGL context passed
     * to the constructor.
     */
    private val factory: PeerConnectionFactory by lazy {
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context.applicationContext).createInitializationOptions()
        )
        PeerConnectionFactory.builder()
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBaseContext))
            .createPeerConnectionFactory()
    }

    /**
     * Null until initPeerConnection has run and again after close. Only this class can set it.
     */
    var peerConnection: PeerConnection? = null
        private set
    /**
     * Kept so close can stop and dispose of the camera that startVideoTrack opened.
     */
    private var videoCapturer: CameraVideoCapturer? = null
    /**
     * The capture thread's helper, also kept only for close.
     */
    private var surfaceTextureHelper: SurfaceTextureHelper? = null

    // Both sides ask for audio and video, whatever they send themselves.
    private val sdpConstraints = MediaConstraints().apply {
        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
    }

    fun initPeerConnection() {
        // The only ICE server is one STUN server.
        val iceServers = listOf(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer())
        // Every connection event, such as new ICE candidates or remote tracks, goes to the
        // observer passed in.
        peerConnection = factory.createPeerConnection(PeerConnection.RTCConfiguration(iceServers), observer)
    }

    /**
     * Each call makes a new audio source with empty constraints and a new track on it.
     */
    fun startAudioTrack(): AudioTrack =
        factory.createAudioTrack("ARDAMSa0", factory.createAudioSource(MediaConstraints()))

    /** The front camera (else the first one) at 1280x720, 30 fps; null when the device has none. */
    fun startVideoTrack(context: Context): VideoTrack? {
        val enumerator = Camera2Enumerator(context)
        // Takes the front camera first, then the first camera listed; with none at all the method
        // returns null and opens nothing.
        val device = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
            ?: enumerator.deviceNames.firstOrNull() ?: return null
        val capturer = enumerator.createCapturer(device, null)
        val source = factory.createVideoSource(false)
        // Frames are captured on the helper's own thread, which shares the same EGL context as the
        // codecs.
        surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglBaseContext)
        // The capturer feeds the source through its capturerObserver, so the track made below
        // carries these frames.
        capturer.initialize(surfaceTextureHelper, context, source.capturerObserver)
        capturer.startCapture(1280, 720, 30)
        videoCapturer = capturer
        return factory.createVideoTrack("ARDAMSv0", source)
    }

    /**
     * This call and the four below it do nothing if initPeerConnection has not run or close
     * already has. In that case the SdpObserver is never called.
     */
    fun createOffer(sdpObserver: SdpObserver) { peerConnection?.createOffer(sdpObserver, sdpConstraints) }

    fun createAnswer(sdpObserver: SdpObserver) { peerConnection?.createAnswer(sdpObserver, sdpConstraints) }

    /**
     * org.webrtc takes the observer first; these wrappers take the description first.
     */
    fun setLocalDescription(desc: SessionDescription, sdpObserver: SdpObserver) { peerConnection?.setLocalDescription(sdpObserver, desc) }

    fun setRemoteDescription(desc: SessionDescription, sdpObserver: SdpObserver) { peerConnection?.setRemoteDescription(sdpObserver, desc) }

    fun addIceCandidate(candidate: IceCandidate) { peerConnection?.addIceCandidate(candidate) }

    /**
     * Stops capture before disposing of the capturer and then its texture helper, and closes the
     * connection last.
     */
    fun close() {
        videoCapturer?.stopCapture()
        videoCapturer?.dispose()
        surfaceTextureHelper?.dispose()
        peerConnection?.close()
        // Once this is null, later signalling calls do nothing.
        peerConnection = null
    }
}
