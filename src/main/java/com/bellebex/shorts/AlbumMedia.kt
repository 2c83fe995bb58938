/*
 * Reads items picked from the album through the ContentResolver: a video's name, MIME type and
 * size for upload, and an image decoded, scaled down and encoded as JPEG for the avatar.
 */
package com.bellebex.shorts

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt

/**
 * Stateless helpers that read a picked item through the given context's ContentResolver. Nothing
 * is kept between calls.
 */
object AlbumMedia {
    private const val AVATAR_PX = 512

    /**
     * size stays null when neither the OpenableColumns query nor the file descriptor reports a
     * non-negative length.
     */
    class Info(val name: String, val mime: String, val size: Long?)

    /**
     * The query supplies the name and size. The descriptor length is tried only when sizeRequired
     * is set and the query gave no size. The name falls back to the URI's last segment and then
     * "video.mp4". The MIME type falls back from the resolver's type to a lookup by extension and
     * then "video/mp4".
     */
    fun info(context: Context, uri: Uri, sizeRequired: Boolean): Info {
        val resolver = context.contentResolver
        var name: String? = null
        var size: Long? = null
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val nameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val sizeColumn = cursor.getColumnIndex(OpenableColumns.SIZE)
                if (nameColumn >= 0 && !cursor.isNull(nameColumn)) name = cursor.getString(nameColumn)
                // A negative size from the provider is treated as unknown.
                if (sizeColumn >= 0 && !cursor.isNull(sizeColumn)) size = cursor.getLong(sizeColumn).takeIf { it >= 0 }
            }
        }
        // Some providers leave the size column empty; the file descriptor usually knows it.
        if (size == null && sizeRequired) {
            // runCatching means a provider that cannot open a descriptor leaves size null instead
            // of failing the call.
            size = runCatching {
                resolver.openAssetFileDescriptor(uri, "r")?.use { it.length.takeIf { length -> length != AssetFileDescriptor.UNKNOWN_LENGTH } }
            }.getOrNull()
        }
        /**
         * For example, a blank display name on a URI ending in ".../clip.mov" gives "clip.mov". A
         * name with no dot gives an empty extension, so the MIME lookup falls through to
         * "video/mp4".
         */
        val fileName = name?.ifBlank { null } ?: uri.lastPathSegment?.substringAfterLast('/')?.ifBlank { null } ?: "video.mp4"
        val mime = resolver.getType(uri)
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substringAfterLast('.', "").lowercase())
            ?: "video/mp4"
        return Info(fileName, mime, size)
    }

    fun avatarJpeg(context: Context, uri: Uri): ByteArray {
        val resolver = context.contentResolver
        // The first pass reads only the header dimensions and allocates no pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "无法读取图片，请重新选择" }
        var sample = 1
        // sample doubles while the next halving still leaves the longest side at 512 or more. For
        // 1200x900: 1200/2 = 600 gives sample 2, then 1200/4 = 300 stops, so the decode is about
        // 600x450.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= AVATAR_PX) sample *= 2
        // The stream is opened again because the bounds pass consumed the first one.
        val decoded = resolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: throw IllegalArgumentException("无法读取图片，请重新选择")
        // The exact scale follows the coarse power-of-two sampling. For 600x450 the scale is
        // 512/600, which gives 512x384. Images already within 512 keep scale 1 and are not copied.
        val scale = minOf(1f, AVATAR_PX.toFloat() / maxOf(decoded.width, decoded.height))
        val bitmap = if (scale < 1f) Bitmap.createScaledBitmap(
            decoded,
            (decoded.width * scale).roundToInt().coerceAtLeast(1),
            (decoded.height * scale).roundToInt().coerceAtLeast(1),
            true
        ) else decoded
        return ByteArrayOutputStream().use { out ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
            out.toByteArray()
        }
    }
}
