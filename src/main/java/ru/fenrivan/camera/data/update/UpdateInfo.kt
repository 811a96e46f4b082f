package ru.fenrivan.camera.data.update

import ru.fenrivan.camera.data.api.dto.VersionLatestDto

data class UpdateInfo(val meta: VersionLatestDto) {
    /**
     * The name depends only on versionCode, e.g. 35 gives fenrivan-update-35.apk.
     */
    val fileName: String get() = "fenrivan-update-${meta.versionCode}.apk"
}
