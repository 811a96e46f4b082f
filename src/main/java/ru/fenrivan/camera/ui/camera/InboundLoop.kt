/*
 * Binds an InboundCollector to this scope and suspends while it collects signaling messages, until
 * the flow ends or the scope is cancelled.
 */
package ru.fenrivan.camera.ui.camera

import kotlinx.coroutines.CoroutineScope
import ru.fenrivan.camera.data.api.dto.TurnCredentialsDto
import ru.fenrivan.camera.webrtc.Signaling

internal suspend fun CoroutineScope.collectInbound(
    signaling: Signaling,
    model: CameraViewModel,
    fetchedTurn: TurnCredentialsDto,
) {
    val collector = InboundCollector(
        model = model,
        signaling = signaling,
        fetchedTurn = fetchedTurn,
        launchScope = this,
    )
    signaling.inbound.collect(collector)
}
