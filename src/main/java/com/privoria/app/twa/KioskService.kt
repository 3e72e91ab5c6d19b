package com.privoria.app.twa

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/** Serviço do modo quiosque; o admin o encerra ao sair do kiosk. */
class KioskService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        fun stop(context: Context) {
            context.stopService(Intent(context, KioskService::class.java))
        }

        /** Traz o totem de volta ao primeiro plano, numa task nova, marcado como vindo do watchdog. */
        fun launchMainActivity(context: Context) {
            context.startActivity(
                Intent(context, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    .putExtra(MainActivity.EXTRA_FROM_WATCHDOG, true)
            )
        }
    }
}
