/*
 * Downloads one motion event's clip over HTTP into the app cache and plays it in a platform
 * VideoView inside Compose. An effect keyed on the event id refreshes the token, sends the request
 * on the IO dispatcher and stores the saved file in state. Once that state is set, the AndroidView
 * is added, and the VideoView's prepared callback hides the play icon.
 */
package ru.fenrivan.camera.ui.events

import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import ru.fenrivan.camera.BuildConfig
import ru.fenrivan.camera.data.storage.TokenStorage
import ru.fenrivan.camera.ui.icons.FenrivanIcons

/**
 * A single client, created once at file level, is shared by every clip download in the process.
 */
private val clipClient = OkHttpClient()

/**
 * Downloads the event's clip (GET api/events/{id}/clip) with the bearer token, then plays the file
 * in the platform VideoView. The stored token may have expired while the screen was open, so
 * onForceTokenRefresh runs first. A play icon stands in until the clip is ready; a failed download
 * leaves it there.
 */
@Composable
fun EventClipPlayer(
    eventId: String,
    tokenStorage: TokenStorage,
    onForceTokenRefresh: suspend () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Both values are keyed on eventId, so switching to another event resets them to no file and
    // not prepared.
    var clip by remember(eventId) { mutableStateOf<File?>(null) }
    var prepared by remember(eventId) { mutableStateOf(false) }
    LaunchedEffect(eventId) {
        // Runs before the token is read below, so the request carries whatever token the refresh
        // left in storage.
        onForceTokenRefresh()
        val request = Request.Builder()
            .url("${BuildConfig.API_BASE_URL}api/events/$eventId/clip")
            .header("Authorization", "Bearer ${tokenStorage.load().accessToken}")
            .build()
        // Any exception during the call or the write, and any unsuccessful status, end up as null,
        // so the play icon stays and nothing is retried.
        clip = withContext(Dispatchers.IO) {
            runCatching {
                clipClient.newCall(request).execute().use { resp ->
                    if (!resp.isSuccessful) return@use null
                    // Saved in the cache directory as event-<id>.mp4; opening the output stream
                    // overwrites an earlier copy for the same event.
                    File(context.cacheDir, "event-$eventId.mp4").also { f ->
                        f.outputStream().use { resp.body!!.byteStream().copyTo(it) }
                    }
                }
            }.getOrNull()
        }
    }
    Box(modifier, contentAlignment = Alignment.Center) {
        clip?.let { file ->
            AndroidView(
                factory = { ctx ->
                    VideoView(ctx).apply {
                        setMediaController(MediaController(ctx).also { it.setAnchorView(this) })
                        // Setting prepared hides the icon below, and playback starts as soon as
                        // the file is ready.
                        setOnPreparedListener { prepared = true; start() }
                        setVideoPath(file.path)
                    }
                },
                onRelease = { it.stopPlayback() },
                modifier = Modifier.fillMaxSize(),
            )
        }
        if (!prepared) {
            Icon(
                FenrivanIcons.play,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
                modifier = Modifier.size(48.dp),
            )
        }
    }
}
