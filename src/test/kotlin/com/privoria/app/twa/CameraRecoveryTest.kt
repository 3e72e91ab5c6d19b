/*
 * Drives CameraRecovery through the activity. At about 1 s, the 800 ms check finds a live stream
 * and nothing follows. After pause and resume, an ended stream triggers the restart script, and
 * the 2.5 s recheck still seeing "ended" calls the fallback, which here reloads the page.
 */
package com.privoria.app.twa

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

class CameraRecoveryTest : TotemTest() {

    @Test
    fun onResumeALiveStreamIsLeftAloneAndAnEndedOneRestartedThenThePageReloaded() {
        val controller = launch()
        val web = controller.get().shadowWeb
        fun after(seconds: Long, state: String) {
            ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS)
            assertTrue(web.lastEvaluatedJavascript.contains("readyState"))
            web.lastEvaluatedJavascriptCallback.onReceiveValue(state)
        }
        after(1, "\"live\"")
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        assertTrue(web.lastEvaluatedJavascript.contains("readyState"))

        controller.pause().resume()
        after(1, "\"ended\"")
        assertTrue(web.lastEvaluatedJavascript.contains("getUserMedia(c)"))
        assertEquals(0, web.reloadInvocations)
        // Three more seconds pass the 2 500 ms recheck; a second "ended" answer makes
        // reloadInvocations go from 0 to 1.
        after(3, "\"ended\"")
        assertEquals(1, web.reloadInvocations)
    }
}
