/*
 * Stand-in for the host's WebView provider, which Robolectric lacks: shadows (named in
 * robolectric.properties) of the two provider calls the app makes outside the WebView itself.
 */

package com.privoria.app.twa

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import android.webkit.WebChromeClient
import android.webkit.WebSettings

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** ServiceWorkerController.getInstance() hands out a controller that keeps the settings written. */
@Implements(ServiceWorkerController::class)
class ShadowServiceWorkerController {

    class Settings : ServiceWorkerWebSettings() {
        private var cacheMode = WebSettings.LOAD_DEFAULT
        private var contentAccess = true
        private var fileAccess = true
        private var blockNetworkLoads = false
        override fun setCacheMode(mode: Int) { cacheMode = mode }
        override fun getCacheMode() = cacheMode
        override fun setAllowContentAccess(allow: Boolean) { contentAccess = allow }
        override fun getAllowContentAccess() = contentAccess
        override fun setAllowFileAccess(allow: Boolean) { fileAccess = allow }
        override fun getAllowFileAccess() = fileAccess
        override fun setBlockNetworkLoads(flag: Boolean) { blockNetworkLoads = flag }
        override fun getBlockNetworkLoads() = blockNetworkLoads
    }

    class Controller : ServiceWorkerController() {
        private val settings = Settings()
        override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings = settings
        /**
         * The client is dropped, so no client ever receives service worker requests, unlike
         * Android, where the client set here gets them.
         */
        override fun setServiceWorkerClient(client: ServiceWorkerClient?) {}
    }

    companion object {
        private val instance by lazy { Controller() }

        @JvmStatic
        @Implementation
        fun getInstance(): ServiceWorkerController = instance
    }
}

/** FileChooserParams.parseResult(): the files a chooser's result carries, or null when it has none. */
@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? {
            if (resultCode != Activity.RESULT_OK || data == null) return null
            val clip = data.clipData
            val uris = if (clip != null) List(clip.itemCount) { clip.getItemAt(it).uri } else listOfNotNull(data.data)
            return uris.takeIf { it.isNotEmpty() }?.toTypedArray()
        }
    }
}
