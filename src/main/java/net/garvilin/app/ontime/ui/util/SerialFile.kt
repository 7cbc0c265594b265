package net.garvilin.app.ontime.ui.util

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.annotation.RequiresApi
import androidx.exifinterface.media.ExifInterface
import net.garvilin.app.ontime.Constants
import java.io.File

// The user serial kept in shared storage, so that it outlives a reinstall. From Android 10 it is a
// small image in MediaStore named after Constants.serialFile, the serial in its Exif description.

private val serialImageName get() = "${Constants.serialFile}.jpg"

/**
 * The uri of the stored serial image, or null when there is none.
 */
@RequiresApi(Build.VERSION_CODES.Q)
fun getSerialFromScopedExternal(resolver: ContentResolver, serial: String): Uri? {
    val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    resolver.query(
        collection,
        arrayOf(MediaStore.Images.Media._ID),
        "${MediaStore.Images.Media.DISPLAY_NAME} = ?",
        arrayOf(serialImageName),
        null
    )?.use { cursor ->
        if (cursor.moveToFirst()) return Uri.withAppendedPath(collection, cursor.getLong(0).toString())
    }
    return null
}

/**
 * The serial stored in the image at uri; "" when there is no image or no serial in it.
 */
fun readSerialFromScopedExternal(resolver: ContentResolver, uri: Uri?): String {
    if (uri == null) return ""
    return resolver.openInputStream(uri)?.use {
        ExifInterface(it).getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION)
    } ?: ""
}

/**
 * Stores a small image of bgColor with the serial in its Exif description.
 */
@RequiresApi(Build.VERSION_CODES.Q)
fun insertSerialToScopedExternal(context: Context, serial: String, bgColor: Int) {
    val temp = File.createTempFile("serial", ".jpg", context.cacheDir)
    try {
        temp.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(bgColor) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ExifInterface(temp).apply {
            setAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION, serial)
            saveAttributes()
        }
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, serialImageName)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        }
        val resolver = context.contentResolver
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: throw IllegalStateException("no shared storage")
        resolver.openOutputStream(uri)?.use { out -> temp.inputStream().use { it.copyTo(out) } }
    } finally {
        temp.delete()
    }
}

/**
 * The text of the file at path (below Android 10); a missing file reads as "".
 */
fun readExternalFrom(path: String): String = File(path).takeIf { it.exists() }?.readText()?.trim() ?: ""

fun writeExternalTo(text: String, path: String) {
    File(path).writeText(text)
}
