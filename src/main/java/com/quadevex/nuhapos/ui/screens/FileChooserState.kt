/*
 * Holds what the page's file chooser needs across its round trip to the chooser activity: the
 * page's callback, and the camera's output Uri and temp file.
 */
package com.quadevex.nuhapos.ui.screens

import android.net.Uri
import android.webkit.ValueCallback
import java.io.File

class FileChooserState {
    var callback: ValueCallback<Array<Uri>>? = null
    var cameraImageUri: Uri? = null
    var tempCameraFile: File? = null
}
