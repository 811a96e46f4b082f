/*
 * Routes each message from the signaling inbound stream to the camera view model. Offers go to the
 * view model to start a session. ICE candidates, peer-offline and quality changes act only when
 * their sender matches the current session's remote device. Teardown, saving the quality and
 * status updates all write shared fields on the view model, in the order messages arrive in the
 * collecting coroutine.
 */
package ru.fenrivan.camera.ui.camera

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import ru.fenrivan.camera.FenrivanApplication
import ru.fenrivan.camera.data.api.dto.TurnCredentialsDto
import ru.fenrivan.camera.data.logging.ClientLogger
import ru.fenrivan.camera.data.storage.VideoQuality
import ru.fenrivan.camera.webrtc.Signaling

/**
 * [FlowCollector] for the signaling inbound stream, used by [collectInbound].
 */
internal class InboundCollector(
    private val model: CameraViewModel,
    private val signaling: Signaling,
    private val fetchedTurn: TurnCredentialsDto,
    private val launchScope: CoroutineScope,
) : FlowCollector<Signaling.Inbound> {
    /**
     * Called once per inbound message, in arrival order; each message type has its own branch
     * below.
     */
    override suspend fun emit(msg: Signaling.Inbound) {
        when (msg) {
            is Signaling.Inbound.Offer -> model.handleIncomingOffer(msg, signaling, fetchedTurn)

            is Signaling.Inbound.Ice -> {
                val s = model.session
                // Candidates from any device other than the session's remote peer are dropped, as
                // are candidates that arrive while no session exists.
                if (s != null && msg.from == s.remoteDeviceId) {
                    s.handleSignaling(msg)
                }
            }

            is Signaling.Inbound.PeerOffline -> {
                val s = model.session
                if (s != null && msg.peerId == s.remoteDeviceId) {
                    Log.d("CameraViewModel", "Viewer ${msg.peerId} went offline — tearing down session")
                    // The state job is cancelled before disposal so it stops observing the
                    // session. Session, speaker routing and stream start time are then cleared, so
                    // the next offer builds everything again.
                    model.sessionStateJob?.cancel()
                    s.dispose()
                    model.session = null
                    model.speakerRouter.release()
                    model.streamStartedAtMs = 0L
                    model._state.update {
                        it.copy(
                            status = "Ожидание зрителя",
                            isStreaming = false,
                        )
                    }
                }
            }

            is Signaling.Inbound.SetQuality -> {
                val s = model.session
                // An unknown preset name makes valueOf throw, and runCatching turns that into
                // null.
                val q = runCatching {
                    VideoQuality.valueOf(msg.quality)
                }.getOrNull()
                // A valid preset from a device other than the current viewer, or sent when no
                // session exists, is ignored without logging; only an unparsable name is reported.
                if (q != null && s != null && msg.from == s.remoteDeviceId) {
                    model.videoQuality = q
                    // The new quality is stored in the model, saved to preferences and applied to
                    // the live session, in that order.
                    model.appPreferences.saveVideoQuality(q)
                    s.updateVideoQuality(q)
                    Log.d("CameraViewModel", "Quality changed by monitor ${msg.from} -> ${q.name}")
                } else if (q == null) {
                    ClientLogger.warn(
                        "CameraViewModel",
                        "Unknown quality preset received: ${msg.quality}",
                    )
                }
            }

            is Signaling.Inbound.DeviceSettings -> {
                // Settings addressed to other devices are ignored.
                if (msg.deviceId == model.deviceId) {
                    model.applyServerSettings(msg.settings)
                }
            }

            is Signaling.Inbound.Error -> {
                // Only the status text changes; the session and the streaming flag are left as
                // they are.
                model._state.update { it.copy(status = "Ошибка сигналинга: ${msg.reason}") }
            }

            is Signaling.Inbound.SessionExpired -> {
                (model.app as FenrivanApplication).container.notifySessionExpired()
            }

            // The camera only answers offers; these need nothing from it.
            is Signaling.Inbound.AuthOk, is Signaling.Inbound.Online,
            is Signaling.Inbound.PeerOnline, is Signaling.Inbound.Answer -> Unit
        }
    }
}
