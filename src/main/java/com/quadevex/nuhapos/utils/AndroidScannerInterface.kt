/*
 * JavaScript bridge "AndroidScanner": the page asks for a barcode scan into a field, given by its id
 * or none. Bridge calls arrive off the main thread, so onScan is run on the main thread.
 */
package com.quadevex.nuhapos.utils

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

class AndroidScannerInterface(private val onScan: (String?) -> Unit) {

    private val mainHandler = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun scanBarcode() = scanBarcode(null)

    @JavascriptInterface
    fun scanBarcode(targetId: String?) {
        mainHandler.post { onScan(targetId) }
    }
}
