/*
 * The app's start: shows the web POS in WebViewScreen, opens the barcode scanner that the page asks
 * for and hands the scanned code back to it, sends the back key to the page's history first, asks
 * for the run-time permissions that printing and the camera need, and schedules the background
 * sync of offline sales.
 */
package com.quadevex.nuhapos

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.quadevex.nuhapos.ui.screens.WebViewScreen
import com.quadevex.nuhapos.worker.SyncWorker
import java.util.concurrent.TimeUnit

class MainActivity : ComponentActivity() {

    var webView: WebView? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestRuntimePermissions()
        scheduleSync()

        onBackPressedDispatcher.addCallback(this) {
            val page = webView
            if (page != null && page.canGoBack()) page.goBack() else finish()
        }

        setContent {
            var scanTargetId by remember { mutableStateOf<String?>(null) }
            var pendingScanResult by remember { mutableStateOf<Pair<String, String?>?>(null) }
            val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
                // A cancelled scan has no contents and injects nothing.
                result.contents?.let { pendingScanResult = it to scanTargetId }
            }

            WebViewScreen(
                url = START_URL,
                onOpenScanner = { targetId ->
                    scanTargetId = targetId
                    pendingScanResult = null
                    scanLauncher.launch(ScanOptions())
                },
                pendingScanResult = pendingScanResult,
                onWebViewCreated = { webView = it }
            )
        }
    }

    private fun requestRuntimePermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        val missing = arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.CAMERA)
            .filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), 1)
    }

    private fun scheduleSync() {
        val request = PeriodicWorkRequest.Builder(SyncWorker::class.java, 15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(this)
            .enqueueUniquePeriodicWork(SYNC_WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    companion object {
        const val START_URL = "https://app.example/saas"
        const val SYNC_WORK_NAME = "sync_sales"
    }
}
