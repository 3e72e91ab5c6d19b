/*
 * Puts the device into kiosk state and takes it out again. It hides the system bars, starts and
 * stops lock task, and toggles the HOME alias component. When the app is device owner, it also
 * pins this package as the only lock-task app and makes the alias the persistent home handler.
 * Both policy methods get their manager from devicePolicyManager, which returns null unless the
 * app is device owner, so without ownership they do nothing. relaxDeviceOwnerPolicies clears the
 * same two settings that applyDeviceOwnerPolicies sets.
 */
package com.privoria.app.twa

import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager

import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Modo quiosque: tela imersiva, lock task, políticas de device owner e o alias HOME do manifest.
 */
object KioskManager {

    private const val TAG = "KioskManager"
    /**
     * The ComponentName built from this must name the alias declared in the manifest; the tests
     * expect this exact name among the activities that resolve HOME.
     */
    private const val HOME_ALIAS = "com.privoria.app.twa.HomeAlias"

    /** Esconde status bar e navegação; um swipe mostra as barras só por um momento. */
    fun applyImmersiveMode(window: Window) {
        // Content is laid out behind the system bars, so hiding them does not resize the page.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        // With this behavior, a swipe shows the bars only for a moment and they hide again on
        // their own.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
    }

    fun isInLockTaskMode(context: Context): Boolean {
        // If the service is missing, the method answers false, so stopLockTask then does nothing.
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
        // Any state other than NONE counts as locked, whether pinned or full lock task.
        return am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE
    }

    fun startLockTask(activity: Activity) {
        // A failure is logged and not rethrown, so the activity keeps running unlocked instead of
        // crashing.
        try { activity.startLockTask() } catch (e: Exception) { Log.w(TAG, "startLockTask falhou", e) }
    }

    fun stopLockTask(activity: Activity) {
        // Returns early when the device is not locked, so activity.stopLockTask is only called
        // while lock task is active.
        if (!isInLockTaskMode(activity)) return
        try { activity.stopLockTask() } catch (e: Exception) { Log.w(TAG, "stopLockTask falhou", e) }
    }

    /** Como device owner: o totem vira o app de lock task e o alias HOME a home persistente. */
    fun applyDeviceOwnerPolicies(context: Context) {
        // A null manager means the app is not device owner, and the whole method is skipped.
        val dpm = devicePolicyManager(context) ?: return
        val admin = TotemDeviceAdminReceiver.component(context)
        // setLockTaskPackages replaces the full allowlist, so this package becomes its only entry.
        dpm.setLockTaskPackages(admin, arrayOf(context.packageName))
        // CATEGORY_DEFAULT is added because implicit HOME intents only match filters that carry
        // it.
        val home = IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME)
            addCategory(Intent.CATEGORY_DEFAULT)
        }
        // Persistent preferred activities outlast reboots, so HOME keeps resolving to the alias
        // without a chooser.
        dpm.addPersistentPreferredActivity(admin, home, ComponentName(context.packageName, HOME_ALIAS))
    }

    /** Desfaz exatamente o que [applyDeviceOwnerPolicies] aplicou. */
    fun relaxDeviceOwnerPolicies(context: Context) {
        val dpm = devicePolicyManager(context) ?: return
        val admin = TotemDeviceAdminReceiver.component(context)
        // An empty array removes every package from the allowlist, this one included.
        dpm.setLockTaskPackages(admin, emptyArray())
        // Clears every persistent preferred activity set for this package, not only the HOME
        // filter.
        dpm.clearPackagePersistentPreferredActivities(admin, context.packageName)
    }

    private fun devicePolicyManager(context: Context): DevicePolicyManager? {
        // Ownership is checked first, so non-owners never reach the owner-only DevicePolicyManager
        // calls.
        if (!TotemDeviceAdminReceiver.isDeviceOwner(context)) return null
        return context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
    }

    /**
     * Only an explicit ENABLED setting counts. The DEFAULT state returns false even if the
     * manifest enables the alias.
     */
    fun isHomeAliasEnabled(context: Context): Boolean =
        context.packageManager.getComponentEnabledSetting(ComponentName(context.packageName, HOME_ALIAS)) ==
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED

    fun setHomeAliasEnabled(context: Context, enabled: Boolean) {
        // DONT_KILL_APP keeps the running process alive while the component state changes.
        context.packageManager.setComponentEnabledSetting(
            ComponentName(context.packageName, HOME_ALIAS),
            if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )
    }

    /** Overlay sobre a status bar, que impede puxá-la; [hide] o remove. */
    class StatusBarBlocker(private val windowManager: WindowManager, private val view: View) {
        /**
         * removeView throws when the view is not attached, for example on a second hide; the error
         * is logged and ignored.
         */
        fun hide() {
            try { windowManager.removeView(view) } catch (e: Exception) { Log.w(TAG, "removeView falhou", e) }
        }
    }
}
