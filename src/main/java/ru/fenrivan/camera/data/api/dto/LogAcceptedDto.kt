/*
 * Serializable reply with one required integer, accepted; decoding fails if it is absent.
 */
package ru.fenrivan.camera.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class LogAcceptedDto(val accepted: Int)
