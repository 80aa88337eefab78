package com.tuqr.store

import android.net.Uri
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest

import app.webview.AndroidBridge
import app.webview.AppWebChromeClient
import app.webview.DownloadStartListener
import app.webview.SecureWebViewClient

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = activity.webView
    private val client = shadowOf(webView).webViewClient

    /**
     * Only getUrl is expected to affect the client's answer here. The other members are fixed.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun launchJoinsTheWebViewPartsAndLoadsTheWebApp() {
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(client is SecureWebViewClient)
        assertTrue(shadowOf(webView).webChromeClient is AppWebChromeClient)
        assertTrue(shadowOf(webView).downloadListener is DownloadStartListener)
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") is AndroidBridge)
        assertEquals(webView, shadowOf(activity).contentView)
        assertEquals("https://webapp.example/", webView.url)
    }

    @Test
    fun allowedLinksAreLoaded() {
        // A www subdomain of the app's host and a subdomain of fonts.gstatic.com are both let
        // through.
        for (url in listOf("https://www.webapp.example/menu", "https://x.fonts.gstatic.com/f.woff")) {
            assertFalse(url, client.shouldOverrideUrlLoading(webView, request(url)))
            assertEquals(url, webView.url)
        }
    }

    @Test
    fun otherLinksAndTlsErrorsAreRefused() {
        // Refused cases: plain http, a host that merely ends in the app's domain name, a URL with
        // no host, a download-qr path on the app's host, and a path containing download on another
        // host.
        for (url in listOf(
            "http://webapp.example/",
            "https://evilwebapp.example/",
            "https:///path",
            "https://webapp.example/download-qr?id=1",
            "https://evil.example/qr/download"
        )) {
            assertTrue(url, client.shouldOverrideUrlLoading(webView, request(url)))
            assertEquals("https://webapp.example/", webView.url)
        }

        val calls = mutableListOf<String>()
        val handler = object : SslErrorHandler() {
            override fun cancel() { calls += "cancel" }
            override fun proceed() { calls += "proceed" }
        }
        // Even with a null error, the handler must be cancelled once and never told to proceed.
        client.onReceivedSslError(webView, handler, null)
        assertEquals(listOf("cancel"), calls)
    }
}
