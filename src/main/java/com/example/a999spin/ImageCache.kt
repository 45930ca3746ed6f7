/*
 * Serves http and https image requests from files in the app's cache directory, so a picture loads
 * even when the device is offline. Each request is first filtered by scheme and file extension.
 * Its file name is derived from the URL, and it is downloaded only when no file with that name
 * exists yet. Either way, the file's contents are returned as a WebResourceResponse.
 */
package com.example.a999spin

import android.content.Context
import android.net.Uri
import android.webkit.WebResourceResponse
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/** The site's images, downloaded once into a disk cache that still serves them offline. */
object ImageCache {
    /**
     * Keyed by lowercase extension; an extension missing from this map makes get return null, so
     * that URL is never cached.
     */
    private val MIME_TYPES = mapOf(
        "png" to "image/png", "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "gif" to "image/gif",
        "webp" to "image/webp", "svg" to "image/svg+xml", "ico" to "image/x-icon",
    )

    /** Null for anything but an image, or when its download fails. */
    fun get(context: Context, uri: Uri): WebResourceResponse? {
        if (uri.scheme?.lowercase() !in listOf("http", "https")) return null
        // Example: a path ending in Logo.PNG gives png, which maps to image/png; a null last
        // segment or one with no dot matches no key, so the result is null.
        val mimeType = MIME_TYPES[uri.lastPathSegment?.substringAfterLast('.', "")?.lowercase()] ?: return null
        // The hex SHA-256 of the whole URL, query included, gives a 64-character name, so URLs
        // that differ only in their query are cached as separate files.
        val name = MessageDigest.getInstance("SHA-256").digest(uri.toString().toByteArray())
            .joinToString("") { "%02x".format(it) }
        val file = File(context.cacheDir, "images/$name")
        if (!file.exists()) {
            // A thrown exception and any status other than 200 both end as null, so nothing is
            // written and the next request for that URL tries the download again.
            val bytes = runCatching {
                val connection = URL(uri.toString()).openConnection() as HttpURLConnection
                if (connection.responseCode == HttpURLConnection.HTTP_OK) connection.inputStream.use { it.readBytes() } else null
            }.getOrNull() ?: return null
            file.parentFile?.mkdirs()
            // The bytes go to a .part file that is then renamed, so a half-written download never
            // sits under the name that exists() checks.
            File("$file.part").apply { writeBytes(bytes) }.renameTo(file)
        }
        return WebResourceResponse(mimeType, null, file.inputStream())
    }
}
