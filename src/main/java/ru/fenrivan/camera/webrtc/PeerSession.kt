package ru.fenrivan.camera.webrtc

import ru.fenrivan.camera.BuildConfig

import android.content.Context

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

import org.webrtc.AudioTrack
import org.webrtc.CameraVideoCapturer
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack

import ru.fenrivan.camera.data.api.dto.TurnCredentialsDto
import ru.fenrivan.camera.data.logging.ClientLogger
import ru.fenrivan.camera.data.storage.VideoQuality

/**
 * Wraps one [PeerConnection]: owns the local capture (camera+mic for `role=camera`,
 * recvonly transceivers for `role=viewer`) and exposes remote tracks via callbacks.
 *
 * Lifecycle:
 *   PeerSession(role=viewer, deviceId=C) -> start() -> sends offer  -> recvs answer + ICE
 *   PeerSession(role=camera, deviceId=V) -> start() -> recvs offer  -> sends answer + ICE
 *
 * Inbound signaling for this peer is passed to [handleSignaling].
 */
class PeerSession(
    private val appContext: Context,
    private val engine: RtcEngine,
    private val signaling: Signaling,
    private val role: Signaling.Role,
    val remoteDeviceId: String,
    private val turn: TurnCredentialsDto,
    private val stunUrl: String = BuildConfig.STUN_URL,
    // onRemoteVideoTrack / onRemoteAudioTrack are invoked from the PeerConnection
    // observer callback, not from the caller's dispatcher.
    var onRemoteVideoTrack: ((VideoTrack) -> Unit)? = null,
    var onRemoteAudioTrack: ((AudioTrack) -> Unit)? = null,
    /**
     * Fires once a local video track has been attached.
     */
    var onLocalVideoTrack: ((VideoTrack) -> Unit)? = null,
    /**
     * Pre-created local capture state shared with this [PeerSession] from outside.
     * When set, [start] for the CAMERA role will NOT open the camera itself — it
     * just attaches the existing capturer/tracks via [PeerConnection.addTrack].
     * The caller owns disposal of [sharedLocalMedia]; [PeerSession.dispose] leaves
     * the capture pipeline running.
     */
    private val sharedLocalMedia: LocalCameraMedia? = null,
    /**
     * Bitrate cap for the outbound video sender.
     */
    private var videoQuality: VideoQuality = VideoQuality.DEFAULT,
) {
    sealed interface State {
        data object Idle : State
        data object Connecting : State
        data object Connected : State
        data object Reconnecting : State
        data class Failed(val reason: String) : State
        data object Closed : State
    }

    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state.asStateFlow()
    /**
     * False until setupCameraTracks mirrors the capture's actual facing.
     */
    private val _isFrontCamera = MutableStateFlow(false)
    val isFrontCamera: StateFlow<Boolean> = _isFrontCamera.asStateFlow()

    private var peerConnection: PeerConnection? = null
    private var videoCapturer: CameraVideoCapturer? = null
    private var surfaceTextureHelper: org.webrtc.SurfaceTextureHelper? = null
    private var videoSource: org.webrtc.VideoSource? = null
    private var localVideoTrack: VideoTrack? = null
    private var audioSource: org.webrtc.AudioSource? = null
    private var localAudioTrack: AudioTrack? = null
    /**
     * Viewer-side PTT audio transceiver. Reserved recvonly at PC creation; switched
     * to send/receive lazily when PTT is first requested (see [startPttNegotiation]).
     */
    private var pttAudioTransceiver: org.webrtc.RtpTransceiver? = null
    /** Set true after the renegotiated answer for the PTT m-line has been applied. */
    @Volatile private var pttNegotiated = false
    /** One-shot callback invoked when PTT renegotiation completes. */
    @Volatile private var pttNegotiatedCallback: (() -> Unit)? = null

    private var disposed = false

    fun start() {
        if (disposed) return
        _state.value = State.Connecting
        val config = buildConfig()
        // pcObserver is declared further down but is initialised during construction, so it is
        // already set when start() runs.
        val pc = engine.factory.createPeerConnection(config, pcObserver)
        if (pc == null) {
            ClientLogger.error(TAG, "PeerConnection.create returned null (role=$role)")
            _state.value = State.Failed("PeerConnection create failed")
            return
        }
        peerConnection = pc

        when (role) {
            Signaling.Role.CAMERA -> setupCameraTracks(pc)
            Signaling.Role.VIEWER -> {
                // Reserve a recvonly video transceiver — remote tracks arrive via
                // onAddTrack. The viewer then sends the offer.
                pc.addTransceiver(
                    MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
                    RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY),
                )
                // Reserve the PTT audio m-line now as `recvonly` so the offer always
                // advertises audio; [startPttNegotiation] later attaches a local
                // track to it.
                pttAudioTransceiver = pc.addTransceiver(
                    MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO,
                    RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY),
                )
                createOfferAndSend()
            }
        }
    }

    private fun buildConfig(): PeerConnection.RTCConfiguration {
        val iceServers = mutableListOf<PeerConnection.IceServer>()
        // STUN — single entry.
        iceServers += PeerConnection.IceServer.builder(stunUrl).createIceServer()
        // TURN — one server per URL, all sharing the same credentials.
        for (url in turn.urls) {
            // Every TURN URL gets its own entry with the same username and credential. An empty
            // url list leaves only the STUN server.
            iceServers += PeerConnection.IceServer.builder(url)
                .setUsername(turn.username)
                .setPassword(turn.credential)
                .createIceServer()
        }
        return PeerConnection.RTCConfiguration(iceServers).apply {
            // All m-lines share one transport, and RTCP must be multiplexed on it.
            bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
            rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
            // UNIFIED_PLAN is required for the transceiver API used for the viewer's recvonly
            // m-lines and for PTT.
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            // Gathering continues after the first pass. New candidates keep flowing to the peer
            // through onIceCandidate.
            continualGatheringPolicy =
                PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            // Key type of the DTLS certificate this connection generates.
            keyType = PeerConnection.KeyType.ECDSA
        }
    }

    private fun setupCameraTracks(pc: PeerConnection) {
        // Shared-capture path: a long-lived LocalCameraMedia was handed in via
        // [sharedLocalMedia]. Reuse its capturer/tracks so the camera stays open.
        sharedLocalMedia?.let { m ->
            videoCapturer = m.capturer
            surfaceTextureHelper = m.surfaceTextureHelper
            videoSource = m.videoSource
            audioSource = m.audioSource
            localVideoTrack = m.videoTrack
            localAudioTrack = m.audioTrack
            // Mirror the shared capture's facing-mode into this session's flow.
            _isFrontCamera.value = m.isFrontCamera.value
            // Listeners receive the local track before it is added to the connection.
            onLocalVideoTrack?.invoke(m.videoTrack)
            pc.addTrack(m.videoTrack, listOf(STREAM_ID))
            pc.addTrack(m.audioTrack, listOf(STREAM_ID))
            // The cap must come after addTrack, because the video sender only exists once the
            // track has been added.
            applyVideoBitrateCap(pc)
            return
        }

        // LocalCameraMedia is created with the current videoQuality, which may already reflect an
        // earlier updateVideoQuality call.
        val media = LocalCameraMedia.create(appContext, engine, videoQuality)
        if (media == null) {
            ClientLogger.error(TAG, "LocalCameraMedia.create failed — cannot open camera")
            // The connection stays open, but no local tracks are attached.
            _state.value = State.Failed("Cannot open camera")
            return
        }
        videoCapturer = media.capturer
        surfaceTextureHelper = media.surfaceTextureHelper
        videoSource = media.videoSource
        audioSource = media.audioSource
        localVideoTrack = media.videoTrack
        localAudioTrack = media.audioTrack
        // Mirror the capture's facing-mode into this session's flow.
        _isFrontCamera.value = media.isFrontCamera.value
        onLocalVideoTrack?.invoke(media.videoTrack)
        pc.addTrack(media.videoTrack, listOf(STREAM_ID))
        pc.addTrack(media.audioTrack, listOf(STREAM_ID))
        // Same ordering as the shared path: the cap is applied after addTrack, once the sender
        // exists.
        applyVideoBitrateCap(pc)
    }

    /**
     * Applies [videoQuality] as an upper bitrate cap (`maxBitrateBps`) on the
     * local video sender.
     */
    private fun applyVideoBitrateCap(pc: PeerConnection) {
        // Only a sender whose track kind is "video" is capped. The viewer's recvonly senders have
        // no track, so they never match.
        val sender = pc.senders.firstOrNull { it.track()?.kind() == "video" } ?: run {
            ClientLogger.warn(TAG, "applyVideoBitrateCap: no video sender — skipped")
            return
        }
        try {
            // A null parameters object skips the cap silently, without a warning.
            val params = sender.getParameters() ?: return
            // kbps to bps. For example, 1500 kbps becomes 1_500_000. Every encoding gets the same
            // cap, so simulcast layers are not capped separately.
            val capBps = videoQuality.maxBitrateKbps * 1000
            params.encodings.forEach { enc ->
                enc.maxBitrateBps = capBps
            }
            val ok = sender.setParameters(params)
            if (!ok) {
                ClientLogger.warn(TAG, "setParameters returned false (quality=${videoQuality.name})")
            }
        } catch (t: Throwable) {
            ClientLogger.warn(TAG, "applyVideoBitrateCap failed", t)
        }
    }

    /**
     * Live-update the camera quality on an already-running [PeerSession].
     *
     * Stores the new quality and pushes the new bitrate cap into the running
     * video sender via `RtpSender.setParameters`. Does nothing further when
     * there is no peer connection or no video sender yet. Failures are logged
     * but never propagate.
     */
    fun updateVideoQuality(newQuality: VideoQuality) {
        // Stored before the early returns, so a session without a connection or sender still picks
        // up the new quality in setupCameraTracks and applyVideoBitrateCap.
        videoQuality = newQuality
        val pc = peerConnection ?: return
        val sender = pc.senders.firstOrNull { it.track()?.kind() == "video" } ?: return
        val params = sender.getParameters() ?: return
        val capBps = newQuality.maxBitrateKbps * 1000
        params.encodings.forEach { enc ->
            enc.maxBitrateBps = capBps
        }
        val ok = try {
            sender.setParameters(params)
        } catch (t: Throwable) {
            ClientLogger.warn(TAG, "updateVideoQuality setParameters threw", t)
            return
        }
        if (!ok) {
            ClientLogger.warn(TAG, "updateVideoQuality setParameters returned false (quality=${newQuality.name})")
        } else {
            android.util.Log.d(TAG, "updateVideoQuality applied: ${newQuality.name} (${capBps / 1000} kbps)")
        }
    }

    // ── PTT (viewer-only) ─────────────────────────────────────────────────────

    /**
     * Attach a microphone audio track to the PTT transceiver, switch it to
     * send/receive and trigger a fresh offer/answer.
     *
     * Returns false for non-viewer roles, after dispose, or when the track could
     * not be attached. If negotiation has already completed, [onNegotiated] is
     * invoked immediately; if it is in progress, [onNegotiated] replaces the
     * pending callback. Otherwise [onNegotiated] fires once the answer has been
     * applied.
     */
    fun startPttNegotiation(onNegotiated: () -> Unit): Boolean {
        if (role != Signaling.Role.VIEWER || disposed) return false
        // Once negotiated, the callback runs synchronously on the caller's thread and no new offer
        // is made.
        if (pttNegotiated) {
            onNegotiated()
            return true
        }
        // A non-null callback means an offer for PTT is outstanding. Only a successfully applied
        // answer or dispose() clears it.
        if (pttNegotiatedCallback != null) {
            // Already in progress; replace the callback so the most recent caller wins.
            pttNegotiatedCallback = onNegotiated
            return true
        }
        val transceiver = pttAudioTransceiver ?: return false
        // The viewer's mic track is created once. If attaching fails, both objects are disposed
        // and nothing is stored, so a later call starts from scratch.
        if (localAudioTrack == null) {
            val aSource = engine.factory.createAudioSource(audioConstraints())
            val aTrack = engine.factory.createAudioTrack(VIEWER_AUDIO_TRACK_ID, aSource)
            val attached = runCatching {
                aTrack.setEnabled(false) // disabled until the user presses TALK
                // takeOwnership is false, so the sender never disposes this track. The session
                // keeps it in localAudioTrack and releases it itself in dispose().
                val sent = transceiver.sender.setTrack(aTrack, false)
                if (!sent) error("sender.setTrack returned false")
                val ok = transceiver.setDirection(org.webrtc.RtpTransceiver.RtpTransceiverDirection.SEND_RECV)
                if (!ok) error("setDirection(SEND_RECV) returned false")
            }.onFailure { e ->
                ClientLogger.warn(TAG, "PTT track attach failed", e)
                // On any failure the new track and source are released here, because neither has
                // been stored in a field yet.
                runCatching { aTrack.dispose() }
                runCatching { aSource.dispose() }
            }.isSuccess
            if (!attached) return false
            audioSource = aSource
            localAudioTrack = aTrack
        }
        // Set before the offer goes out, so the answer that completes this renegotiation finds it.
        // It is also the in-progress marker checked above.
        pttNegotiatedCallback = onNegotiated
        createOfferAndSend()
        return true
    }

    /**
     * Toggle the TALK button. Returns true if the track's enabled state was set
     * without error (false for non-viewer roles, after dispose, or without a
     * local audio track).
     */
    fun setPttTalking(active: Boolean): Boolean {
        if (role != Signaling.Role.VIEWER || disposed) return false
        val track = localAudioTrack ?: return false
        // Enabling only gates the local track. It can be toggled before negotiation completes.
        return runCatching { track.setEnabled(active) }.onFailure { e ->
            ClientLogger.warn(TAG, "PTT setEnabled($active) failed", e)
        }.isSuccess
    }

    fun isPttNegotiated(): Boolean = pttNegotiated

    /**
     * Toggle front/back camera. Uses the shared [LocalCameraMedia] when present,
     * otherwise the session's own capturer; no-op when there is neither.
     */
    fun switchCamera() {
        // Shared-capture path: route through LocalCameraMedia so its facing-mode
        // tracking and _isFrontCamera stay in sync.
        sharedLocalMedia?.let { m ->
            m.switchCamera { front -> _isFrontCamera.value = front }
            return
        }
        val capturer = videoCapturer ?: return
        capturer.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
            override fun onCameraSwitchDone(isFrontCamera: Boolean) {
                // The flow changes only on success. A failed switch leaves the previous value.
                _isFrontCamera.value = isFrontCamera
            }
            override fun onCameraSwitchError(errorDescription: String?) {
                ClientLogger.warn(TAG, "Camera switch failed: $errorDescription")
            }
        })
    }

    private fun createOfferAndSend() {
        val pc = peerConnection ?: return
        // Empty constraints: the offer's media directions come entirely from the transceivers and
        // tracks already added.
        val constraints = MediaConstraints()
        pc.createOffer(object : SdpObserver {
            override fun onCreateSuccess(sdp: SessionDescription) {
                pc.setLocalDescription(SetLocalObserver { ok ->
                    if (ok) {
                        // The offer is signalled only after the local description has been
                        // applied. If that fails, nothing is sent.
                        signaling.send("offer", remoteDeviceId, sdpToJson(sdp))
                    } else {
                        _state.value = State.Failed("setLocalDescription failed (offer)")
                    }
                }, sdp)
            }
            override fun onCreateFailure(error: String?) {
                _state.value = State.Failed("createOffer failed: $error")
            }
            override fun onSetSuccess() = Unit
            override fun onSetFailure(error: String?) = Unit
        }, constraints)
    }

    /** Apply an incoming signaling message. */
    fun handleSignaling(msg: Signaling.Inbound) {
        when (msg) {
            is Signaling.Inbound.Offer -> {
                // The camera only answers offers and the viewer only accepts answers. A message
                // for the other role is dropped without a state change.
                if (role != Signaling.Role.CAMERA) return
                applyRemoteOfferAndAnswer(msg.payload)
            }
            is Signaling.Inbound.Answer -> {
                if (role != Signaling.Role.VIEWER) return
                applyRemoteAnswer(msg.payload)
            }
            is Signaling.Inbound.Ice -> applyRemoteIce(msg.payload)
            else -> Unit
        }
    }

    private fun applyRemoteOfferAndAnswer(payload: JsonElement) {
        val pc = peerConnection ?: return
        val sdp = jsonToSdp(payload) ?: run {
            _state.value = State.Failed("malformed offer")
            return
        }
        // The answer is created only after the remote offer has been applied. If applying fails,
        // the session stops at Failed and no answer is sent.
        pc.setRemoteDescription(SetRemoteObserver { ok ->
            if (!ok) {
                _state.value = State.Failed("setRemoteDescription(offer) failed")
                return@SetRemoteObserver
            }
            pc.createAnswer(object : SdpObserver {
                override fun onCreateSuccess(answer: SessionDescription) {
                    pc.setLocalDescription(SetLocalObserver { res ->
                        if (res) signaling.send(
                            "answer", remoteDeviceId, sdpToJson(answer),
                        )
                        else _state.value = State.Failed("setLocalDescription(answer) failed")
                    }, answer)
                }
                override fun onCreateFailure(error: String?) {
                    _state.value = State.Failed("createAnswer failed: $error")
                }
                override fun onSetSuccess() = Unit
                override fun onSetFailure(error: String?) = Unit
            }, MediaConstraints())
        }, sdp)
    }

    private fun applyRemoteAnswer(payload: JsonElement) {
        val pc = peerConnection ?: return
        val sdp = jsonToSdp(payload) ?: run {
            _state.value = State.Failed("malformed answer")
            return
        }
        pc.setRemoteDescription(SetRemoteObserver { ok ->
            if (!ok) {
                _state.value = State.Failed("setRemoteDescription(answer) failed")
                return@SetRemoteObserver
            }
            // If this answer was for a PTT renegotiation, fire the pending callback.
            pttNegotiatedCallback?.let { cb ->
                pttNegotiatedCallback = null
                // The callback is cleared and the flag set before the callback runs. If the
                // callback calls startPttNegotiation again, it sees pttNegotiated and is invoked
                // at once instead of starting another offer.
                pttNegotiated = true
                runCatching { cb() }.onFailure { e ->
                    ClientLogger.warn(TAG, "PTT negotiated callback crashed", e)
                }
            }
        }, sdp)
    }

    private fun applyRemoteIce(payload: JsonElement) {
        val pc = peerConnection ?: return
        val obj = payload as? JsonObject ?: return
        // A candidate without a candidate string or an sdpMid is dropped silently.
        val candidate = obj["candidate"]?.jsonPrimitive?.contentOrNull ?: return
        val mid = obj["sdpMid"]?.jsonPrimitive?.contentOrNull ?: return
        // sdpMLineIndex arrives as JSON int. Drop the candidate if the field
        // is missing or non-numeric rather than defaulting it.
        val mLine = obj["sdpMLineIndex"]?.jsonPrimitive?.intOrNull ?: run {
            ClientLogger.warn(
                TAG,
                "Dropping ICE candidate with non-int sdpMLineIndex: ${obj["sdpMLineIndex"]}",
            )
            return
        }
        // The argument order follows the IceCandidate constructor: mid, m-line index, then the
        // candidate string.
        pc.addIceCandidate(IceCandidate(mid, mLine, candidate))
    }

    fun dispose() {
        if (disposed) return
        disposed = true
        // Shared capture: do NOT stop/dispose capturer + sources / tracks —
        // the LocalCameraMedia owner tears them down. Only our local references
        // are cleared below.
        if (sharedLocalMedia == null) {
            // Only InterruptedException from stopCapture is swallowed. Any other exception
            // propagates and the teardown below it does not run.
            try { videoCapturer?.stopCapture() } catch (_: InterruptedException) { /* best-effort */ }
            // The capturer is stopped and disposed before its SurfaceTextureHelper and the sources
            // it feeds.
            videoCapturer?.dispose()
            surfaceTextureHelper?.dispose()
            // PTT audio track: disposal errors are swallowed.
            if (role == Signaling.Role.VIEWER) {
                pttNegotiatedCallback = null
                localAudioTrack?.let { runCatching { it.dispose() } }
                localAudioTrack = null
            }
            videoSource?.dispose()
            audioSource?.dispose()
        }
        // In the shared case only these references are dropped. The capture objects stay alive for
        // their owner.
        videoCapturer = null
        surfaceTextureHelper = null
        videoSource = null
        audioSource = null
        localVideoTrack = null
        localAudioTrack = null
        pttAudioTransceiver = null
        // close() comes before dispose(), and the field is nulled so later calls return early.
        peerConnection?.close()
        peerConnection?.dispose()
        peerConnection = null
        _state.value = State.Closed
    }

    // ── PeerConnection.Observer ──────────────────────────────────────────────

    private val pcObserver = object : PeerConnection.Observer {
        override fun onSignalingChange(state: PeerConnection.SignalingState) {
            android.util.Log.d(TAG, "signalingState=$state")
        }
        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
            android.util.Log.d(TAG, "iceConnectionState=$state")
            when (state) {
                PeerConnection.IceConnectionState.CONNECTED,
                PeerConnection.IceConnectionState.COMPLETED -> _state.value = State.Connected
                PeerConnection.IceConnectionState.DISCONNECTED -> _state.value = State.Reconnecting
                // Checking during the first connect keeps Connecting; only a later one is a reconnect.
                PeerConnection.IceConnectionState.CHECKING ->
                    if (_state.value != State.Connecting) _state.value = State.Reconnecting
                PeerConnection.IceConnectionState.FAILED -> {
                    ClientLogger.error(
                        TAG,
                        "ICE connection failed (role=$role peer=$remoteDeviceId)",
                    )
                    _state.value = State.Failed("ICE failed")
                }
                // Close can also come from the connection itself. dispose() sets Closed again
                // afterwards.
                PeerConnection.IceConnectionState.CLOSED -> _state.value = State.Closed
                else -> Unit
            }
        }
        override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) = Unit
        override fun onIceCandidate(candidate: IceCandidate) {
            // The field names and the integer sdpMLineIndex match what applyRemoteIce reads on the
            // other side.
            val payload = buildJsonObject {
                put("candidate", JsonPrimitive(candidate.sdp))
                put("sdpMid", JsonPrimitive(candidate.sdpMid))
                put("sdpMLineIndex", JsonPrimitive(candidate.sdpMLineIndex))
            }
            signaling.send("ice", remoteDeviceId, payload)
        }
        override fun onIceCandidatesRemoved(candidates: Array<IceCandidate>?) = Unit
        override fun onAddStream(stream: org.webrtc.MediaStream?) = Unit
        override fun onRemoveStream(stream: org.webrtc.MediaStream?) = Unit
        override fun onDataChannel(dc: org.webrtc.DataChannel?) = Unit
        override fun onRenegotiationNeeded() {
            // Only logged: PC is single-shot for the lifetime of a session.
            android.util.Log.d(TAG, "renegotiation needed (ignored — single-shot session)")
        }
        override fun onAddTrack(
            receiver: org.webrtc.RtpReceiver?,
            mediaStreams: Array<out org.webrtc.MediaStream>?,
        ) {
            // A null receiver or track is ignored. Tracks that are neither video nor audio are
            // ignored as well.
            val track = receiver?.track() ?: return
            when (track) {
                is VideoTrack -> onRemoteVideoTrack?.invoke(track)
                is AudioTrack -> onRemoteAudioTrack?.invoke(track)
            }
        }
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private fun sdpToJson(sdp: SessionDescription): JsonElement = buildJsonObject {
        // canonicalForm gives lowercase "offer", "answer" or "pranswer". jsonToSdp lowercases
        // before matching, so it accepts any case.
        put("type", JsonPrimitive(sdp.type.canonicalForm()))
        put("sdp", JsonPrimitive(sdp.description))
    }

    private fun jsonToSdp(payload: JsonElement): SessionDescription? {
        val obj = payload as? JsonObject ?: return null
        val type = obj["type"]?.jsonPrimitive?.contentOrNull ?: return null
        val sdp = obj["sdp"]?.jsonPrimitive?.contentOrNull ?: return null
        // Any other type makes this return null, which callers report as a malformed offer or
        // answer.
        val sdpType = when (type.lowercase()) {
            "offer" -> SessionDescription.Type.OFFER
            "answer" -> SessionDescription.Type.ANSWER
            "pranswer" -> SessionDescription.Type.PRANSWER
            else -> return null
        }
        return SessionDescription(sdpType, sdp)
    }

    private fun audioConstraints(): MediaConstraints {
        val constraints = MediaConstraints()
        // All four audio processing options are passed as mandatory constraints to the PTT audio
        // source.
        constraints.mandatory.add(MediaConstraints.KeyValuePair("googEchoCancellation", "true"))
        constraints.mandatory.add(MediaConstraints.KeyValuePair("googAutoGainControl", "true"))
        constraints.mandatory.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "true"))
        constraints.mandatory.add(MediaConstraints.KeyValuePair("googHighpassFilter", "true"))
        return constraints
    }

    /**
     * SdpObserver for `setLocalDescription` calls that reports set success or
     * failure to a lambda.
     */
    internal class SetLocalObserver(
        private val cb: (Boolean) -> Unit,
    ) : SdpObserver {
        override fun onCreateSuccess(description: SessionDescription?) = Unit
        override fun onSetSuccess() = cb(true)
        /**
         * Create failures are reported as false too, so a create-path error cannot be mistaken for
         * success.
         */
        override fun onCreateFailure(error: String?) = cb(false)
        override fun onSetFailure(error: String?) = cb(false)
    }

    private class SetRemoteObserver(
        private val cb: (Boolean) -> Unit,
    ) : SdpObserver {
        override fun onCreateSuccess(description: SessionDescription?) = Unit
        override fun onSetSuccess() = cb(true)
        override fun onCreateFailure(error: String?) = cb(false)
        override fun onSetFailure(error: String?) = cb(false)
    }

    companion object {
        private const val STREAM_ID = "cam-stream"
        private const val VIDEO_TRACK_ID = "cam-video"
        private const val AUDIO_TRACK_ID = "cam-audio"
        private const val VIEWER_AUDIO_TRACK_ID = "cam-viewer-audio"
        private const val TAG = "PeerSession"
    }
}
