/*
 * Three Robolectric tests drive MainActivity through launch() and the shared helpers: a cold start
 * from the manifest's launcher intent, restoring the WebView page when the activity is recreated,
 * and recovery after the renderer process dies. Each test calls WebViewClient callbacks directly,
 * then runs idle() so work posted to the main looper finishes before the asserts.
 */
package com.privoria.app.twa

import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import android.webkit.RenderProcessGoneDetail
import org.robolectric.Robolectric
import android.view.WindowManager
import androidx.core.view.WindowInsetsControllerCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : TotemTest() {

    @Test
    fun startsFullScreenOnTheStartUrlAndShowsThePageWhenItFinishes() {
        val activity = launch().get()
        assertTrue(activity.application is TotemApplication)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        val decor = activity.window.decorView
        // Masking with both bar types gives 0 only when both the status and the navigation bars
        // were requested hidden.
        assertEquals(0, activity.window.insetsController!!.requestedVisibleTypes and (WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()))
        assertEquals(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
            WindowInsetsControllerCompat(activity.window, decor).systemBarsBehavior)
        assertEquals(View.VISIBLE, activity.splash.visibility)
        assertEquals(START_URL, activity.shadowWeb.lastLoadedUrl)
        assertTrue(activity.webView.settings.userAgentString.endsWith(" TimeClockTotem/2.2.1"))

        // The shadow WebView loads nothing, so the test calls onPageFinished itself to stand for
        // the start page finishing.
        activity.webView.webViewClient.onPageFinished(activity.webView, START_URL)
        idle()
        assertEquals(View.GONE, activity.splash.visibility)
        assertEquals(View.VISIBLE, activity.webView.visibility)
    }

    @Test
    fun savedStateIsRestoredAndWithoutUrlTheStartUrlLoads() {
        val controller = launch()
        val page = "https://app.timeclock.example/totem/ponto"
        // Pushing a history entry gives webView.url a value, so the state saved on recreate
        // carries this page rather than START_URL.
        controller.get().shadowWeb.pushEntryToHistory(page)
        controller.recreate()
        assertEquals(page, controller.get().webView.url)
        assertEquals(page, controller.get().shadowWeb.lastLoadedUrl)
        // An empty saved-state Bundle holds no WebView history, so the fresh activity must fall
        // back to START_URL.
        val empty = Robolectric.buildActivity(MainActivity::class.java).setup(Bundle()).get()
        assertEquals(START_URL, empty.shadowWeb.lastLoadedUrl)
    }

    @Test
    fun rendererGoneRecreatesTheActivity() {
        val controller = launch()
        val old = controller.get()
        val gone = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
        // True reports the crash as handled; idle() then runs the recreation, after which the
        // controller holds a new activity.
        assertTrue(old.webView.webViewClient.onRenderProcessGone(old.webView, gone))
        idle()
        assertTrue(old.isDestroyed)
        assertNotSame(old, controller.get())
        assertEquals(START_URL, controller.get().shadowWeb.lastLoadedUrl)
    }
}
