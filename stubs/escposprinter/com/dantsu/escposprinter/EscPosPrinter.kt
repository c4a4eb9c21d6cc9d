/*
 * Stand-in for the ESC/POS printer library, which no reachable registry serves: only the members
 * that BluetoothPrinterHelper calls, written from those calls. It turns formatted text into ESC/POS
 * bytes and writes them to the printer's connection.
 */
package com.dantsu.escposprinter

import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection
import java.io.ByteArrayOutputStream

class EscPosPrinter(
    private val connection: BluetoothConnection,
    printerDpi: Int,
    printerWidthMM: Float,
    printerNbrCharactersPerLine: Int
) {
    /** The printable width in dots. */
    val printerWidthPx = (printerWidthMM / 25.4f * printerDpi).toInt()

    /**
     * Prints each line of [text]: an alignment tag [L], [C] or [R] at its start sets the alignment,
     * then comes its text, or an image given as <img>hex</img> (the hex of an ESC/POS raster image),
     * then a line feed.
     */
    fun printFormattedText(text: String) {
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(ESC, '@'.code.toByte()))
        for (line in text.split('\n')) {
            val tag = ALIGNMENTS.keys.firstOrNull { line.startsWith(it) }
            out.write(byteArrayOf(ESC, 'a'.code.toByte(), (ALIGNMENTS[tag] ?: 0).toByte()))
            val content = line.removePrefix(tag ?: "")
            if (content.startsWith("<img>")) {
                out.write(content.removePrefix("<img>").substringBefore("</img>").chunked(2).map { it.toInt(16).toByte() }.toByteArray())
            } else {
                out.write(content.toByteArray())
            }
            out.write('\n'.code)
        }
        connection.write(out.toByteArray())
    }

    private companion object {
        const val ESC: Byte = 0x1B
        val ALIGNMENTS = mapOf("[L]" to 0, "[C]" to 1, "[R]" to 2)
    }
}
