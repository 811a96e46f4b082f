/*
 * Keeps a foreground service running while the camera streams, so the process stays alive with
 * camera and microphone access and the CPU awake. The companion's start and stop are the entry
 * points. onCreate ensures the notification channel exists, builds the ongoing notification,
 * promotes the service to the foreground and acquires the wake lock. onDestroy releases that lock,
 * so the wakeLock field is shared between the two callbacks.
 */
package ru.fenrivan.camera.webrtc

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/**
 * Foreground-сервис, работающий во время трансляции с камеры. Показывает постоянное уведомление,
 * запускается с типами камеры и микрофона и удерживает WakeLock.
 */
class CameraStreamService : Service() {

    override fun onCreate() {
        super.onCreate()
        createChannel()
        // The activity class is looked up by name at runtime, and Class.forName throws if that
        // class is absent, which would make onCreate fail.
        val openIntent = Intent(this, Class.forName("ru.fenrivan.camera.MainActivity")).apply {
            // With these flags, tapping the notification reuses an existing activity instance at
            // the top of the task instead of stacking a new one.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent. FLAG_IMMUTABLE is
        // mandatory on Android 12+.
        val pi = PendingIntent.getActivity(
            this,
            0,
            openIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Fenrivan — камера активна")
            .setContentText("Идёт трансляция видео")
            .setSmallIcon(android.R.drawable.presence_video_online)
            .setOngoing(true)
            .setContentIntent(pi)
            // Показывать уведомление сразу, без задержки.
            .setForegroundServiceBehavior(
                NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE
            )
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()

        // Foreground service types exist only from Android 10, so older versions use the
        // two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIF_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            )
        } else {
            startForeground(NOTIF_ID, notification)
        }

        // PARTIAL_WAKE_LOCK не даёт CPU уснуть, пока идёт трансляция.
        val pm = ContextCompat.getSystemService(this, PowerManager::class.java)
        wakeLock = pm?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Fenrivan::CameraStream")
        // Because the lock is not reference-counted, one release frees it however many times it
        // was acquired. acquire has no timeout, so the lock is held until onDestroy.
        wakeLock?.setReferenceCounted(false)
        wakeLock?.acquire()
    }

    // START_STICKY: система перезапускает сервис, если процесс был убит.
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        try {
            // The isHeld check skips release when the lock was never obtained or is already freed.
            if (wakeLock?.isHeld == true) wakeLock?.release()
        } catch (_: Throwable) {
            // Ошибки освобождения WakeLock игнорируются.
        }
        wakeLock = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun createChannel() {
        // Notification channels exist only from Android 8. Below that version the builder's own
        // settings apply.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val mgr = ContextCompat.getSystemService(this, NotificationManager::class.java)
            ?: return
        // An existing channel is left as it is, so later edits to its name or importance here do
        // not affect installed copies.
        if (mgr.getNotificationChannel(CHANNEL_ID) != null) return
        val ch = NotificationChannel(
            CHANNEL_ID,
            "Трансляция камеры",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "Уведомление о активной видеотрансляции"
            setShowBadge(false)
            enableVibration(false)
            setSound(null, null)
        }
        mgr.createNotificationChannel(ch)
    }

    /**
     * This stays null when PowerManager is unavailable, and all uses of it are null-safe.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    companion object {
        private const val CHANNEL_ID = "fenrivan_camera_stream"
        private const val NOTIF_ID = 4242

        fun start(context: Context) {
            val intent = Intent(context, CameraStreamService::class.java)
            ContextCompat.startForegroundService(context, intent)
        }

        fun stop(context: Context) {
            val intent = Intent(context, CameraStreamService::class.java)
            // Stopping the service leads to onDestroy, which releases the wake lock.
            context.stopService(intent)
        }
    }
}
