package com.tuqr.store

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.webkit.GeolocationPermissions
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import app.webview.AndroidBridge
import app.webview.AppWebChromeClient
import app.webview.DownloadStartListener
import app.webview.SecureWebViewClient

import com.google.firebase.messaging.FirebaseMessaging

import java.io.File

/**
 * Shows the web app in a WebView and answers what its clients start: permission requests and the
 * file chooser.
 */
class MainActivity : Activity() {
    lateinit var webView: WebView
    var fcmToken: String? = null
    var permissionCallback: GeolocationPermissions.Callback? = null
    var permissionOrigin: String? = null
    var fileCallback: ValueCallback<Array<Uri>?>? = null
    var photoPath: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = SecureWebViewClient(this)
        webView.webChromeClient = AppWebChromeClient(this)
        webView.setDownloadListener(DownloadStartListener(this))
        webView.addJavascriptInterface(AndroidBridge(this), "Android")
        setContentView(webView)

        // The chrome client grants the page the camera only when the app already holds CAMERA.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 1001)
        }
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) fcmToken = task.result
        }

        webView.loadUrl("https://webapp.example/")
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1002) {
            // Either location permission is enough for the page.
            val granted = grantResults.any { it == PackageManager.PERMISSION_GRANTED }
            permissionCallback?.invoke(permissionOrigin, granted, false)
            permissionCallback = null
            permissionOrigin = null
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1005) {
            // A picked item comes back as data. The camera returns none and leaves its photo at
            // photoPath.
            val result = if (resultCode != RESULT_OK) null
                else data?.data?.let { arrayOf(it) } ?: photoPath?.let { arrayOf(Uri.parse(it)) }
            fileCallback?.onReceiveValue(result)
            fileCallback = null
        }
    }

    companion object {
        /** Makes a new empty .jpg in the app's external Pictures folder for the camera to fill. */
        fun createImageFile(activity: MainActivity): File =
            File.createTempFile(
                "JPEG_" + System.currentTimeMillis() + "_",
                ".jpg",
                activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            )

        /** The name in the Content-Disposition header, else the URL's last path segment. */
        fun fileName(contentDisposition: String?, url: String): String =
            URLUtil.guessFileName(url, contentDisposition, null)
    }
}
