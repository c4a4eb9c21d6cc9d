/*
 * Tests two page bridges through the running activity. A scan request opens the barcode capture
 * activity, and only a scanned code reaches the page, as JavaScript naming the requested field. A
 * saved file's bytes reach Downloads through MediaStore, while bad base64 leaves only an error
 * toast.
 */
package com.quadevex.nuhapos

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.CaptureActivity
import com.quadevex.nuhapos.utils.AndroidFileSaverInterface
import com.quadevex.nuhapos.utils.AndroidScannerInterface
import java.io.ByteArrayOutputStream
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class ScanAndSaveTest {

    private val composeRule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val app: RuleChain = startApp(composeRule)

    @Test
    fun scanForAFieldOpensTheScannerAndOnlyAScannedCodeReachesThePage() {
        val activity = composeRule.activity
        val scanner = composeRule.activity.bridge("AndroidScanner") as AndroidScannerInterface
        // Asks for a scan, checks that the capture activity was started for a result, and answers
        // it with resultCode and the code as its RESULT extra.
        fun scan(targetId: String?, resultCode: Int, code: String?) {
            if (targetId == null) scanner.scanBarcode() else scanner.scanBarcode(targetId)
            composeRule.waitForIdle()
            val scan = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(CaptureActivity::class.java.name, scan.component?.className)
            shadowOf(activity).receiveResult(scan, resultCode, Intent().putExtra(Intents.Scan.RESULT, code))
            composeRule.waitForIdle()
        }

        // A cancelled scan carries no code, so no script is evaluated at all.
        scan(null, Activity.RESULT_CANCELED, null)
        assertNull(shadowOf(activity.webView).lastEvaluatedJavascript)

        scan("barcodeInput", Activity.RESULT_OK, "8991234567890")
        val script = shadowOf(activity.webView).lastEvaluatedJavascript
        // Only the quoted code and field id are checked, not the whole script.
        assertTrue(script, script.contains("var code = \"8991234567890\";") && script.contains("var target = \"barcodeInput\";"))
    }

    @Test
    fun savedFileHoldsTheDecodedBytesAndBadBase64SavesNothing() {
        val resolver = shadowOf(composeRule.activity.contentResolver)
        val saved = ByteArrayOutputStream()
        // The save writes into saved only if the MediaStore insert returns this Uri.
        resolver.registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), saved)
        val saver = composeRule.activity.bridge("AndroidFileSaver") as AndroidFileSaverInterface
        val csv = "tanggal,total\n2026-12-18,30000\n"

        // Plain base64 with no comma, so substringAfter(",") returns the whole string to decode.
        saver.saveFile(Base64.getEncoder().encodeToString(csv.toByteArray()), "laporan.csv", "text/csv")
        composeRule.waitForIdle()
        assertEquals(csv, saved.toString())
        assertEquals("laporan.csv", resolver.insertStatements.single().contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals("File disimpan di Download/laporan.csv", ShadowToast.getTextOfLatestToast())

        // The decode throws before MediaStore is touched, so the insert count stays at one.
        saver.saveFile("bukan base64!", "rusak.csv", "text/csv")
        composeRule.waitForIdle()
        assertEquals(1, resolver.insertStatements.size)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Gagal menyimpan file"))
    }
}
