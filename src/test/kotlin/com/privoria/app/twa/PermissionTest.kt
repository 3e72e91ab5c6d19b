/*
 * Robolectric tests for the permission flow. At first launch the app asks for camera, then
 * notifications, once, and records that in AdminPrefs. Page camera requests wait for the app's
 * camera permission and are granted only to allowed origins. Cancelled requests get no answer, and
 * file inputs open a chooser. answerLastRequest plays the system prompt's role by dispatching a
 * permission result back into the activity.
 */
package com.privoria.app.twa

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class PermissionTest : TotemTest() {

    /** A page's camera request that records its answer. */
    class PageRequest(private val from: String) : PermissionRequest() {
        /**
         * Stays null until grant or deny is called, so a test can assert that no answer was given.
         */
        var answer: String? = null
        override fun getOrigin(): Uri = Uri.parse(from)
        override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
        override fun grant(resources: Array<String>) { answer = "grant" }
        override fun deny() { answer = "deny" }
    }

    /** Answers the system prompt the app opened last, as the permission controller does. */
    private fun answerLastRequest(activity: MainActivity, granted: Boolean) {
        val asked = shadowOf(activity).lastRequestedPermission
        // On a grant, the permissions are granted on the shadow application first, so permission
        // checks agree with the result that is delivered.
        if (granted) shadowOf(activity.application).grantPermissions(*asked.requestedPermissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // The names and results arrays have the same length, with one result repeated for every
        // requested permission.
        val data = Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(asked.requestedPermissions.size) { result })
        // The "@android:requestPermissions:" tag makes the activity handle this as the answer to
        // its own permission request.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK, data)
    }

    @Test
    fun startAsksCameraThenNotificationsOnceThenEnds() {
        val activity = launch().get()
        // Camera is asked first; notifications are asked only after the camera prompt is answered.
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        answerLastRequest(activity, true)
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        answerLastRequest(activity, false)
        // The flag is saved once both prompts are answered, even if they are denied.
        assertTrue(AdminPrefs.get(activity).permissionsPrompted)

        val again = launch().get()
        // A second launch reads the saved flag and asks for nothing.
        assertNull(shadowOf(again).lastRequestedPermission)
    }

    @Test
    fun pageCameraWaitsForTheAppPermissionAndFollowsTheOrigin() {
        val activity = launch().get()
        // Both start prompts are denied, so the app has no camera permission when the page asks.
        repeat(2) { answerLastRequest(activity, false) } // camera and notifications at start
        val chrome = activity.webView.webChromeClient!!
        val parked = PageRequest("https://app.timeclock.example/")
        // The page request is held unanswered while the app asks for camera again; granting that
        // prompt grants the held request.
        chrome.onPermissionRequest(parked)
        assertNull(parked.answer)
        answerLastRequest(activity, true)
        assertEquals("grant", parked.answer)

        // With the permission now held, a subdomain is granted at once and the lookalike host is
        // denied.
        val sub = PageRequest("https://rh.app.timeclock.example/").also { chrome.onPermissionRequest(it) }
        val other = PageRequest("https://xapp.timeclock.example/").also { chrome.onPermissionRequest(it) }
        assertEquals("grant", sub.answer)
        assertEquals("deny", other.answer)
    }

    @Test
    fun cancelledPageRequestGetsNoAnswer() {
        val activity = launch().get()
        val chrome = activity.webView.webChromeClient!!
        repeat(2) { answerLastRequest(activity, false) }
        val cancelled = PageRequest("https://app.timeclock.example/")
        chrome.onPermissionRequest(cancelled)
        // Cancelling removes the held request, so the later grant does not answer it.
        chrome.onPermissionRequestCanceled(cancelled)
        answerLastRequest(activity, true)
        assertNull(cancelled.answer)
    }

    @Test
    fun fileInputOpensTheChooserAndGetsThePickOrNull() {
        val activity = launch().get()
        val chrome = activity.webView.webChromeClient!!
        // Records every value passed to the callback, nulls included, so the tests can count
        // deliveries.
        val picked = mutableListOf<Array<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { picked.add(it) }
        fun params(intent: () -> Intent) = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = intent()
        }
        val chooser = params { Intent(Intent.ACTION_GET_CONTENT).setType("image/*") }
        val file = Uri.parse("content://media/external/images/1")

        // Returning true means the chooser intent was started for a result; an OK result with data
        // delivers a one-URI array.
        assertTrue(chrome.onShowFileChooser(activity.webView, callback, chooser))
        val opened = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, opened.action)
        shadowOf(activity).receiveResult(opened, Activity.RESULT_OK, Intent().setData(file))
        assertArrayEquals(arrayOf(file), picked.last())

        assertTrue(chrome.onShowFileChooser(activity.webView, callback, chooser))
        // A cancelled pick delivers null as the second entry.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(2, picked.size)
        assertNull(picked.last())

        // If createIntent throws, the method returns false and the callback is not called again.
        assertFalse(chrome.onShowFileChooser(activity.webView, callback, params { throw IllegalStateException() }))
        assertEquals(2, picked.size)
    }
}
