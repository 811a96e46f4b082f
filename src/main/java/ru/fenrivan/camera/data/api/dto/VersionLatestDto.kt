/*
 * Serializable description of the latest release; when decoded, only versionCode, versionName and
 * url must be present, and any missing optional field becomes null.
 */
package ru.fenrivan.camera.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class VersionLatestDto(
    val versionCode: Int,
    val versionName: String,
    val url: String,
    val size: Long? = null,
    val sha256: String? = null,
    val changelog: String? = null,
    val releasedAt: String? = null,
    val minSupportedVersionCode: Int? = null,
)
