/*
 * Queues a download of a QR image into the public Downloads folder, sending the WebView's cookies
 * and confirming with a toast. The bridge runs it on the UI thread after checking the page and
 * URL; errors are caught and shown as a long toast.
 */
package app.webview

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.util.Log
import android.webkit.CookieManager
import android.widget.Toast

import com.tuqr.store.MainActivity

import java.io.File

class QrDownloadTask(
    private val url: String,
    private val filename: String,
    private val activity: MainActivity
) : Runnable {
    override fun run() {
        try {
            // Only the last path segment is kept, so 'a/b/qr.png' becomes 'qr.png'; an empty name,
            // '.' or '..' is rejected before any request is built.
            val targetName = File(filename).name
            if (targetName.isEmpty() || targetName == "." || targetName == "..") {
                throw IllegalArgumentException("Nombre de archivo no válido: $filename")
            }

            val request = DownloadManager.Request(Uri.parse(url))

            // The MIME type is fixed to image/png, whatever the server sends.
            request.setMimeType("image/png")

            // PROPAGACIÓN CRÍTICA DE COOKIES
            val cookies = CookieManager.getInstance().getCookie(url)
            if (cookies != null) {
                request.addRequestHeader("cookie", cookies)
            }

            request.setDescription("Descargando QR...")
            request.setTitle(targetName)
            request.allowScanningByMediaScanner()
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            request.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                targetName
            )

            val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val downloadId = dm.enqueue(request)

            Log.d("AndroidBridge", "Descarga encolada con ID: $downloadId")

            Toast.makeText(
                activity.applicationContext,
                "Descargando: $targetName",
                Toast.LENGTH_SHORT
            ).show()
        } catch (e: Exception) {
            Log.e("AndroidBridge", "Error en descarga", e)
            Toast.makeText(
                activity.applicationContext,
                "Error al descargar: ${e.message}",
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
