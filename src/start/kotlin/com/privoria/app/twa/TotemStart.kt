package com.privoria.app.twa

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * Starts the app as Android does, under Robolectric (README: "Iniciar o app"): the LAUNCHER activity
 * resolved from the manifest, the real TotemApplication, MainActivity started with that intent.
 * Prints what the screen shows and saves it to target/totem-start.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TotemStart {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val launcher = app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(launcher) as Class<MainActivity>, intent).setup().get()
        ShadowLooper.idleMainLooper()

        fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
        val screen = listOf(R.id.splashView to "splash", R.id.offlineView to "offline", R.id.webView to "web")
            .firstOrNull { shown(it.first) }?.second
        println("app: ${app.javaClass.name}")
        println("activity: $launcher")
        println("url: ${shadowOf(activity.findViewById<android.webkit.WebView>(R.id.webView)).lastLoadedUrl}")
        println("screen: $screen")

        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/totem-start.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("png: ${png.absolutePath}")
    }
}
