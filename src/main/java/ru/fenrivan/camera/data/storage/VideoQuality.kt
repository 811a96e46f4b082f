/*
 * Lists video limits as width, height and bitrate in kbps; AUTO has the same 1080p size as HD_1080
 * but a higher bitrate, 4500 instead of 3500.
 */
package ru.fenrivan.camera.data.storage

/** Максимальное разрешение и битрейт видео. */
enum class VideoQuality(
    val displayName: String,
    val maxWidth: Int,
    val maxHeight: Int,
    val maxBitrateKbps: Int
) {
    AUTO("Авто (рекомендуется)", 1920, 1080, 4_500),
    HD_1080("1080p (Full HD)", 1920, 1080, 3_500),
    HD_720("720p (HD)", 1280, 720, 1_500),
    SD_480("480p", 854, 480, 800),
    SD_360("360p (экономия трафика)", 640, 360, 400);

    companion object {
        val DEFAULT = AUTO
    }
}
