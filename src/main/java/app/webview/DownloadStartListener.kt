/*
 * Handles downloads the WebView starts. It first requires https on exactly webapp.example, then
 * builds a DownloadManager request carrying the page's cookies and user agent. It names the file
 * from the content disposition or URL, enqueues it into the public Downloads folder and confirms
 * with a toast. Any failure is caught and shown as a long toast.
 */
package app.webview

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.util.Log
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.widget.Toast

import com.tuqr.store.MainActivity

class DownloadStartListener(private val activity: MainActivity) :
    DownloadListener {
    override fun onDownloadStart(
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        mimetype: String?,
        contentLength: Long
    ) {
        // One try covers the whole body, so a null url from the !! below, a bad destination or a
        // failed enqueue all end in the error toast.
        try {
            // SEGURIDAD: Validar origen de la descarga (solo https y host exacto)
            val origin = Uri.parse(url!!)
            if (origin.scheme != "https" || origin.host != "webapp.example") {
                Log.w("DownloadListener", "Descarga bloqueada desde dominio no permitido: $url")
                Toast.makeText(
                    activity.applicationContext,
                    "Descarga no permitida desde este origen",
                    Toast.LENGTH_SHORT
                ).show()
                return
            }

            Log.d("DownloadListener", "Iniciando descarga: $url")
            Log.d("DownloadListener", "MimeType: $mimetype, ContentDisposition: $contentDisposition")

            val request = DownloadManager.Request(Uri.parse(url))

            // A null or empty type becomes application/octet-stream; a value containing ':::'
            // keeps only its trimmed last part, so 'a:::image/png ' becomes 'image/png'.
            val safeMimeType = if (mimetype.isNullOrEmpty()) "application/octet-stream" else mimetype

            // AGGRESSIVE MIME TYPE NORMALIZATION
            // Strip any convoluted MIME type patterns like ":::" that might be in the header
            val cleanMimeType = if (safeMimeType.contains(":::")) {
                safeMimeType.split(":::").last().trim()
            } else {
                safeMimeType
            }
            Log.d("DownloadListener", "MimeType normalizado: $cleanMimeType")

            request.setMimeType(cleanMimeType)

            // PROPAGACIÓN CRÍTICA DE COOKIES
            val cookies = CookieManager.getInstance().getCookie(url)
            // Cookies from the WebView's store are copied so the download manager, which fetches
            // outside the WebView, sends the same session; no header is added when none are
            // stored.
            if (cookies != null) {
                request.addRequestHeader("cookie", cookies)
            }
            request.addRequestHeader("User-Agent", userAgent)

            // Use centralized logic to determine filename
            val filename =
                MainActivity.fileName(
                    contentDisposition,
                    url
                )

            request.setDescription("Descargando archivo...")
            request.setTitle(filename)
            request.allowScanningByMediaScanner()
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)

            val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val downloadId = dm.enqueue(request)
            Log.d("DownloadListener", "Descarga encolada con ID: $downloadId")

            Toast.makeText(
                activity.applicationContext,
                "Descargando: $filename",
                Toast.LENGTH_SHORT
            ).show()

        } catch (e: Exception) {
            Log.e("DownloadListener", "Error en descarga", e)
            Toast.makeText(
                activity.applicationContext,
                "Error al descargar: ${e.message}",
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
