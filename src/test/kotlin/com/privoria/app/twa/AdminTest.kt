/*
 * Robolectric tests for the hidden admin menu. Five taps in the top-right hotspot open a PIN
 * prompt, and the correct PIN opens a menu with reload, clear cache, settings, exit kiosk, home
 * mode and PIN change. The helpers simulate taps, read the latest shown dialog, type a PIN, and
 * make the app device owner through the shadow DevicePolicyManager. Each test then checks the
 * effects through shadows of the WebView, package manager, DPM, toasts and started activities.
 */
package com.privoria.app.twa

import android.app.admin.DeviceAdminInfo
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.IntentFilter
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

class AdminTest : TotemTest() {

    /**
     * Each tap dispatches only an ACTION_DOWN at y=5, followed by idle() so that posted work runs
     * before the next tap.
     */
    private fun tap(activity: MainActivity, inHotspot: Boolean = true, times: Int = 1) = repeat(times) {
        val root = activity.findViewById<View>(R.id.root)
        val t = SystemClock.uptimeMillis()
        // width - 5 lands in the top-right hotspot; x = 5 lands in the top-left corner, outside
        // it.
        val x = if (inHotspot) root.width - 5f else 5f
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5f, 0))
        idle()
    }

    /**
     * The cast is nullable so tests can assert that no dialog has been shown yet.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    private fun enterPin(pin: String) {
        dialog()!!.findViewById<EditText>(R.id.pinInput)!!.setText(pin)
        dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun openMenu(activity: MainActivity): AlertDialog {
        tap(activity, times = 5)
        // Reads the stored PIN rather than a literal, so the helper still works after the PIN is
        // changed.
        enterPin(AdminPrefs.get(activity).adminPin)
        return dialog()!!
    }

    private fun click(id: Int) {
        dialog()!!.findViewById<View>(id)!!.performClick()
        idle()
    }

    /**
     * Marking the receiver as device owner makes TotemDeviceAdminReceiver.isDeviceOwner true, so
     * the KioskManager policy methods take effect.
     */
    private fun deviceOwner(activity: MainActivity): DevicePolicyManager {
        val dpm = activity.getSystemService(DevicePolicyManager::class.java)
        shadowOf(dpm).setDeviceOwner(TotemDeviceAdminReceiver.component(activity))
        return dpm
    }

    /**
     * Collects the persistent preferred filters this package registered, as recorded by the shadow
     * package manager.
     */
    private fun persistentHomes(activity: MainActivity) = mutableListOf<IntentFilter>().also {
        shadowOf(activity.packageManager).getPersistentPreferredActivities(it, mutableListOf(), activity.packageName)
    }

    @Test
    fun fiveHotspotTapsAskThePinAndOnlyTheRightPinOpensTheMenu() {
        val activity = launch().get()
        tap(activity, times = 5)
        val prompt = dialog()!!
        val input = prompt.findViewById<EditText>(R.id.pinInput)!!
        // An empty PIN and a wrong PIN must both keep the prompt open, set the error and clear the
        // input.
        for (wrong in listOf("", "9999")) {
            enterPin(wrong)
            assertTrue(prompt.isShowing)
            assertEquals("PIN incorreto", prompt.findViewById<TextInputLayout>(R.id.pinLayout)!!.error)
            assertEquals("", input.text.toString())
        }
        // On a fresh launch "1234" is accepted; the prompt closes and the latest dialog becomes
        // the menu.
        enterPin("1234")
        assertFalse(prompt.isShowing)
        assertNotNull(dialog()!!.findViewById(R.id.btnExitKiosk))
    }

    @Test
    fun tapsOutsideTheHotspotOrSpreadOverMoreThanThreeSecondsDoNotCount() {
        val activity = launch().get()
        // Four hotspot taps, one tap outside, then four more: eight hotspot taps still open
        // nothing, so the outside tap resets the count.
        tap(activity, times = 4)
        tap(activity, inHotspot = false)
        tap(activity, times = 4)
        assertNull(dialog())
        // After 3.1 s, the earlier four taps no longer count, so one more tap is not a fifth.
        ShadowLooper.idleMainLooper(3_100, TimeUnit.MILLISECONDS)
        tap(activity)
        assertNull(dialog())
        ShadowLooper.idleMainLooper(3_100, TimeUnit.MILLISECONDS)
        // Four taps after another 3.1 s pause, then a fifth within the window, finally open the
        // prompt.
        tap(activity, times = 4)
        assertNull(dialog())
        tap(activity)
        assertNotNull(dialog())
    }

    @Test
    fun menuReloadsClearsCacheAndOpensSettings() {
        val activity = launch().get()
        openMenu(activity)
        click(R.id.btnReload)
        assertEquals(1, activity.shadowWeb.reloadInvocations)

        // Reports the page as finished so the activity treats it as loaded before a history entry
        // is added.
        activity.webView.webViewClient.onPageFinished(activity.webView, START_URL)
        idle()
        activity.shadowWeb.pushEntryToHistory("https://app.timeclock.example/totem/ponto")
        openMenu(activity)
        click(R.id.btnClearCache)
        // Clear cache must wipe both the cache and the history, reload START_URL and show the
        // splash again.
        assertTrue(activity.shadowWeb.wasClearCacheCalled() && activity.shadowWeb.wasClearHistoryCalled())
        assertEquals(START_URL, activity.shadowWeb.lastLoadedUrl)
        assertEquals(View.VISIBLE, activity.splash.visibility)

        openMenu(activity)
        click(R.id.btnSettings)
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        // Opening the system settings also finishes the totem activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun exitKioskStopsLockTaskRelaxesPoliciesAndGoesHome() {
        val activity = launch().get()
        val dpm = deviceOwner(activity)
        // Puts the device in full kiosk state first, so exit has policies and lock task to undo.
        KioskManager.applyDeviceOwnerPolicies(activity)
        KioskManager.startLockTask(activity)
        assertTrue(KioskManager.isInLockTaskMode(activity))

        openMenu(activity)
        // Exit must stop lock task, empty the allowlist, drop the persistent home, stop
        // KioskService, toast, start a HOME intent and finish.
        click(R.id.btnExitKiosk)
        assertFalse(KioskManager.isInLockTaskMode(activity))
        assertTrue(dpm.getLockTaskPackages(TotemDeviceAdminReceiver.component(activity)).isEmpty())
        assertTrue(persistentHomes(activity).isEmpty())
        assertEquals(KioskService::class.java.name, shadowOf(activity.application).nextStoppedService.component!!.className)
        assertEquals("Modo totem desativado", ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(activity).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun homeModeSwitchTurnsTheHomeAliasAndAsDeviceOwnerItsPolicies() {
        val activity = launch().get()
        val dpm = deviceOwner(activity)
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        fun switch() = dialog()!!.findViewById<SwitchMaterial>(R.id.switchHomeMode)!!
        fun homes() = activity.packageManager.queryIntentActivities(home, 0).map { it.activityInfo.name }

        openMenu(activity)
        assertFalse(switch().isChecked)
        // Setting isChecked fires the switch's listener just as a user toggle does.
        switch().isChecked = true
        assertEquals("Modo Home ativado", ShadowToast.getTextOfLatestToast())
        assertTrue(KioskManager.isHomeAliasEnabled(activity))
        assertTrue("com.privoria.app.twa.HomeAlias" in homes())
        assertEquals(listOf(activity.packageName), dpm.getLockTaskPackages(TotemDeviceAdminReceiver.component(activity)).toList())
        assertTrue(persistentHomes(activity).single().hasCategory(Intent.CATEGORY_HOME))

        // Closing and reopening the menu checks that the switch reads its state back from the
        // alias.
        dialog()!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        openMenu(activity)
        assertTrue(switch().isChecked)
        switch().isChecked = false
        assertFalse(KioskManager.isHomeAliasEnabled(activity))
        assertFalse("com.privoria.app.twa.HomeAlias" in homes())
    }

    @Test
    fun theDeviceAdminReceiverIsDeclaredAndTellsDeviceOwnership() {
        val activity = launch().get()
        val admin = TotemDeviceAdminReceiver.component(activity)
        // GET_META_DATA is needed because DeviceAdminInfo parses the receiver's device-admin
        // metadata; building it fails if that metadata is missing.
        val receiver = activity.packageManager.getReceiverInfo(admin, PackageManager.GET_META_DATA)
        assertEquals("android.permission.BIND_DEVICE_ADMIN", receiver.permission)
        assertEquals(admin, DeviceAdminInfo(activity, ResolveInfo().apply { activityInfo = receiver }).component)
        assertFalse(TotemDeviceAdminReceiver.isDeviceOwner(activity))
        deviceOwner(activity)
        assertTrue(TotemDeviceAdminReceiver.isDeviceOwner(activity))
    }

    @Test
    fun changedPinMustBeFourToEightDigitsTypedTwiceAndThenOpensTheMenu() {
        val activity = launch().get()
        // Fills the new and confirmation fields, presses save and returns the toast that was
        // shown.
        fun change(new: String, confirm: String = new): String {
            dialog()!!.findViewById<EditText>(R.id.newPinInput)!!.setText(new)
            dialog()!!.findViewById<EditText>(R.id.confirmPinInput)!!.setText(confirm)
            dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            return ShadowToast.getTextOfLatestToast()
        }
        openMenu(activity)
        click(R.id.btnChangePin)
        // Empty, three digits, nine digits and a non-digit are all rejected with the length
        // message.
        for (bad in listOf("", "123", "123456789", "12a4")) assertEquals("O PIN deve ter de 4 a 8 dígitos", change(bad))
        assertEquals("Os PINs não conferem", change("4321", "4312"))
        assertEquals("PIN salvo", change("4321"))
        assertFalse(dialog()!!.isShowing)

        // After the change, the old PIN is refused and only the new one opens the menu.
        tap(activity, times = 5)
        enterPin("1234")
        assertNull(dialog()!!.findViewById(R.id.btnExitKiosk))
        enterPin("4321")
        assertNotNull(dialog()!!.findViewById(R.id.btnExitKiosk))
    }
}
