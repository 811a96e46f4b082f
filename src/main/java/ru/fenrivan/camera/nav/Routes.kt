/*
 * Holds the route strings for navigation. Patterns with {deviceId} or {eventId} are registered as
 * destinations, and each matching function fills in the id as-is. For example, camera("abc") gives
 * "camera/abc", which matches CAMERA.
 */
package ru.fenrivan.camera.nav

/**
 * Маршруты экранов приложения.
 */
object Routes {
    const val SPLASH = "splash"

    const val ONBOARDING = "onboarding"
    const val ROLE_SELECTION = "role-selection"
    const val PERMISSIONS = "permissions"
    const val LOGIN = "login"
    const val REGISTER = "register"

    const val ACCESS = "access"
    const val SUBSCRIPTION = "subscription"

    const val MONITOR_HOME = "monitor-home"

    /**
     * The pattern and its builder must keep the same prefix, or built routes stop matching.
     */
    const val CAMERA = "camera/{deviceId}"

    fun camera(deviceId: String) = "camera/$deviceId"

    const val VIEWER = "viewer/{deviceId}"

    fun viewer(deviceId: String) = "viewer/$deviceId"

    const val DEVICE_SETTINGS = "device-settings/{deviceId}"

    fun deviceSettings(deviceId: String) = "device-settings/$deviceId"

    const val MOTION_ALERT = "motion-alert/{eventId}"

    fun motionAlert(eventId: String) = "motion-alert/$eventId"

    /** Экран «События» (вкладка нижней навигации). */
    const val EVENTS = "events"

    const val SETTINGS = "settings"
}
