package ru.fenrivan.camera.data.api.dto

import kotlinx.serialization.Serializable

/**
 * Ответ бэкенда на отправленное событие движения.
 */
@Serializable
data class PostMotionEventResponse(
    /** Идентификатор зарегистрированного события. */
    val id: String,
    /** Время создания. */
    val createdAt: String,
)
