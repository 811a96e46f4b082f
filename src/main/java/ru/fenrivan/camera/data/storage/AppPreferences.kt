/*
 * Stores app settings in one private SharedPreferences file: onboarding and hint flags, the device
 * role with its camera id and name, video quality, home layout, per-device motion sensitivity and
 * several toggles. Enums are stored by name and read back with valueOf inside runCatching, so a
 * missing or unknown name gives null or a default instead of throwing. Every write goes through
 * apply, which returns before the data reaches disk. videoQualityChanges turns the change listener
 * into a Flow.
 */
package ru.fenrivan.camera.data.storage

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

class AppPreferences(context: Context) {
    private val prefs =
        context.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    fun isOnboardingShown(): Boolean = prefs.getBoolean(KEY_ONBOARDING_SHOWN, false)

    fun markOnboardingShown() {
        prefs.edit().putBoolean(KEY_ONBOARDING_SHOWN, true).apply()
    }

    /**
     * Returns null when no role is saved or the stored string is not a DeviceRole name.
     */
    fun loadRole(): DeviceRole? =
        prefs.getString(KEY_ROLE, null)?.let { runCatching { DeviceRole.valueOf(it) }.getOrNull() }

    fun loadCameraDeviceId(): String? = prefs.getString(KEY_CAMERA_DEVICE_ID, null)

    fun loadCameraDeviceName(): String? = prefs.getString(KEY_CAMERA_DEVICE_NAME, null)

    /**
     * The role strings here are literals that loadRole parses with DeviceRole.valueOf, so they
     * must match the constant names exactly.
     */
    fun saveCamera(deviceId: String, name: String) {
        prefs.edit()
            .putString(KEY_ROLE, "CAMERA")
            .putString(KEY_CAMERA_DEVICE_ID, deviceId)
            .putString(KEY_CAMERA_DEVICE_NAME, name)
            .apply()
    }

    /**
     * Removing the camera id and name means a later loadCameraDeviceId returns null instead of an
     * old camera.
     */
    fun saveMonitor() {
        prefs.edit()
            .putString(KEY_ROLE, "MONITOR")
            .remove(KEY_CAMERA_DEVICE_ID)
            .remove(KEY_CAMERA_DEVICE_NAME)
            .apply()
    }

    fun clearRole() {
        prefs.edit()
            .remove(KEY_ROLE)
            .remove(KEY_CAMERA_DEVICE_ID)
            .remove(KEY_CAMERA_DEVICE_NAME)
            .apply()
    }

    /**
     * Falls back to VideoQuality.DEFAULT when nothing or an unknown name is stored.
     */
    fun loadVideoQuality(): VideoQuality =
        prefs.getString(KEY_VIDEO_QUALITY, null)
            ?.let { runCatching { VideoQuality.valueOf(it) }.getOrNull() }
            ?: VideoQuality.DEFAULT

    fun saveVideoQuality(quality: VideoQuality) {
        prefs.edit().putString(KEY_VIDEO_QUALITY, quality.name).apply()
    }

    fun saveCameraDeviceName(name: String) {
        prefs.edit().putString(KEY_CAMERA_DEVICE_NAME, name).apply()
    }

    /** Чувствительность детектора движения для устройства, 1..10. */
    fun loadMotionSensitivity(deviceId: String): Int =
        prefs.getInt(KEY_MOTION_SENSITIVITY_PREFIX + deviceId, 5)

    /**
     * Each device has its own key, e.g. id "abc" uses "motion_sensitivity_abc"; values are
     * clamped, so 0 is stored as 1 and 15 as 10, and a device never saved reads 5.
     */
    fun saveMotionSensitivity(deviceId: String, value: Int) {
        prefs.edit().putInt(KEY_MOTION_SENSITIVITY_PREFIX + deviceId, value.coerceIn(1, 10)).apply()
    }

    /**
     * Push, motion-alert and clip-audio toggles all read true until saved otherwise.
     */
    fun loadPushEnabled(): Boolean = prefs.getBoolean(KEY_PUSH_ENABLED, true)
    fun savePushEnabled(enabled: Boolean) = prefs.edit().putBoolean(KEY_PUSH_ENABLED, enabled).apply()

    fun loadMotionAlertsEnabled(): Boolean = prefs.getBoolean(KEY_MOTION_ALERTS_ENABLED, true)
    fun saveMotionAlertsEnabled(enabled: Boolean) = prefs.edit().putBoolean(KEY_MOTION_ALERTS_ENABLED, enabled).apply()

    fun loadClipAudioEnabled(): Boolean = prefs.getBoolean(KEY_CLIP_AUDIO_ENABLED, true)
    fun saveClipAudioEnabled(enabled: Boolean) = prefs.edit().putBoolean(KEY_CLIP_AUDIO_ENABLED, enabled).apply()

    /** Изменения выбранного качества видео. */
    fun videoQualityChanges(): Flow<VideoQuality> = callbackFlow {
        // The listener fires for every key, but only video quality changes are sent; no current
        // value is emitted at start, so collectors read loadVideoQuality for the initial state.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { sp, key ->
            when (key) {
                KEY_VIDEO_QUALITY -> trySend(
                    sp.getString(KEY_VIDEO_QUALITY, null)
                        ?.let { runCatching { VideoQuality.valueOf(it) }.getOrNull() }
                        ?: VideoQuality.DEFAULT
                )
            }
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        // Unregistering when the flow closes stops the listener from outliving its collector.
        awaitClose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    /** Была ли показана подсказка «зажмите и говорите». */
    fun isPttHintShown(): Boolean = prefs.getBoolean(KEY_PTT_HINT_SHOWN, false)
    fun markPttHintShown() = prefs.edit().putBoolean(KEY_PTT_HINT_SHOWN, true).apply()

    /**
     * Falls back to GRID when nothing or an unknown name is stored.
     */
    fun loadHomeLayout(): HomeLayout =
        prefs.getString(KEY_HOME_LAYOUT, null)
            ?.let { runCatching { HomeLayout.valueOf(it) }.getOrNull() }
            ?: HomeLayout.GRID

    fun saveHomeLayout(layout: HomeLayout) {
        prefs.edit().putString(KEY_HOME_LAYOUT, layout.name).apply()
    }

    companion object {
        /**
         * Changing the file name or any key string below makes earlier saved values unreadable.
         */
        private const val FILE_NAME = "fenrivan_app"
        private const val KEY_ONBOARDING_SHOWN = "onboarding_shown"
        private const val KEY_ROLE = "role"
        private const val KEY_CAMERA_DEVICE_ID = "camera_device_id"
        private const val KEY_CAMERA_DEVICE_NAME = "camera_device_name"
        private const val KEY_VIDEO_QUALITY = "video_quality"
        private const val KEY_HOME_LAYOUT = "home_layout"
        private const val KEY_PTT_HINT_SHOWN = "ptt_hint_shown"
        private const val KEY_MOTION_SENSITIVITY_PREFIX = "motion_sensitivity_"
        private const val KEY_PUSH_ENABLED = "push_enabled"
        private const val KEY_MOTION_ALERTS_ENABLED = "motion_alerts_enabled"
        private const val KEY_CLIP_AUDIO_ENABLED = "clip_audio_enabled"
    }
}
