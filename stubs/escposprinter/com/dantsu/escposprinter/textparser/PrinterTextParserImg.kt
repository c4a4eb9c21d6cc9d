/*
 * Stand-in for the ESC/POS printer library's image encoder (see EscPosPrinter).
 */
package com.dantsu.escposprinter.textparser

import android.graphics.Bitmap
import android.graphics.Color
import com.dantsu.escposprinter.EscPosPrinter
import java.io.ByteArrayOutputStream

object PrinterTextParserImg {

    /**
     * The bitmap as the hex of an ESC/POS raster image (GS v 0), one bit a dot, set where the pixel
     * is dark, scaled down to the printer's width when it is wider.
     */
    fun bitmapToHexadecimalString(printer: EscPosPrinter, bitmap: Bitmap): String {
        val width = printer.printerWidthPx
        val image = if (bitmap.width > width) {
            Bitmap.createScaledBitmap(bitmap, width, maxOf(1, bitmap.height * width / bitmap.width), true)
        } else bitmap
        val bytesPerRow = (image.width + 7) / 8
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x1D, 0x76, 0x30, 0))
        out.write(byteArrayOf((bytesPerRow % 256).toByte(), (bytesPerRow / 256).toByte()))
        out.write(byteArrayOf((image.height % 256).toByte(), (image.height / 256).toByte()))
        for (y in 0 until image.height) {
            for (column in 0 until bytesPerRow) {
                var dots = 0
                for (bit in 0 until 8) {
                    val x = column * 8 + bit
                    if (x < image.width && isDark(image.getPixel(x, y))) dots = dots or (0x80 shr bit)
                }
                out.write(dots)
            }
        }
        return out.toByteArray().joinToString("") { "%02X".format(it) }
    }

    private fun isDark(pixel: Int): Boolean =
        Color.alpha(pixel) >= 128 && Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) < 3 * 128
}
