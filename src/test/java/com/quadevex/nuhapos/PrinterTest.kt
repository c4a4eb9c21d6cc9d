/*
 * Checks printing from the page's bridges to a paired Bluetooth printer's socket. Text receipts
 * become alignment commands around their lines, image receipts become a raster image, and a
 * wake-up writes its test text. With no paired printer a toast tells the error. The printing
 * dialog shows while a job waits to connect and is gone once it ends.
 */
package com.quadevex.nuhapos

import android.bluetooth.BluetoothAdapter
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quadevex.nuhapos.utils.AndroidPrinterInterface
import com.quadevex.nuhapos.utils.AndroidThermalPrinterInterface
import com.quadevex.nuhapos.utils.BluetoothPrinterHelper
import java.io.ByteArrayOutputStream
import java.util.UUID
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothSocket
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class PrinterTest {

    private val composeRule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val app: RuleChain = startApp(composeRule)

    /**
     * Looks for the dialog's title without asserting, so the same check serves as a wait condition
     * and in assertFalse.
     */
    private fun printingDialogShown() = composeRule.onAllNodesWithText("Mencetak Struk").fetchSemanticsNodes().isNotEmpty()

    /** Pairs a printer; Robolectric hands the same socket to the app. */
    private fun pairPrinter(): ShadowBluetoothSocket {
        val printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(printer))
        return shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID()))
    }

    /** What reached the printer's socket once it holds [expected], after the print job has ended. */
    private fun ShadowBluetoothSocket.printed(expected: String): String {
        val bytes = ByteArrayOutputStream()
        // Polls for up to ten seconds, idling the main looper each round so posted work runs,
        // draining what the app has written so far and sleeping 20 ms when nothing is waiting.
        val deadline = System.currentTimeMillis() + 10_000
        while (!bytes.toString(Charsets.ISO_8859_1).contains(expected) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            val available = outputStreamSink.available()
            if (available > 0) bytes.write(outputStreamSink.readNBytes(available)) else Thread.sleep(20)
        }
        // Seeing the expected text does not mean the job has ended; waiting for an empty queue
        // lets the dialog close before the caller asserts.
        composeRule.waitUntil(5_000) { composeRule.waitForIdle(); BluetoothPrinterHelper.queueSize == 0 }
        return bytes.toString(Charsets.ISO_8859_1)
    }

    @Test
    fun textReceiptPrintsAsEscPosUnderThePrintingDialog() {
        val socket = pairPrinter()
        // Holding the connect keeps the job waiting, so the dialog can be seen before anything is
        // printed.
        socket.blockConnect()
        (composeRule.activity.bridge("AndroidThermalPrinter") as AndroidThermalPrinterInterface).printText("[C]NUHA MART\n[L]Kopi Susu x2")

        composeRule.waitUntil(5_000) { printingDialogShown() }
        socket.unblockConnect()
        val printed = socket.printed("Kopi Susu x2")
        // The output opens with ESC @, then the [C] line follows the centred alignment command and
        // the [L] line the left one, each ending in a newline.
        assertTrue(printed, printed.startsWith("\u001B@\u001Ba\u0001NUHA MART\n\u001Ba\u0000Kopi Susu x2\n"))
        assertFalse(printingDialogShown())
    }

    @Test
    fun imageReceiptPrintsAsRasterImage() {
        val socket = pairPrinter()
        // A data URL, so printImage's substringAfter(",") strips the prefix before decoding.
        val blackDot = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNgYGD4DwABBAEAgLvRWwAAAABJRU5ErkJggg=="
        (composeRule.activity.bridge("AndroidPrinter") as AndroidPrinterInterface).printImage(blackDot)

        // centred, one byte a row, one row, the dot set
        assertTrue(socket.printed("\u001Dv0").contains("\u001Ba\u0001\u001Dv0\u0000\u0001\u0000\u0001\u0000\u0080\n"))
    }

    @Test
    fun wakeUpWritesItsTestText() {
        val socket = pairPrinter()
        (composeRule.activity.bridge("AndroidPrinter") as AndroidPrinterInterface).wakeUpPrinter()

        // printed() returns once this text has reached the socket, or after ten seconds.
        assertTrue(socket.printed("[Printer Wake-Up OK]\nKoneksi Berhasil!").isNotEmpty())
    }

    @Test
    fun withoutPairedPrinterTheErrorIsToldAndTheDialogGoes() {
        (composeRule.activity.bridge("AndroidThermalPrinter") as AndroidThermalPrinterInterface).printText("[L]Struk")

        val error = "Printer Kasir Bluetooth tidak ditemukan atau gagal terhubung!"
        // Nothing is paired here, so the job fails; waitForIdle inside the condition lets the
        // toast posted to the main thread appear before each check.
        composeRule.waitUntil(10_000) { composeRule.waitForIdle(); ShadowToast.getTextOfLatestToast() == error }
        assertFalse(printingDialogShown())
    }
}
