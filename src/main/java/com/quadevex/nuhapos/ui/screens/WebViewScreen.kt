/*
 * Hosts a web app in an Android WebView inside a Compose screen and connects it to native
 * features: JavaScript bridges for printers, scanning and file saving, a camera or gallery file
 * chooser, native dialogs in place of JavaScript alert and confirm, and a printing progress dialog
 * driven by BluetoothPrinterHelper. The AndroidView factory builds and configures the WebView once
 * and stores it in webViewRef, which the scan effect later uses to inject each pendingScanResult
 * as JavaScript. WebView, bridge and helper callbacks write Compose state such as isLoading, the
 * jsDialog values and showPrintingDialog, and the Box reads that state to choose which overlays to
 * draw. A FileChooserState object carries the page's pending file callback and the camera temp
 * file from onShowFileChooser to the launcher result. Navigation on the app host is kept under
 * /saas, and main-frame 404s are redirected there with a retry limit.
 */
package com.quadevex.nuhapos.ui.screens

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Message
import android.os.Parcelable
import android.provider.MediaStore
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.FileProvider
import androidx.core.net.toUri

import com.quadevex.nuhapos.ui.components.AnimatedLogoLoading
import com.quadevex.nuhapos.ui.components.TealDialog
import com.quadevex.nuhapos.utils.AndroidFileSaverInterface
import com.quadevex.nuhapos.utils.AndroidPrinterInterface
import com.quadevex.nuhapos.utils.AndroidScannerInterface
import com.quadevex.nuhapos.utils.AndroidThermalPrinterInterface
import com.quadevex.nuhapos.utils.BluetoothPrinterHelper

import java.io.File

/**
 * The caller supplies the start url and receives scanner requests through onOpenScanner. Scan
 * results come back through pendingScanResult as a (code, targetId) pair, and each new pair value
 * is injected into the page. onWebViewCreated receives the WebView instance once, right after its
 * first load is started.
 */
@Composable
fun WebViewScreen(
    url: String,
    onOpenScanner: (targetId: String?) -> Unit,
    onBarcodeResult: (String) -> Unit = {},
    pendingScanResult: Pair<String, String?>? = null,
    onWebViewCreated: (WebView) -> Unit
) {
    // Starts as true so the loading overlay covers the blank WebView before the first
    // onPageStarted. After that, onPageStarted sets it and onPageFinished clears it.
    var isLoading by remember { mutableStateOf(true) }
    // Stays null until the AndroidView factory runs. Only the scan injection reads it, through a
    // safe call, so a scan that arrives while it is null is dropped.
    var webViewRef by remember { mutableStateOf<WebView?>(null) }

    // Only the Bluetooth printer listener below sets this flag.
    var showPrintingDialog by remember { mutableStateOf(false) }
    // Placeholder text that onStartPrinting replaces before it shows the dialog.
    var printingMessage by remember { mutableStateOf("Menyiapkan Printer...") }

    // Native Dialog States for WebView JS Dialogs
    var jsDialogType by remember { mutableStateOf("") } // "alert" or "confirm" or ""
    // Title chosen by onJsAlert or onJsConfirm and shown in the native dialog.
    var jsDialogTitle by remember { mutableStateOf("") }
    // Page message for the native dialog; a null message from WebView becomes an empty string.
    var jsDialogMessage by remember { mutableStateOf("") }
    // Pending answer for the page's alert or confirm call. The dialog buttons must confirm or
    // cancel it so the page's call can return, and then they reset it to null.
    var jsDialogResult by remember { mutableStateOf<JsResult?>(null) }

    // Flush CookieManager when moving to background or destroying to save session cookies
    val lifecycleOwner = androidx.compose.ui.platform.LocalLifecycleOwner.current
    // Keyed on lifecycleOwner, so a new owner gets a fresh observer and the old one is removed.
    // Flushing on pause, stop and destroy writes in-memory cookies to storage, which keeps the web
    // session if the process is killed in the background.
    DisposableEffect(lifecycleOwner) {
        val observer = androidx.lifecycle.LifecycleEventObserver { _, event ->
            if (event == androidx.lifecycle.Lifecycle.Event.ON_PAUSE || 
                event == androidx.lifecycle.Lifecycle.Event.ON_STOP || 
                event == androidx.lifecycle.Lifecycle.Event.ON_DESTROY) {
                CookieManager.getInstance().flush()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Disposal removes the observer and flushes once more, so cookies are written even when
        // the screen leaves composition without a lifecycle event.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            CookieManager.getInstance().flush()
        }
    }

    // Register BluetoothPrinterHelper state listeners
    DisposableEffect(Unit) {
        // Only drives the printing dialog. onError hides it and does not display the error
        // message.
        val listener = object : BluetoothPrinterHelper.PrinterStateListener {
            override fun onStartPrinting() {
                printingMessage = "Mengirim data ke printer Bluetooth..."
                showPrintingDialog = true
            }

            override fun onSuccess() {
                showPrintingDialog = false
            }

            override fun onError(message: String) {
                showPrintingDialog = false
            }
        }
        // printerListener is one shared property on the helper, so this assignment replaces any
        // listener set elsewhere. onDispose sets it back to null no matter who set it last.
        BluetoothPrinterHelper.printerListener = listener
        onDispose {
            BluetoothPrinterHelper.printerListener = null
        }
    }

    // Kirim hasil scan ke WebView
    LaunchedEffect(pendingScanResult) {
        // JSONObject.quote turns the raw code into a quoted JavaScript string literal with
        // escapes; for example ab"c becomes "ab\"c". A missing targetId becomes the bare literal
        // null, so the script's target is falsy.
        pendingScanResult?.let { (code, targetId) ->
            val safeCode = org.json.JSONObject.quote(code)
            val safeTargetId = targetId?.let { org.json.JSONObject.quote(it) } ?: "null"
            // The script tries page handlers first: processAndroidScan, then handleAndroidScan.
            // Otherwise it looks for a field by the target id or name, then the focused INPUT or
            // TEXTAREA, then a fixed list of barcode and search selectors. It sets the value and
            // fires bubbling input and change events so page listeners notice the change, and it
            // logs any exception to the console instead of throwing it.
            val jsCode = """
                (function() {
                    var code = $safeCode;
                    var target = $safeTargetId;
                    try {
                        if (typeof window.processAndroidScan === 'function') {
                            window.processAndroidScan(code, target);
                            return;
                        }
                        if (typeof window.handleAndroidScan === 'function') {
                            window.handleAndroidScan(code, target);
                            return;
                        }
                        // Universal fallback jika halaman belum memiliki processAndroidScan khusus:
                        var el = null;
                        if (target) {
                            el = document.getElementById(target) || document.querySelector('[name="' + target + '"]');
                        }
                        if (!el) {
                            var act = document.activeElement;
                            if (act && (act.tagName === 'INPUT' || act.tagName === 'TEXTAREA')) {
                                el = act;
                            }
                        }
                        if (!el) {
                            el = document.getElementById('barcode') || 
                                 document.querySelector('[name="barcode"]') || 
                                 document.getElementById('searchInput') || 
                                 document.getElementById('smartSearch') ||
                                 document.querySelector('input[type="search"]') ||
                                 document.querySelector('input[type="text"]');
                        }
                        if (el) {
                            el.value = code;
                            el.dispatchEvent(new Event('input', { bubbles: true }));
                            el.dispatchEvent(new Event('change', { bubbles: true }));
                            el.focus();
                        }
                    } catch (err) {
                        console.error('Android scan callback error:', err);
                    }
                })();
            """.trimIndent()
            // Passing null as the callback discards the script's return value. Because the effect
            // is keyed only on pendingScanResult, it does not run again when webViewRef is
            // assigned later.
            webViewRef?.evaluateJavascript(jsCode, null)
        }
    }

    // Captured by the chooser, the bridges and the intent launches in the WebView callbacks below.
    val context = LocalContext.current

    // File Chooser Launcher state dan properti pemicu kamera
    val fileChooserState = remember { FileChooserState() }
    // Receives the result of the chooser started by onShowFileChooser. Gallery results carry data
    // or clipData. A successful result with neither is treated as a camera capture written to the
    // temp file. Every path answers the stored callback, with null when cancelled or empty, and
    // then clears the shared state.
    val fileChooserLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        android.util.Log.d("NuhaPOS_WebView", "FileChooserResult: resultCode=${result.resultCode}")
        if (result.resultCode == Activity.RESULT_OK) {
            val intent = result.data
            android.util.Log.d("NuhaPOS_WebView", "FileChooserResult: data intent is null? ${intent == null}")
            // Stays null when nothing usable comes back; passing null to the callback tells the
            // page that no file was chosen.
            var results: Array<Uri>? = null
            if (intent != null) {
                android.util.Log.d("NuhaPOS_WebView", "FileChooserResult: data.data=${intent.data}, data.clipData=${intent.clipData}")
            }
            // A RESULT_OK intent with no data URI and no clipData drops to the camera branch
            // below.
            if (intent != null && (intent.data != null || intent.clipData != null)) {
                val dataString = intent.dataString
                val clipData = intent.clipData
                // clipData is checked first because multi-select pickers put every item there. A
                // picker returning three images yields an array of three URIs.
                if (clipData != null) {
                    android.util.Log.d("NuhaPOS_WebView", "FileChooserResult: Membaca multiple files dari Galeri. Count: ${clipData.itemCount}")
                    results = Array(clipData.itemCount) { i ->
                        clipData.getItemAt(i).uri
                    }
                } else if (dataString != null) {
                    val fileUri = dataString.toUri()
                    android.util.Log.d("NuhaPOS_WebView", "FileChooserResult: Membaca single file dari Galeri -> $fileUri")
                    results = arrayOf(fileUri)
                }
            } else {
                // Tanpa data intent, hasil berasal dari Kamera (file disimpan langsung ke output URI)
                android.util.Log.d("NuhaPOS_WebView", "FileChooserResult: Mencoba membaca dari Kamera. tempFile exists? ${fileChooserState.tempCameraFile?.exists()}")
                // A missing temp file leaves results null. That happens when no camera intent was
                // prepared or the cache file cannot be found.
                if (fileChooserState.tempCameraFile != null && fileChooserState.tempCameraFile!!.exists()) {
                    val fileUri = Uri.fromFile(fileChooserState.tempCameraFile)
                    android.util.Log.d("NuhaPOS_WebView", "FileChooserResult: URI dari Kamera -> $fileUri")
                    results = arrayOf(fileUri)
                }
            }
            android.util.Log.d("NuhaPOS_WebView", "FileChooserResult: Mengirim results ke WebChromeClient. Jumlah file: ${results?.size ?: 0}")
            // A safe call, because onShowFileChooser may have received a null callback.
            fileChooserState.callback?.onReceiveValue(results)
        } else {
            android.util.Log.d("NuhaPOS_WebView", "FileChooserResult: Pemilihan dibatalkan oleh user.")
            fileChooserState.callback?.onReceiveValue(null)
        }
        // Clearing the state here keeps the next onShowFileChooser from answering a callback that
        // has already been answered.
        fileChooserState.callback = null
        fileChooserState.cameraImageUri = null
        fileChooserState.tempCameraFile = null
    }

    // Children stack in order: the WebView at the bottom, then the loading overlay, then the
    // printing dialog, and the JavaScript dialog on top.
    Box(modifier = Modifier.fillMaxSize()) {
        // The factory runs once per composition of this view, and the update block is empty. A
        // later change to url or to the callbacks therefore does not reach the WebView, whose
        // clients captured the first values.
        AndroidView(
            factory = { ctx ->
                WebView.setWebContentsDebuggingEnabled(true)
                WebView(ctx).apply {
                    // MATCH_PARENT makes the WebView fill the Box in both dimensions.
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )

                    // Render the WebView in a hardware layer
                    setLayerType(android.view.View.LAYER_TYPE_HARDWARE, null)

                    // Enable Cookies
                    val cookieManager = CookieManager.getInstance()
                    // Cookies must be accepted so the web app's session cookie survives between
                    // requests.
                    cookieManager.setAcceptCookie(true)
                    // Also allows third-party cookies for this WebView instance.
                    cookieManager.setAcceptThirdPartyCookies(this, true)
                    // Writes the current cookie store to storage right away.
                    cookieManager.flush()

                    // Configure WebView Settings
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.databaseEnabled = true
                    settings.loadsImagesAutomatically = true
                    settings.allowFileAccess = true
                    settings.allowContentAccess = true
                    settings.useWideViewPort = true
                    settings.loadWithOverviewMode = true
                    settings.setSupportZoom(false)
                    settings.builtInZoomControls = false
                    settings.displayZoomControls = false
                    // Fixing text zoom at 100 percent keeps page text at the sizes the page sets,
                    // whatever the device's font scale.
                    settings.textZoom = 100 // Freeze text zoom
                    
                    // Force Disable Auto Dark Mode (Android 10+)
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                        // FORCE_DARK_OFF exists only from API 29, hence the version check; on
                        // lower versions this setting is skipped.
                        settings.forceDark = WebSettings.FORCE_DARK_OFF
                    }

                    // Append identification label to User-Agent
                    val originalUa = settings.userAgentString
                    // Appends a token to the default agent string, so the web app can detect this
                    // shell by finding NuhaPOS-Android in the User-Agent header.
                    settings.userAgentString = "$originalUa NuhaPOS-Android/1.0"

                    // Default caching, allow mixed content
                    settings.cacheMode = WebSettings.LOAD_DEFAULT
                    settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW

                    // Routes permission requests, JavaScript dialogs and file inputs from the page
                    // to native code.
                    webChromeClient = object : WebChromeClient() {
                        override fun onPermissionRequest(request: PermissionRequest?) {
                            if (request == null) return
                            val originHost = request.origin?.host
                            val startHost = url.toUri().host
                            val isAppOrigin = originHost != null && (
                                originHost.equals("app.example", ignoreCase = true) ||
                                    originHost.equals("www.app.example", ignoreCase = true) ||
                                    (startHost != null && originHost.equals(startHost, ignoreCase = true))
                                )
                            if (isAppOrigin) {
                                request.grant(request.resources)
                            } else {
                                android.util.Log.w("NuhaPOS_WebView", "onPermissionRequest: denied for origin ${request.origin}")
                                request.deny()
                            }
                        }

                        // Returning true tells WebView that the app shows the alert itself. The
                        // page's alert call waits until the stored JsResult is confirmed by the
                        // dialog below.
                        override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                            jsDialogTitle = "Informasi"
                            jsDialogMessage = message ?: ""
                            jsDialogResult = result
                            jsDialogType = "alert"
                            return true
                        }

                        // Handled the same way as alerts. JsResult.confirm makes the page's
                        // confirm call return true, and cancel makes it return false.
                        override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                            jsDialogTitle = "Konfirmasi"
                            jsDialogMessage = message ?: ""
                            jsDialogResult = result
                            jsDialogType = "confirm"
                            return true
                        }

                        // Builds a chooser that offers a document picker and, for image inputs,
                        // the camera. It stores the callback in fileChooserState and launches the
                        // chooser, and the launcher result answers the callback later.
                        override fun onShowFileChooser(
                            webView: WebView?,
                            filePathCallback: ValueCallback<Array<Uri>>?,
                            fileChooserParams: FileChooserParams?
                        ): Boolean {
                            android.util.Log.d("NuhaPOS_WebView", "onShowFileChooser: Triggered oleh HTML <input type='file'>")
                            // Matikan callback lama jika ada
                            fileChooserState.callback?.onReceiveValue(null)
                            // The launcher result reads this callback when the chooser returns.
                            fileChooserState.callback = filePathCallback

                            val acceptTypes = fileChooserParams?.acceptTypes ?: arrayOf("*/*")
                            android.util.Log.d("NuhaPOS_WebView", "onShowFileChooser: AcceptTypes=${acceptTypes.joinToString(",")}")
                            val isImageRequest = acceptTypes.any { it.contains("image") }
                                    || (fileChooserParams?.isCaptureEnabled == true)

                            android.util.Log.d("NuhaPOS_WebView", "onShowFileChooser: isImageRequest=$isImageRequest")
                            // 1. Intent Kamera (hanya jika MIME mencakup image atau capture diaktifkan)
                            var cameraIntent: Intent? = null
                            if (isImageRequest) {
                                val tempIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                                // If no activity handles image capture, the chooser offers only
                                // the document picker.
                                if (tempIntent.resolveActivity(context.packageManager) != null) {
                                    try {
                                        // Creates the output file in the app cache. createTempFile
                                        // inserts random characters between the timestamp prefix
                                        // and .jpg, so repeated calls get different names.
                                        val photoFile = File.createTempFile(
                                            "JPEG_${System.currentTimeMillis()}_",
                                            ".jpg",
                                            context.cacheDir
                                        )
                                        fileChooserState.tempCameraFile = photoFile
                                        android.util.Log.d("NuhaPOS_WebView", "onShowFileChooser: Dibuat temp file kamera -> ${photoFile.absolutePath}")
                                        
                                        // The authority must match a FileProvider declared for
                                        // packageName + .fileprovider, or getUriForFile throws.
                                        // The catch below then drops the camera option.
                                        val photoURI = FileProvider.getUriForFile(
                                            context,
                                            "${context.packageName}.fileprovider",
                                            photoFile
                                        )
                                        // Kept alongside the temp file so the launcher result can
                                        // clear both once it finishes.
                                        fileChooserState.cameraImageUri = photoURI
                                        // EXTRA_OUTPUT tells the camera app to write the photo to
                                        // this content URI instead of returning it in the result
                                        // intent.
                                        tempIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                                        cameraIntent = tempIntent
                                        android.util.Log.d("NuhaPOS_WebView", "onShowFileChooser: Intent Kamera disiapkan dengan output URI -> $photoURI")
                                    } catch (ex: Exception) {
                                        android.util.Log.e("NuhaPOS_WebView", "onShowFileChooser: Gagal membuat temp file untuk Kamera", ex)
                                        cameraIntent = null
                                    }
                                } else {
                                    android.util.Log.w("NuhaPOS_WebView", "onShowFileChooser: Tidak ada aplikasi kamera ditemukan di device ini")
                                }
                            }

                            // 2. Intent Galeri/File
                            val fileIntent = Intent(Intent.ACTION_GET_CONTENT)
                            fileIntent.addCategory(Intent.CATEGORY_OPENABLE)
                            val mimeType = if (acceptTypes.isNotEmpty() && acceptTypes[0].isNotBlank()) {
                                acceptTypes[0]
                            } else {
                                "*/*"
                            }
                            fileIntent.type = mimeType
                            // Lets the picker return several files through clipData, which the
                            // launcher result reads.
                            if (fileChooserParams?.mode == FileChooserParams.MODE_OPEN_MULTIPLE) {
                                fileIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                            }

                            // 3. Gabungkan dengan Chooser
                            val chooserIntent = Intent(Intent.ACTION_CHOOSER).apply {
                                // The file picker is the main target of the chooser, and the
                                // camera intent is added next to it as an initial intent.
                                putExtra(Intent.EXTRA_INTENT, fileIntent)
                                putExtra(Intent.EXTRA_TITLE, "Pilih Aksi")
                                val extraIntents = if (cameraIntent != null) {
                                    arrayOf<Parcelable>(cameraIntent)
                                } else {
                                    arrayOf()
                                }
                                // An empty array is passed when there is no camera intent, so the
                                // extra is always present.
                                putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents)
                            }

                            android.util.Log.d("NuhaPOS_WebView", "onShowFileChooser: Membuka intent chooser...")
                            // The result comes back to the fileChooserLauncher lambda above.
                            fileChooserLauncher.launch(chooserIntent)
                            // Returning true means the app now owns filePathCallback and must
                            // answer it; the launcher result does so.
                            return true
                        }
                    }

                    // Add Thermal JS Bridge
                    val thermalInterface = AndroidThermalPrinterInterface(context)
                    // Each addJavascriptInterface name becomes a global object that page scripts
                    // call, here window.AndroidThermalPrinter.
                    addJavascriptInterface(thermalInterface, "AndroidThermalPrinter")

                    // Add Printer JS Bridge
                    val printerInterface = AndroidPrinterInterface(context)
                    // Exposed to page scripts as window.AndroidPrinter.
                    addJavascriptInterface(printerInterface, "AndroidPrinter")

                    // Add Scanner JS Bridge
                    val scannerInterface = AndroidScannerInterface { targetId ->
                        onOpenScanner(targetId)
                    }
                    // A page call into window.AndroidScanner forwards a target id to
                    // onOpenScanner. The scanned code comes back through pendingScanResult and the
                    // injection effect.
                    addJavascriptInterface(scannerInterface, "AndroidScanner")

                    // Add File Saver JS Bridge
                    val fileSaverInterface = AndroidFileSaverInterface(context)
                    // Exposed to page scripts as window.AndroidFileSaver.
                    addJavascriptInterface(fileSaverInterface, "AndroidFileSaver")

                    // Add Download Listener that opens the download URL with an ACTION_VIEW intent
                    setDownloadListener { downloadUrl, userAgent, contentDisposition, mimetype, contentLength ->
                        try {
                            // The download is handed to whatever app views the URL, and the user
                            // agent, disposition, MIME type and length are ignored. A failure,
                            // such as no app to handle the URL, is only logged.
                            val intent = Intent(Intent.ACTION_VIEW, downloadUrl.toUri())
                            context.startActivity(intent)
                        } catch (e: Exception) {
                            android.util.Log.e("NuhaPOS_WebView", "Gagal memproses download URL: ${e.message}")
                        }
                    }

                    // The three fields below belong to this one client instance and keep the 404
                    // redirect state across callbacks.
                    webViewClient = object : WebViewClient() {
                        // Counts main-frame 404 redirects in the current window. Two is the most
                        // allowed before redirects stop.
                        private var error404RetryCount = 0
                        // Start of the current 10-second 404 window. It is set only when a new
                        // window opens, not on each retry.
                        private var last404RedirectTime = 0L
                        // Marks that the next onPageFinished belongs to a 404 page, so that finish
                        // does not reset the retry count.
                        private var mainFrame404 = false

                        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                            super.onPageStarted(view, url, favicon)
                            // Shows the loading overlay for every main-page navigation, including
                            // the /saas redirects.
                            isLoading = true
                            android.util.Log.d("NuhaPOS_WebView", "onPageStarted: $url")
                        }

                        override fun onPageFinished(view: WebView?, url: String?) {
                            super.onPageFinished(view, url)
                            // Hides the loading overlay once WebView reports the page finished.
                            isLoading = false
                            // Flush cookies so session cookies are persisted
                            CookieManager.getInstance().flush()
                            // Reset counter on successful load, not when a 404 page finishes
                            if (mainFrame404) mainFrame404 = false else error404RetryCount = 0
                            android.util.Log.d("NuhaPOS_WebView", "onPageFinished: $url")
                        }

                        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                            val url = request?.url?.toString()
                            if (request != null && url != null) {
                                android.util.Log.d("NuhaPOS_WebView", "shouldOverrideUrlLoading (>= API 24): $url | Method: ${request.method}")
                                if (handleSpecialUrlScheme(url)) return true

                                // Keep navigation on the app host within /saas
                                val uri = request.url
                                val host = uri.host
                                if (host != null && (host.equals("app.example", ignoreCase = true) || host.equals("www.app.example", ignoreCase = true))) {
                                    val path = uri.path ?: ""
                                    if (!path.startsWith("/saas")) {
                                        android.util.Log.w("NuhaPOS_WebView", "Intercepted out-of-scope navigation: $url -> redirecting to https://app.example/saas")
                                        view?.loadUrl("https://app.example/saas")
                                        return true
                                    }
                                } else if (request.isForMainFrame && (uri.scheme == "http" || uri.scheme == "https")) {
                                    // Third-party sites open in the browser, out of reach of the native bridges
                                    try {
                                        context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                                    } catch (e: Exception) {
                                        android.util.Log.e("NuhaPOS_WebView", "Gagal membuka link luar: ${e.message}")
                                    }
                                    // Returns true even when no app opens the link, so the WebView
                                    // never loads it.
                                    return true
                                }
                            }
                            return false
                        }

                        // Used on API levels below 24. Unlike the request-based overload, it loads
                        // third-party http(s) links inside the WebView.
                        @Deprecated("Deprecated in Java")
                        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                            if (url == null) return false
                            android.util.Log.d("NuhaPOS_WebView", "shouldOverrideUrlLoading (< API 24): $url")
                            if (handleSpecialUrlScheme(url)) return true

                            // Keep navigation on the app host within /saas
                            try {
                                // A parse failure is caught below and logged, and the URL then
                                // loads normally.
                                val uri = url.toUri()
                                val host = uri.host
                                if (host != null && (host.equals("app.example", ignoreCase = true) || host.equals("www.app.example", ignoreCase = true))) {
                                    val path = uri.path ?: ""
                                    if (!path.startsWith("/saas")) {
                                        android.util.Log.w("NuhaPOS_WebView", "Intercepted out-of-scope navigation (< API 24): $url -> redirecting to https://app.example/saas")
                                        view?.loadUrl("https://app.example/saas")
                                        return true
                                    }
                                }
                            } catch (e: Exception) {
                                android.util.Log.e("NuhaPOS_WebView", "Error parsing URL in shouldOverrideUrlLoading: ${e.message}")
                            }

                            return false
                        }

                        // Helper method to handle external schemes (WhatsApp, Phone, etc.)
                        private fun handleSpecialUrlScheme(url: String): Boolean {
                            return try {
                                if (url.startsWith("whatsapp://") ||
                                    url.startsWith("https://api.whatsapp.com") ||
                                    url.startsWith("https://wa.me") ||
                                    url.startsWith("tel:") ||
                                    url.startsWith("mailto:") ||
                                    url.startsWith("intent://")) {
                                    val intent = if (url.startsWith("intent://")) {
                                        Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply {
                                            addCategory(Intent.CATEGORY_BROWSABLE)
                                            component = null
                                            selector = null
                                        }
                                    } else Intent(Intent.ACTION_VIEW, url.toUri())
                                    context.startActivity(intent)
                                    true
                                } else false
                            } catch (e: Exception) {
                                e.printStackTrace()
                                false
                            }
                        }

                        // Resend POST data when a form is resubmitted
                        override fun onFormResubmission(view: WebView?, dontResend: Message?, resend: Message?) {
                            // Always resends the form data without asking the user.
                            resend?.sendToTarget()
                        }

                        // Log HTTP errors and redirect main frame 404s with a retry limit
                        override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: android.webkit.WebResourceResponse?) {
                            super.onReceivedHttpError(view, request, errorResponse)
                            val url = request?.url?.toString()
                            val statusCode = errorResponse?.statusCode
                            android.util.Log.e("NuhaPOS_WebView", "HTTP Error: $url | Status: $statusCode ${errorResponse?.reasonPhrase}")

                            // Trace: the first 404 at t=0 opens a window with count 1 and
                            // redirects. A second at t=3s makes count 2 and redirects. A third at
                            // t=5s is only logged. A 404 more than 10s after the window opened
                            // starts again at 1.
                            if (request?.isForMainFrame == true && statusCode == 404) {
                                mainFrame404 = true
                                val currentTime = System.currentTimeMillis()
                                if (currentTime - last404RedirectTime > 10000L) {
                                    // Reset retry count if it's been over 10 seconds
                                    last404RedirectTime = currentTime
                                    error404RetryCount = 1
                                    android.util.Log.w("NuhaPOS_WebView", "Main frame 404 detected -> Redirecting safely to https://app.example/saas")
                                    // Posting runs the load on a later turn of the view's message
                                    // queue, not inside this error callback.
                                    view?.post {
                                        view.loadUrl("https://app.example/saas")
                                    }
                                } else if (error404RetryCount < 2) {
                                    error404RetryCount++
                                    android.util.Log.w("NuhaPOS_WebView", "Main frame 404 retry ($error404RetryCount) -> Redirecting safely to https://app.example/saas")
                                    view?.post {
                                        view.loadUrl("https://app.example/saas")
                                    }
                                } else {
                                    android.util.Log.e("NuhaPOS_WebView", "Main frame 404 retry limit reached. Guarding against infinite redirect loop.")
                                }
                            }
                        }

                        // Log network errors
                        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                            // Only logs the error. No retry or redirect happens for network
                            // failures.
                            super.onReceivedError(view, request, error)
                            val url = request?.url?.toString()
                            android.util.Log.e("NuhaPOS_WebView", "Web Error: $url | Code: ${error?.errorCode} | Desc: ${error?.description}")
                        }
                    }
                    // The first load starts after the clients and bridges are attached, so the
                    // first page already sees them.
                    loadUrl(url)
                    // Makes the instance available to the scan injection effect.
                    webViewRef = this
                    onWebViewCreated(this)
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { }
        )

        if (isLoading) {
            // A transparent background leaves the WebView visible under the animation while a page
            // loads.
            AnimatedLogoLoading(backgroundColor = Color.Transparent)
        }

        // Custom Native Dialogs
        if (showPrintingDialog) {
            // Both actions are empty, so the buttons do not close this dialog. It closes only when
            // the printer listener reports success or an error.
            TealDialog(
                title = "Mencetak Struk",
                message = printingMessage,
                confirmText = "Tunggu",
                dismissText = "",
                onConfirm = { },
                onDismiss = { }
            )
        }

        // Shown while a JavaScript dialog is pending. A confirm dialog gets a cancel label, and an
        // alert gets none.
        if (jsDialogType.isNotEmpty()) {
            TealDialog(
                title = jsDialogTitle,
                message = jsDialogMessage,
                confirmText = if (jsDialogType == "confirm") "Ya, Lanjutkan" else "Mengerti",
                dismissText = if (jsDialogType == "confirm") "Batal" else "",
                onConfirm = {
                    jsDialogResult?.confirm()
                    jsDialogType = ""
                    jsDialogResult = null
                },
                onDismiss = {
                    if (jsDialogType == "confirm") {
                        // Dismissing a confirm makes the page's confirm call return false.
                        // Dismissing an alert still confirms it, because alert has only one
                        // answer. Both paths then clear the type, which hides the dialog.
                        jsDialogResult?.cancel()
                    } else {
                        jsDialogResult?.confirm()
                    }
                    jsDialogType = ""
                    jsDialogResult = null
                }
            )
        }
    }
}
