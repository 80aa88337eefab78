/*
 * Every SSL error cancels the load, and each navigation is checked against a host allowlist and a
 * scheme rule. Links containing the QR download markers are swallowed without loading.
 */
package app.webview

import android.net.Uri
import android.net.http.SslError
import android.util.Log
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.tuqr.store.MainActivity

import java.util.Locale

class SecureWebViewClient(private val activity: MainActivity) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        Log.d("WebView", "Página cargada: $url")
    }

    override fun onReceivedSslError(
        view: WebView?,
        handler: SslErrorHandler?,
        error: SslError?
    ) {
        // SEGURIDAD CRÍTICA: Rechazar siempre errores SSL para prevenir MITM
        Log.e("WebView", "Error SSL detectado: ${error?.primaryError}")
        handler?.cancel() // Rechazar la conexión
    }

    override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
    ): Boolean {
        // A request with no URL counts as handled, so nothing loads.
        val url = request?.url ?: return true
        val urlString = url.toString()

        Log.d("WebView", "shouldOverrideUrlLoading: $urlString")

        // PRIORIDAD: Interceptar URLs de descarga ANTES de cualquier otra validación
        if (urlString.contains("download-qr") || urlString.contains("qr/download")) {
            Log.d("WebView", "URL de descarga detectada: $urlString")
            return true // Bloquear carga
        }

        // A host passes when it equals an entry or ends with a dot plus one, so
        // 'cdn.webapp.example' passes but 'otherwebapp.example' does not. The host is lowercased
        // first; a missing host or any exception yields false.
        val isSafe = try {
            val parsedUrl = Uri.parse(urlString)
            val host = parsedUrl.host?.lowercase(Locale.ROOT)

            if (host == null) {
                false
            } else {
                // Lista blanca de dominios permitidos
                val allowedDomains =
                        listOf(
                                "webapp.example",
                                "www.webapp.example",
                                "accounts.google.com",
                                "fonts.googleapis.com",
                                "fonts.gstatic.com"
                        )

                // Verificar si el host coincide o es subdominio de los permitidos
                val isAllowed =
                        allowedDomains.any { allowedDomain ->
                            host == allowedDomain || host.endsWith(".$allowedDomain")
                        }

                // An allowed host still needs https; plain http passes only when the host also
                // contains 'localhost', as in localhost.webapp.example.
                if (isAllowed) {
                    // Verificar que el esquema sea seguro
                    val isSecureScheme =
                            parsedUrl.scheme == "https" ||
                                    (parsedUrl.scheme == "http" && host.contains("localhost"))

                    if (!isSecureScheme) {
                        Log.w("WebView", "Protocolo no seguro: ${parsedUrl.scheme}")
                    }
                    isSecureScheme
                } else {
                    Log.w("WebView", "Dominio no permitido: $host")
                    false
                }
            }
        } catch (e: Exception) {
            Log.e("WebView", "Error validando URL: $urlString", e)
            // En caso de duda, bloquear
            false
        }

        // A safe URL is passed to loadUrl and false is returned; any other URL returns true, so
        // the WebView does not navigate to it.
        if (isSafe) {
            // URL permitida y segura
            view?.loadUrl(urlString)
            return false
        }

        // URL bloqueada por seguridad
        Log.w("WebView", "URL bloqueada por seguridad: $urlString")
        return true
    }
}
