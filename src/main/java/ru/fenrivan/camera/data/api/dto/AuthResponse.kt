/*
 * Serializable authentication result: a UserDto plus required access and refresh strings.
 */
package ru.fenrivan.camera.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(
  val user: UserDto,
  val access: String,
  val refresh: String
)
