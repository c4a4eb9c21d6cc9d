/*
 * Starts the app in Robolectric as Android would: the run-time permissions granted, the manifest's
 * androidx.startup provider created (Robolectric creates no manifest provider), then MainActivity
 * taken up to resumed by the compose rule.
 */
package com.quadevex.nuhapos

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

fun startApp(composeRule: ComposeTestRule): RuleChain = RuleChain.outerRule(object : ExternalResource() {
    override fun before() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.CAMERA)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.quadevex.nuhapos.androidx-startup")
    }
}).around(composeRule)

/** The JavaScript bridge that WebViewScreen installed under [name]. */
fun MainActivity.bridge(name: String): Any = shadowOf(webView).getJavascriptInterface(name)
