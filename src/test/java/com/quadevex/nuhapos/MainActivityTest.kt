/*
 * Drives one start of the app: the page MainActivity loads, the logo overlay that covers it until
 * the page has finished, the back key handed to the page's history, and the sync work enqueued
 * under its unique name.
 */
package com.quadevex.nuhapos

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.quadevex.nuhapos.stubs.PosServerStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class MainActivityTest {

    private val composeRule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val app: RuleChain = startApp(composeRule)

    // The POS server stand-in, where the nuhapos.api.url setting points the app's sync.
    private val server = PosServerStub().start()

    @After
    fun stopServer() = server.stop()

    // Also the README's start: it prints what the screen holds.
    @Test
    fun startShowsWebPosUnderLoadingOverlayAndSchedulesSync() {
        // The activity is already resumed here, so WebViewScreen has reported its WebView and
        // webView is set.
        val activity = composeRule.activity
        val webView = shadowOf(activity.webView)
        println("Loaded URL: ${webView.lastLoadedUrl}")
        println(composeRule.onRoot().printToString())
        assertEquals("https://app.example/saas", webView.lastLoadedUrl)
        composeRule.onNodeWithContentDescription("App Logo").assertIsDisplayed()

        // The test calls onPageFinished itself on the client WebViewScreen installed; only after
        // that call does the logo overlay go.
        webView.webViewClient.onPageFinished(activity.webView, webView.lastLoadedUrl)
        composeRule.onNodeWithContentDescription("App Logo").assertDoesNotExist()

        // With a history to go back to, the back key must reach goBack rather than finish the
        // activity.
        webView.setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, webView.goBackInvocations)

        // The unique name with the KEEP policy lets only one periodic request exist, and single()
        // fails on zero or several.
        val sync = WorkManager.getInstance(activity).getWorkInfosForUniqueWork(MainActivity.SYNC_WORK_NAME).get()
        assertEquals(WorkInfo.State.ENQUEUED, sync.single().state)
    }
}
