package ru.fenrivan.camera.data.api.dto

import kotlinx.serialization.Serializable

/**
 * The server's answer to a snapshot upload; the app reads nothing from it.
 */
@Serializable
class SnapshotAck
