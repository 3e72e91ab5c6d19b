package com.privoria.app.twa

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.SystemClock

/**
 * Application do totem. Acompanha se alguma Activity está em primeiro plano e guarda a pausa do
 * watchdog (prompts do sistema tiram o foco do totem sem que isso seja motivo pra relançá-lo).
 */
class TotemApplication : Application() {

    companion object {
        @Volatile
        private var resumedActivities = 0

        /** Instante (elapsedRealtime) até o qual o watchdog fica pausado. */
        @Volatile
        private var suppressWatchdogUntil = 0L

        fun isActivityResumed(): Boolean = resumedActivities > 0

        /** Pausa o watchdog por [ms] a partir de agora. */
        fun suppressWatchdog(ms: Long) {
            suppressWatchdogUntil = SystemClock.elapsedRealtime() + ms
        }

        /** Define o fim da pausa diretamente; 0 encerra qualquer pausa na hora. */
        fun setSuppressWatchdogUntil(t: Long) {
            suppressWatchdogUntil = t
        }

        fun isWatchdogSuppressed(): Boolean = SystemClock.elapsedRealtime() < suppressWatchdogUntil
    }

    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) { resumedActivities++ }
            override fun onActivityPaused(activity: Activity) { resumedActivities-- }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
