package com.privoria.app.twa

import android.app.Activity
import android.content.Context
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.util.Log
import android.webkit.WebView

/**
 * Traz de volta a câmera da página. O CAMERA_HOOK_JS da MainActivity guarda as últimas constraints
 * (window.__cpLastConstraints) e o último stream (window.__cpLastStream) do getUserMedia; aqui o
 * stream é checado quando a Activity volta e quando uma câmera fica disponível de novo. Stream
 * encerrado: reabre com as mesmas constraints; se continuar sem vídeo, chama o fallback.
 */
class CameraRecovery(
    private val activity: Activity,
    private val webView: WebView,
    private val handler: Handler,
) {

    private var fallback: (() -> Unit)? = null
    private val cameraManager = activity.getSystemService(Context.CAMERA_SERVICE) as? CameraManager

    private val availabilityCallback = object : CameraManager.AvailabilityCallback() {
        override fun onCameraAvailable(cameraId: String) = scheduleRecovery()
    }

    private val check = Runnable { checkStream(restarted = false) }
    private val recheck = Runnable { checkStream(restarted = true) }

    fun register(fallback: () -> Unit) {
        this.fallback = fallback
        try { cameraManager?.registerAvailabilityCallback(availabilityCallback, handler) }
        catch (e: Exception) { Log.w(TAG, "registerAvailabilityCallback falhou", e) }
    }

    /** Troca qualquer checagem pendente por uma nova, um pouco depois. */
    fun scheduleRecovery() {
        handler.removeCallbacks(check)
        handler.removeCallbacks(recheck)
        handler.postDelayed(check, CHECK_DELAY_MS)
    }

    fun unregister() {
        handler.removeCallbacks(check)
        handler.removeCallbacks(recheck)
        try { cameraManager?.unregisterAvailabilityCallback(availabilityCallback) } catch (_: Exception) {}
        fallback = null
    }

    private fun checkStream(restarted: Boolean) {
        if (activity.isFinishing) return
        webView.evaluateJavascript(STATE_JS) { state ->
            // evaluateJavascript devolve o valor em JSON: "\"ended\"".
            if (state != "\"ended\"") return@evaluateJavascript
            if (restarted) {
                Log.w(TAG, "Câmera continua parada — usando o fallback")
                fallback?.invoke()
            } else {
                Log.i(TAG, "Stream da câmera encerrado — reabrindo")
                webView.evaluateJavascript(RESTART_JS, null)
                handler.postDelayed(recheck, RECHECK_DELAY_MS)
            }
        }
    }

    companion object {
        private const val TAG = "CameraRecovery"
        private const val CHECK_DELAY_MS = 800L
        private const val RECHECK_DELAY_MS = 2_500L

        // "none" sem stream gravado, "live" com vídeo ativo, "ended" quando a trilha acabou.
        private const val STATE_JS =
            "(function(){\n  var s = window.__cpLastStream;\n  if (!s) return 'none';\n  var t = s.getVideoTracks()[0];\n  return t && t.readyState === 'live' ? 'live' : 'ended';\n})();"

        // Pede um stream novo com as constraints gravadas (o hook grava o novo) e o põe nos
        // <video> que mostravam o antigo.
        private const val RESTART_JS =
            "(function(){\n  var old = window.__cpLastStream, c = window.__cpLastConstraints;\n  if (!old || !c) return;\n  navigator.mediaDevices.getUserMedia(c).then(function(s){\n    document.querySelectorAll('video').forEach(function(v){\n      if (v.srcObject === old) { v.srcObject = s; v.play && v.play(); }\n    });\n  }).catch(function(e){ console.warn('cp restart', e); });\n})();"
    }
}
