/*
 * Robolectric UI tests drive the WebView of a running MainActivity by calling its chrome client,
 * web view client and download listener directly through shadows, then check what the app shows in
 * Compose or which intents and URLs it starts. Each test reads webView from the live activity, so
 * every call reaches the handlers that the activity installed. Results come back through the
 * shadows: started activities are taken in order with nextStartedActivity, and lastLoadedUrl shows
 * the page the client last loaded.
 */
package com.quadevex.nuhapos

import android.app.Activity
import android.content.ClipData
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Parcelable
import android.provider.MediaStore
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class WebViewScreenTest {

    /**
     * It is not annotated on its own; it is handed to startApp, whose RuleChain is the test's only
     * JUnit rule.
     */
    private val composeRule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val app: RuleChain = startApp(composeRule)

    /**
     * The activity is read on every access, and the !! fails the test at once if the activity
     * holds no WebView.
     */
    private val webView get() = composeRule.activity.webView!!

    @Test
    fun alertAndConfirmShowTealDialogsAndAnswerThePage() {
        val chrome = shadowOf(webView).webChromeClient
        val confirmed = mutableListOf<JsResult>()
        // Each result adds itself to confirmed when its receiver is called, so the final list
        // shows which dialogs answered the page and in what order.
        val results = List(3) { JsResult { confirmed += it } }

        chrome.onJsAlert(webView, MainActivity.START_URL, "Stok habis", results[0])
        composeRule.onNodeWithText("Informasi").assertIsDisplayed()
        composeRule.onNodeWithText("Stok habis").assertIsDisplayed()
        // Tapping the alert's single button is expected to confirm results[0].
        composeRule.onNodeWithText("Mengerti").performClick()

        chrome.onJsConfirm(webView, MainActivity.START_URL, "Hapus item?", results[1])
        composeRule.onNodeWithText("Konfirmasi").assertIsDisplayed()
        composeRule.onNodeWithText("Ya, Lanjutkan").assertIsDisplayed()
        // Dismissing with Batal must cancel results[1] and leave it out of confirmed.
        composeRule.onNodeWithText("Batal").performClick()

        chrome.onJsConfirm(webView, MainActivity.START_URL, "Bayar sekarang?", results[2])
        composeRule.onNodeWithText("Ya, Lanjutkan").performClick()
        composeRule.onNodeWithText("Konfirmasi").assertDoesNotExist()
        // Only the alert and the accepted confirm may appear, in call order: results[0] first,
        // then results[2].
        assertEquals(listOf(results[0], results[2]), confirmed)
        assertTrue(shadowOf(results[1]).wasCancelled())
    }

    @Test
    fun fileChooserOffersGalleryAndCameraAndHandsBackTheChosenUris() {
        val activity = composeRule.activity
        // Registers a camera activity for ACTION_IMAGE_CAPTURE in the default category, so an
        // image capture intent resolves; the chooser is then expected to carry exactly one initial
        // intent.
        val camera = ComponentName("com.example.camera", "com.example.camera.Capture")
        shadowOf(activity.packageManager).addActivityIfNotPresent(camera)
        shadowOf(activity.packageManager).addIntentFilterForActivity(camera, IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        val chosen = mutableListOf<Array<Uri>?>()
        // The page asks for several images, with capture turned off.
        val imageInput = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent()
        }
        // The client must accept the callback (return true). The chooser it started is then
        // answered through receiveResult, and each call appends exactly one entry to chosen, so
        // chosen[n] belongs to the n-th call.
        fun choose(resultCode: Int, data: Intent?): Intent {
            assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, { chosen += it }, imageInput))
            val chooser = shadowOf(activity).nextStartedActivityForResult.intent
            shadowOf(activity).receiveResult(chooser, resultCode, data)
            return chooser
        }

        val gallery = listOf(Uri.parse("content://media/images/1"), Uri.parse("content://media/images/2"))
        val chooser = choose(Activity.RESULT_OK, Intent().apply {
            // A multi-select gallery result arrives as ClipData with two items, not as the
            // intent's data URI.
            clipData = ClipData.newRawUri("", gallery[0]).apply { addItem(ClipData.Item(gallery[1])) }
        })
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("image/*", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        // single() fails unless the camera intent is the chooser's only initial intent.
        val cameraIntent = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        val photoUri = cameraIntent.getParcelableExtra<Parcelable>(MediaStore.EXTRA_OUTPUT).toString()
        assertTrue(photoUri, photoUri.startsWith("content://com.quadevex.nuhapos.fileprovider/"))
        assertArrayEquals(gallery.toTypedArray(), chosen[0])

        // An OK result with no data stands for a camera shot: the one URI handed back has a path
        // whose file lies directly in cacheDir.
        choose(Activity.RESULT_OK, null)
        assertEquals(activity.cacheDir, File(chosen[1]!!.single().path!!).parentFile)

        choose(Activity.RESULT_CANCELED, null)
        // A cancelled chooser must hand the page null, not an empty array.
        assertNull(chosen[2])
    }

    @Test
    fun pagePermissionsAreGrantedOnlyToTheAppOrigin() {
        class Request(origin: String) : PermissionRequest() {
            var granted: Array<String>? = null
            var denied = false
            private val originUri = Uri.parse(origin)
            override fun getOrigin() = originUri
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources }
            override fun deny() { denied = true }
        }
        // The test expects app.example to be the app's origin, so own gets every resource it
        // requested and other is denied without any grant.
        val own = Request("https://app.example/")
        val other = Request("https://other.example/")
        shadowOf(webView).webChromeClient.onPermissionRequest(own)
        shadowOf(webView).webChromeClient.onPermissionRequest(other)

        assertArrayEquals(own.resources, own.granted)
        assertTrue(other.denied && other.granted == null)
    }

    @Test
    fun linksLeaveTheAppOrReturnToSaasAndA404IsRedirectedTwice() {
        val activity = composeRule.activity
        val client = shadowOf(webView).webViewClient
        // Each request is a main-frame GET with a user gesture, so only the URL differs between
        // calls.
        fun request(url: String) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }

        // A tel: link is taken over (true) and handed to another app as ACTION_VIEW with the same
        // URI.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:+6281234567")))
        val call = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "tel:+6281234567", call.action to call.dataString)

        // The current page is now under /saas/. From there a /login link is replaced by a load of
        // START_URL, while another /saas/ path stays in the WebView (false).
        webView.loadUrl("https://app.example/saas/kasir")
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://app.example/login")))
        assertEquals(MainActivity.START_URL, shadowOf(webView).lastLoadedUrl)
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://app.example/saas/produk")))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://other.example/promo")))
        assertEquals("https://other.example/promo", shadowOf(activity).nextStartedActivity.dataString)

        var resent = false
        // The test expects the client to send the resend message. Its callback runs only once the
        // main looper is idled.
        client.onFormResubmission(webView, null, Message.obtain(Handler(Looper.getMainLooper())) { resent = true })
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(resent)

        // A download is not fetched in the WebView; its URL is opened with a VIEW intent.
        shadowOf(webView).downloadListener.onDownloadStart("https://app.example/saas/struk.pdf", "", "", "application/pdf", 10)
        assertEquals("https://app.example/saas/struk.pdf", shadowOf(activity).nextStartedActivity.dataString)

        val missing = "https://app.example/saas/hilang"
        val notFound = WebResourceResponse("text/html", "utf-8", 404, "Not Found", emptyMap(), null)
        // Each round reloads the missing page first, so lastLoadedUrl shows whether the 404 sent
        // the client to START_URL. Rounds one and two redirect; the third stays on the missing
        // URL.
        for (redirected in listOf(true, true, false)) {
            webView.loadUrl(missing)
            client.onReceivedHttpError(webView, request(missing), notFound)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(if (redirected) MainActivity.START_URL else missing, shadowOf(webView).lastLoadedUrl)
        }
    }
}
