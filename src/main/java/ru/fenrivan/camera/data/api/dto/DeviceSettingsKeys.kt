/*
 * Key names for entries in the device settings JSON object.
 */
package ru.fenrivan.camera.data.api.dto

object DeviceSettingsKeys {
    const val MOTION_SENSITIVITY = "motionSensitivity"
    const val CLIP_AUDIO_ENABLED = "clipAudioEnabled"
}
