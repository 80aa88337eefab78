/*
 * Calls the download listener that MainActivity set on the WebView as the WebView does when a
 * download starts. It then inspects the requests queued in the shadow DownloadManager and the
 * latest toast. download fixes the user agent and content length, so each test varies only the
 * URL, the Content-Disposition and the MIME type. queued reads requests by index, starting at 0 in
 * the order they were enqueued.
 */
package app.webview

import android.app.DownloadManager
import android.os.Environment
import android.util.Pair

import com.tuqr.store.MainActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Files that the WebView hands to the download listener that MainActivity set on it. */
@RunWith(RobolectricTestRunner::class)
class DownloadStartListenerTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val listener = shadowOf(activity.webView).downloadListener
    private val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))

    private fun download(url: String?, disposition: String?, mime: String?) =
        listener.onDownloadStart(url, "TestAgent/1.0", disposition, mime, 10L)

    private fun queued(id: Long) = shadowOf(downloads.getRequest(id))

    @Test
    fun fileIsQueuedUnderItsHeaderName() {
        // The header's name, informe.pdf, wins over the URL's last segment, report.pdf.
        download("https://webapp.example/files/report.pdf", "attachment; filename=\"informe.pdf\"", "application/pdf")
        val request = queued(0)
        assertEquals("informe.pdf", request.title)
        assertTrue(request.destination.path!!.endsWith(Environment.DIRECTORY_DOWNLOADS + "/informe.pdf"))
        assertEquals("application/pdf", request.mimeType)
        // The WebView's user agent is passed on as the request's User-Agent header.
        assertTrue(request.requestHeaders.contains(Pair("User-Agent", "TestAgent/1.0")))
        assertEquals("Descargando: informe.pdf", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun mimeTypeIsNormalized() {
        // Without a Content-Disposition the name comes from the URL. "x:::text/csv" must become
        // text/csv, and both the empty and the null MIME type become application/octet-stream.
        download("https://webapp.example/exports/data.csv", null, "x:::text/csv")
        download("https://webapp.example/exports/a.bin", null, "")
        download("https://webapp.example/exports/b.bin", null, null)
        assertEquals("data.csv", queued(0).title)
        assertEquals(listOf("text/csv", "application/octet-stream", "application/octet-stream"),
            (0L..2L).map { queued(it).mimeType })
    }

    @Test
    fun refusals() {
        // Only https on the exact host is accepted, so www and plain http both get the origin
        // refusal.
        for (url in listOf("https://www.webapp.example/a.pdf", "http://webapp.example/a.pdf")) {
            download(url, null, "application/pdf")
            assertEquals(url, "Descarga no permitida desde este origen", ShadowToast.getTextOfLatestToast())
        }
        // A null URL ends in the error toast rather than the origin refusal, and nothing is
        // queued.
        download(null, null, "application/pdf")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error al descargar:"))
        assertEquals(0, downloads.requestCount)
    }
}
