/*
 * Builds a Coil image loader whose OkHttp client adds a Bearer token from TokenStorage to every
 * request.
 */
package ru.fenrivan.camera.data.snapshot

import android.content.Context
import coil.ImageLoader
import coil.request.CachePolicy
import okhttp3.OkHttpClient
import ru.fenrivan.camera.data.storage.TokenStorage

fun createSnapshotImageLoader(context: Context, tokenStorage: TokenStorage): ImageLoader {
    val client = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val tokens = tokenStorage.load()
            val req = if (!tokens.accessToken.isNullOrBlank()) {
                chain.request().newBuilder()
                    .addHeader("Authorization", "Bearer ${tokens.accessToken}")
                    .build()
            } else chain.request()
            chain.proceed(req)
        }
        .build()
    return ImageLoader.Builder(context.applicationContext)
        .okHttpClient(client)
        .memoryCachePolicy(CachePolicy.ENABLED)
        .diskCachePolicy(CachePolicy.DISABLED)
        .build()
}
