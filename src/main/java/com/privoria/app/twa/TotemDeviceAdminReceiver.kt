package com.privoria.app.twa

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context

/** Device admin do totem (manifest + xml/device_admin). Como device owner, libera o lock task. */
class TotemDeviceAdminReceiver : DeviceAdminReceiver() {

    companion object {
        fun component(context: Context) = ComponentName(context, TotemDeviceAdminReceiver::class.java)

        /** true se o app é o device owner do aparelho. */
        fun isDeviceOwner(context: Context): Boolean {
            val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
            return dpm?.isDeviceOwnerApp(context.packageName) == true
        }
    }
}
