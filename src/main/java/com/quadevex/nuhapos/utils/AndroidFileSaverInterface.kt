/*
 * JavaScript bridge "AndroidFileSaver": the page hands over a file it made (its content as base64,
 * a file name and a MIME type), which is written to the device's Downloads: through MediaStore on
 * SDK 29 and later, straight into the public folder before. A toast tells where, or why not.
 */
package com.quadevex.nuhapos.utils

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.webkit.JavascriptInterface
import android.widget.Toast
import java.io.File
import java.io.IOException
import java.util.Base64

class AndroidFileSaverInterface(private val context: Context) {

    @JavascriptInterface
    fun saveFile(base64: String, fileName: String, mimeType: String) {
        val message = try {
            val bytes = Base64.getDecoder().decode(base64.substringAfter(","))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                    put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                }
                val resolver = context.contentResolver
                val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                    ?: throw IOException("MediaStore menolak $fileName")
                resolver.openOutputStream(uri)?.use { it.write(bytes) }
                    ?: throw IOException("Tidak bisa menulis $uri")
            } else {
                val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                File(downloads, fileName).writeBytes(bytes)
            }
            "File disimpan di Download/$fileName"
        } catch (e: Exception) {
            "Gagal menyimpan file: ${e.message}"
        }
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }
    }
}
