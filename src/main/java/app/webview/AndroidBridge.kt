package app.webview

import android.net.Uri
import android.util.Log
import android.webkit.JavascriptInterface

import com.tuqr.store.MainActivity

import java.util.concurrent.FutureTask

/**
 * Methods exposed to page JavaScript. They run on a WebView background thread, so UI work is
 * posted with runOnUiThread.
 */
class AndroidBridge(private val activity: MainActivity) {

    // Solo https y host exacto
    private fun hasAllowedHost(url: String, vararg hosts: String): Boolean {
        // Scheme and host must match exactly, and subdomains of a listed host do not pass.
        val uri = Uri.parse(url)
        return uri.scheme == "https" && uri.host in hosts
    }

    // A WebView may only be read on the UI thread, so the URL is fetched there and awaited.
    private fun pageUrl(): String? {
        val url = FutureTask { activity.webView.url }
        activity.runOnUiThread(url)
        return url.get()
    }

    private fun isPageAllowed(): Boolean {
        // A WebView with no current URL counts as not allowed.
        val currentUrl = pageUrl() ?: return false
        return hasAllowedHost(currentUrl, "webapp.example", "www.webapp.example")
    }

    @JavascriptInterface
    fun getAppVersion(): String {
        // SEGURIDAD: Validar que JavaScript viene del dominio esperado
        if (!isPageAllowed()) {
            Log.w(
                "AndroidBridge",
                "Intento de acceso no autorizado a getAppVersion desde: ${pageUrl()}"
            )
            // A disallowed page gets an empty string instead of the version.
            return ""
        }

        return "3.1.6"
    }

    @JavascriptInterface
    fun getFcmToken(): String? {
        // SEGURIDAD: Validar que JavaScript viene del dominio esperado
        if (!isPageAllowed()) {
            Log.w(
                "AndroidBridge",
                "Intento de acceso no autorizado a getFcmToken desde: ${pageUrl()}"
            )
            return null
        }

        Log.d("AndroidBridge", "JavaScript solicitó FCM token: ${activity.fcmToken}")
        // The return type allows null, which the page receives as is.
        return activity.fcmToken
    }

    @JavascriptInterface
    fun log(message: String) {
        // SEGURIDAD: Validar que JavaScript viene del dominio esperado
        if (!isPageAllowed()) {
            Log.w(
                "AndroidBridge",
                "Intento de acceso no autorizado a log desde: ${pageUrl()}"
            )
            return
        }

        Log.d("JavaScript", message)
    }

    @JavascriptInterface
    fun downloadFile(url: String, filename: String) {
        // SEGURIDAD 1: Validar que JavaScript viene del dominio esperado
        if (!isPageAllowed()) {
            Log.w(
                "AndroidBridge",
                "Intento de descarga no autorizado desde: ${pageUrl()}"
            )
            activity.runOnUiThread(BlockedToastTask(activity, 0))
            return
        }

        // SEGURIDAD 2: Validar que la URL viene del dominio permitido
        if (!hasAllowedHost(url, "webapp.example")) {
            Log.w("AndroidBridge", "URL de descarga no permitida: $url")
            activity.runOnUiThread(BlockedToastTask(activity, 1))
            return
        }

        Log.d("AndroidBridge", "Descarga solicitada: $url -> $filename")

        // Both checks passed at this point. The calling page may be on either host, but the file
        // must come from the bare domain.
        activity.runOnUiThread(
            QrDownloadTask(url, filename, activity)
        )
    }
}
