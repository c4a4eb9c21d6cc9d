/*
 * JavaScript bridge "AndroidPrinter": the page hands over an image receipt as base64 (a data URL or
 * the bare base64), printed as a bitmap by BluetoothPrinterHelper, or asks it to wake the printer.
 */
package com.quadevex.nuhapos.utils

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Log
import android.webkit.JavascriptInterface
import java.util.Base64

class AndroidPrinterInterface(private val context: Context) {

    @JavascriptInterface
    fun printImage(base64: String) {
        val bytes = try {
            Base64.getDecoder().decode(base64.substringAfter(","))
        } catch (e: IllegalArgumentException) {
            Log.e("NuhaPOS_Printer", "Gambar struk bukan base64: ${e.message}")
            return
        }
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return
        BluetoothPrinterHelper.printBitmap(context, bitmap)
    }

    @JavascriptInterface
    fun wakeUpPrinter() {
        BluetoothPrinterHelper.pingAndWakeUp(context)
    }
}
