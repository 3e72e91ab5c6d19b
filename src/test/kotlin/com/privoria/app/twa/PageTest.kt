/*
 * Robolectric tests for the WebView client and the activity's key handling. They cover URL loading
 * that is kept on the allowed host, the offline screen for main-frame errors, the retry button and
 * retry on network return, which error types count as offline, and back navigation that only
 * follows page history.
 */
package com.privoria.app.twa

import android.net.ConnectivityManager
import android.view.KeyEvent
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceResponse
import android.webkit.WebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetwork
import java.util.concurrent.TimeUnit

class PageTest : TotemTest() {

    /**
     * A minimal error with just a code and a description, enough for onReceivedError to classify
     * it.
     */
    private fun error(code: Int) = object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = "erro"
    }

    @Test
    fun navigationStaysOnTheAllowedHost() {
        val activity = launch().get()
        val client = activity.webView.webViewClient
        // shouldOverrideUrlLoading returning true means the navigation is blocked.
        fun blocked(url: String) = client.shouldOverrideUrlLoading(activity.webView, request(url))
        // The allowed host and its subdomains pass, over http too.
        assertFalse(blocked("https://app.timeclock.example/totem/ponto"))
        assertFalse(blocked("http://kiosk.app.timeclock.example/"))
        // The lookalike "xapp." prefix, foreign hosts, non-http schemes and a URL with no host are
        // all blocked.
        assertTrue(blocked("https://xapp.timeclock.example/"))
        assertTrue(blocked("https://example.com/"))
        assertTrue(blocked("tel:5511999999999"))
        assertTrue(blocked("intent://scan#Intent;scheme=zxing;end"))
        assertTrue(blocked("https:/totem"))
    }

    @Test
    fun mainFrameNetworkErrorShowsOfflineAndTheNetworkRetries() {
        val activity = launch().get()
        val web = activity.webView
        val cm = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        // A host-lookup failure on the main frame shows the offline view and registers exactly one
        // network callback.
        web.webViewClient.onReceivedError(web, request(START_URL), error(WebViewClient.ERROR_HOST_LOOKUP))
        assertEquals(View.VISIBLE, activity.offline.visibility)
        assertEquals(1, cm.networkCallbacks.size)

        // Retry hides the offline view, shows the splash and reloads once.
        activity.findViewById<View>(R.id.retryButton).performClick()
        assertEquals(View.GONE, activity.offline.visibility)
        assertEquals(View.VISIBLE, activity.splash.visibility)
        assertEquals(1, activity.shadowWeb.reloadInvocations)

        web.webViewClient.onReceivedError(web, request(START_URL), error(WebViewClient.ERROR_CONNECT))
        // When the network returns, the reload is delayed: still 1 reload after 1 000 ms, 2 after
        // 1 600 ms.
        cm.networkCallbacks.single().onAvailable(ShadowNetwork.newInstance(1))
        ShadowLooper.idleMainLooper(1_000, TimeUnit.MILLISECONDS)
        assertEquals(1, activity.shadowWeb.reloadInvocations)
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
        assertEquals(2, activity.shadowWeb.reloadInvocations)

        // A page that loads successfully unregisters the network callback.
        web.webViewClient.onPageStarted(web, START_URL, null)
        web.webViewClient.onPageFinished(web, START_URL)
        assertTrue(cm.networkCallbacks.isEmpty())

        // When the WebView is on about:blank, retry loads START_URL instead of reloading, so the
        // reload count stays at 2.
        web.loadUrl("about:blank")
        web.webViewClient.onReceivedError(web, request(START_URL), error(WebViewClient.ERROR_TIMEOUT))
        activity.findViewById<View>(R.id.retryButton).performClick()
        assertEquals(START_URL, activity.shadowWeb.lastLoadedUrl)
        assertEquals(2, activity.shadowWeb.reloadInvocations)
    }

    @Test
    fun onlyMainFrameNetworkServerAndSslErrorsGoOffline() {
        // Each case uses a fresh activity so offline state from one event does not carry into the
        // next.
        fun offlineAfter(event: (MainActivity) -> Unit): Boolean {
            val activity = launch().get()
            event(activity)
            return activity.offline.visibility == View.VISIBLE
        }
        // The false argument marks a non-main-frame request; a timeout there does not go offline,
        // and neither does file-not-found on the main frame.
        assertFalse(offlineAfter { it.webView.webViewClient.onReceivedError(it.webView, request(START_URL, false), error(WebViewClient.ERROR_TIMEOUT)) })
        assertFalse(offlineAfter { it.webView.webViewClient.onReceivedError(it.webView, request(START_URL), error(WebViewClient.ERROR_FILE_NOT_FOUND)) })
        // A main-frame 503 goes offline; a 404, or a 500 on a non-main-frame request, does not.
        assertTrue(offlineAfter { it.webView.webViewClient.onReceivedHttpError(it.webView, request(START_URL), WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, null)) })
        assertFalse(offlineAfter { it.webView.webViewClient.onReceivedHttpError(it.webView, request(START_URL), WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null)) })
        assertFalse(offlineAfter { it.webView.webViewClient.onReceivedHttpError(it.webView, request(START_URL, false), WebResourceResponse("text/html", "utf-8", 500, "Error", null, null)) })
        // SslErrorHandler has no public constructor, so it is built by reflection. An SSL error on
        // START_URL goes offline, but one on another resource's URL does not.
        assertTrue(offlineAfter { it.webView.webViewClient.onReceivedSslError(it.webView, android.webkit.SslErrorHandler::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance(), android.net.http.SslError(android.net.http.SslError.SSL_UNTRUSTED, null as android.net.http.SslCertificate?, START_URL)) })
        assertFalse(offlineAfter { it.webView.webViewClient.onReceivedSslError(it.webView, android.webkit.SslErrorHandler::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance(), android.net.http.SslError(android.net.http.SslError.SSL_UNTRUSTED, null as android.net.http.SslCertificate?, "https://cdn.example.com/logo.png")) })
    }

    @Test
    fun backGoesOnlyThroughThePageHistoryAndKioskKeysAreSwallowed() {
        val activity = launch().get()
        // With no history, back neither navigates nor finishes the activity; once history exists
        // it goes back exactly once.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(0, activity.shadowWeb.goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.shadowWeb.setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, activity.shadowWeb.goBackInvocations)

        // onKeyDown returns true for each of these keys, so all of them are consumed.
        for (key in listOf(KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_APP_SWITCH, KeyEvent.KEYCODE_MENU,
                KeyEvent.KEYCODE_SEARCH, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN)) {
            assertTrue(activity.onKeyDown(key, KeyEvent(KeyEvent.ACTION_DOWN, key)))
        }
    }
}
