package com.privoria.app.twa

import android.view.View
import android.webkit.WebView
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView

const val START_URL = "https://app.timeclock.example/totem/setup"

/** Each test starts as a new process does: AdminPrefs' singleton is built again on the fresh app. */
@RunWith(RobolectricTestRunner::class)
abstract class TotemTest {
    @Before
    fun newProcess() {
        AdminPrefs::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
}

/** Starts the app as Android does: the LAUNCHER activity that the manifest names, with its intent. */
fun launch(): ActivityController<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val activity = Class.forName(intent.component!!.className) as Class<MainActivity>
    return Robolectric.buildActivity(activity, intent).setup()
}

val MainActivity.webView: WebView get() = findViewById(R.id.webView)
val MainActivity.splash: View get() = findViewById(R.id.splashView)
val MainActivity.offline: View get() = findViewById(R.id.offlineView)
val MainActivity.shadowWeb: ShadowWebView get() = shadowOf(webView)

fun idle() = ShadowLooper.idleMainLooper()

/** A WebView request for [url], for the main frame or a sub-resource. */
fun request(url: String, mainFrame: Boolean = true) = object : android.webkit.WebResourceRequest {
    override fun getUrl() = android.net.Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
