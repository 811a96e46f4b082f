package ru.fenrivan.camera.webrtc

import android.content.Context
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerationAndroid
import ru.fenrivan.camera.data.logging.ClientLogger
import ru.fenrivan.camera.data.storage.VideoQuality

/**
 * Определяет возможности камеры устройства через Camera2Enumerator.
 */
object CameraCapabilities {

    private const val TAG = "CameraCapabilities"

    // Частота кадров захвата: значение по умолчанию и допустимый диапазон.
    private const val DEFAULT_FPS = 24
    private const val MIN_FPS = 15
    private const val MAX_FPS = 30

    /**
     * Вернуть ширину [first] и высоту [second] самого большого формата, который поддерживает камера
     * устройства, или `null`, если камеру не удалось выбрать или перечислить.
     */
    fun getMaxSupportedResolution(context: Context): Pair<Int, Int>? {
        // A return null inside this lambda exits the whole function, so a missing camera or empty
        // format list is not logged; only thrown exceptions are.
        return runCatching {
            val enumerator = Camera2Enumerator(context.applicationContext)
            val deviceName = pickDeviceName(enumerator) ?: return null
            val formats = enumerator.getSupportedFormats(deviceName) ?: return null
            // Area is computed in Long so width times height cannot overflow Int; 1920x1080
            // compares as 2073600.
            val max = formats.maxByOrNull { it.width.toLong() * it.height } ?: return null
            max.width to max.height
        }.onFailure { t ->
            ClientLogger.warn(TAG, "getMaxSupportedResolution failed", t)
        }.getOrNull()
    }

    /**
     * Выбирает формат захвата, наиболее соответствующий [quality] пресету на этом устройстве.
     * Возвращает три числа (ширина, высота, fps).
     *
     * Если перечисление форматов не удалось или не дало результатов, возвращает
     * `quality.maxWidth`×`quality.maxHeight` и fps по умолчанию.
     */
    fun pickCaptureSize(context: Context, quality: VideoQuality): Triple<Int, Int, Int> {
        val candidates = try {
            val enumerator = Camera2Enumerator(context.applicationContext)
            val deviceName = pickDeviceName(enumerator)
            deviceName?.let { enumerator.getSupportedFormats(it) }
        } catch (t: Throwable) {
            ClientLogger.warn(TAG, "Camera2 enumeration failed; falling back to preset size", t)
            null
        }

        // Null covers both a failed enumeration and no camera; the preset size is then returned
        // without checking it against the device.
        if (candidates.isNullOrEmpty()) {
            return Triple(quality.maxWidth, quality.maxHeight, DEFAULT_FPS)
        }

        // Предпочитаются форматы, не превышающие размеры пресета; если таких нет,
        // берётся наименьший поддерживаемый формат.
        val fitting = candidates.filter {
            it.width <= quality.maxWidth && it.height <= quality.maxHeight
        }
        val pool = if (fitting.isNotEmpty()) {
            fitting
        } else {
            ClientLogger.warn(
                TAG,
                "No CaptureFormat fits ${quality.name} " +
                        "(${quality.maxWidth}x${quality.maxHeight}); falling back to smallest supported size"
            )
            // When nothing fits, the pool holds only the smallest format, so the maxBy below
            // returns it even if it exceeds the preset.
            listOf(candidates.minBy { it.width.toLong() * it.height })
        }
        val best = pool.maxBy { it.width.toLong() * it.height }

        // FPS берётся из диапазона формата и ограничивается [MIN_FPS, MAX_FPS];
        // при ошибке используется DEFAULT_FPS.
        val fps = runCatching {
            ((best.framerate.max / 1000).coerceIn(MIN_FPS, MAX_FPS))
        }.getOrDefault(DEFAULT_FPS)

        // Сообщить, если устройство не даёт полного разрешения пресета.
        if (best.width < quality.maxWidth || best.height < quality.maxHeight) {
            ClientLogger.warn(
                TAG,
                "Preset ${quality.name} requested ${quality.maxWidth}x${quality.maxHeight}, " +
                        "device max for this preset is ${best.width}x${best.height}"
            )
        }
        // The fps is the format's max frame rate divided by 1000, then clamped: 30000 gives 30,
        // 60000 gives 30, 7500 gives 15.
        return Triple(best.width, best.height, fps)
    }

    /**
     * Выбирает тыловую камеру, иначе фронтальную, иначе первую доступную. Возвращает `null`,
     * если камер нет.
     */
    private fun pickDeviceName(enumerator: Camera2Enumerator): String? {
        val names = enumerator.deviceNames
        // This order picks the camera for both size and fps: back first, then front, then any.
        return names.firstOrNull { enumerator.isBackFacing(it) }
            ?: names.firstOrNull { enumerator.isFrontFacing(it) }
            ?: names.firstOrNull()
    }
}
