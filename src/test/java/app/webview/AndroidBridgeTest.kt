/*
 * Drives the object that MainActivity registers as "Android" the way page script does, and checks
 * that each call answers only while the WebView shows an allowed page. UiThreadWebView makes
 * getUrl throw off the main looper's thread. fromPage therefore runs a call on a worker thread
 * while pumping the main looper, so a bridge that reads the page URL from its caller's thread
 * fails the test. Each test starts on the URL that onCreate loads and moves the page with onPage.
 * Queued downloads are read from the shadow DownloadManager, and user feedback from ShadowToast.
 */
package app.webview

import android.app.DownloadManager
import android.os.Environment
import android.os.Looper
import android.util.Log
import android.webkit.WebView

import com.google.firebase.messaging.FirebaseMessaging
import com.tuqr.store.MainActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

import java.util.concurrent.FutureTask

/** A WebView that, like a real one, throws when it is read off the UI thread. */
@Implements(WebView::class)
class UiThreadWebView : ShadowWebView() {
    @Implementation
    override fun getUrl(): String? {
        // A real WebView requires its methods to be called on the UI thread, so this check throws
        // IllegalStateException whenever the bridge reads the URL from any other thread.
        check(Looper.myLooper() == Looper.getMainLooper()) { "WebView read off the UI thread" }
        return super.getUrl()
    }
}

/** The page's calls, made through the object that MainActivity registered as "Android". */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UiThreadWebView::class])
class AndroidBridgeTest {
    /**
     * setup() runs onCreate through resume, so the start page is loaded and the FCM token request
     * is already posted on the main looper.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val bridge = shadowOf(activity.webView).getJavascriptInterface("Android") as AndroidBridge
    private val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))

    private fun onPage(url: String) = activity.webView.loadUrl(url)

    /** Calls as page JavaScript does, on a thread of its own, while the main looper runs. */
    private fun <T> fromPage(call: () -> T): T {
        // The worker thread runs the call while this thread keeps idling the main looper, so
        // anything the bridge posts there runs. Without the loop, a bridge waiting on the UI
        // thread would deadlock. get() rethrows the call's failure wrapped in an
        // ExecutionException.
        val result = FutureTask(call)
        Thread(result).start()
        while (!result.isDone) shadowOf(Looper.getMainLooper()).idle()
        return result.get()
    }

    @Test
    fun appVersionOnlyForAllowedPages() {
        assertEquals("3.1.6", fromPage { bridge.getAppVersion() })
        // Both plain http on the app's host and another host get an empty string, not null. The
        // URL is the assertion message.
        for (url in listOf("http://webapp.example/", "https://evil.example/")) {
            onPage(url)
            assertEquals(url, "", fromPage { bridge.getAppVersion() })
        }
    }

    @Test
    fun fcmTokenIsTheIssuedOneOnlyForAllowedPages() {
        // Idling runs both posted completions, this one and the one MainActivity requested in
        // onCreate. Each is set to the one per-process token, so issued.result must equal what the
        // bridge hands out.
        val issued = FirebaseMessaging.getInstance().token
        shadowOf(Looper.getMainLooper()).idle()
        onPage("https://www.webapp.example/")
        // This is called straight from the test thread, which is the main looper's own thread, so
        // getUrl's check passes without fromPage.
        assertFalse(bridge.getFcmToken().isNullOrEmpty())
        assertEquals(issued.result, bridge.getFcmToken())
        onPage("https://evil.example/")
        // Here a refused page gets null, whereas getAppVersion gives "" for the same case.
        assertNull(bridge.getFcmToken())
    }

    @Test
    fun logOnlyForAllowedPages() {
        bridge.log("hola")
        onPage("https://evil.example/")
        bridge.log("intruso")
        // Only the message from the allowed page reaches the "JavaScript" tag. The refused call
        // must leave at least one warning under "AndroidBridge".
        assertEquals(listOf("hola"), ShadowLog.getLogsForTag("JavaScript").map { it.msg })
        assertTrue(ShadowLog.getLogsForTag("AndroidBridge").any { it.type == Log.WARN })
    }

    @Test
    fun downloadFileQueuesAPngUnderTheLastNameSegment() {
        onPage("https://www.webapp.example/qr")
        // Only the last path segment of the given name, "qr.png", is kept, so "../" parts cannot
        // move the file out of Downloads.
        bridge.downloadFile("https://webapp.example/qr/7.png", "../../qr.png")
        assertEquals(1, downloads.requestCount)
        val request = shadowOf(downloads.getRequest(0))
        assertEquals("image/png", request.mimeType)
        assertEquals("qr.png", request.title)
        assertTrue(request.destination.path!!.endsWith(Environment.DIRECTORY_DOWNLOADS + "/qr.png"))
        assertEquals("Descargando: qr.png", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun downloadFileRefusals() {
        // The file URL is on the app's host, yet the call is refused because the current page is
        // not allowed.
        onPage("https://evil.example/")
        bridge.downloadFile("https://webapp.example/qr/7.png", "qr.png")
        assertEquals("Operación no permitida", ShadowToast.getTextOfLatestToast())
        onPage("https://webapp.example/")
        // Unlike pages, the file URL must be https on the exact host: www, another host and plain
        // http are each refused.
        for (url in listOf(
            "https://www.webapp.example/qr/7.png", "https://evil.example/qr.png", "http://webapp.example/qr.png"
        )) {
            bridge.downloadFile(url, "qr.png")
            assertEquals(url, "URL no permitida", ShadowToast.getTextOfLatestToast())
        }
        // Neither ".." nor "" leaves a usable name, so each ends in the error toast instead.
        for (name in listOf("..", "")) {
            bridge.downloadFile("https://webapp.example/qr/7.png", name)
            assertTrue(name, ShadowToast.getTextOfLatestToast().startsWith("Error al descargar:"))
        }
        // None of the refused or failed calls may have queued a request.
        assertEquals(0, downloads.requestCount)
    }
}
