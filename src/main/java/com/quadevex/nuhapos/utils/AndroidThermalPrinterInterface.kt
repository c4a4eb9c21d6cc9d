/*
 * JavaScript bridge "AndroidThermalPrinter": the page hands over a receipt's formatted text, which
 * BluetoothPrinterHelper queues for the Bluetooth printer.
 */
package com.quadevex.nuhapos.utils

import android.content.Context
import android.webkit.JavascriptInterface

class AndroidThermalPrinterInterface(private val context: Context) {

    @JavascriptInterface
    fun printText(text: String) {
        BluetoothPrinterHelper.enqueueText(context, text)
    }
}
