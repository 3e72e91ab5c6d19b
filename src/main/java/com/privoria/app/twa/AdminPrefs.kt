package com.privoria.app.twa

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Gerencia o PIN administrativo em SharedPreferences cifradas (AES-256 via Keystore),
 * com fallback pra prefs comum, e as flags do totem em prefs comuns.
 */
class AdminPrefs private constructor(context: Context) {

    companion object {
        private const val FILE_SECURE = "totem_secure_prefs"
        private const val FILE_PLAIN = "totem_prefs"
        private const val KEY_PIN = "admin_pin"
        private const val KEY_KIOSK_ENABLED = "kiosk_enabled"
        private const val KEY_PERMISSIONS_PROMPTED = "permissions_prompted"
        private const val KEY_HOME_MODE = "home_mode"
        private const val TAG = "AdminPrefs"

        /**
         * Volatile plus the second null check inside synchronized means only one instance is ever
         * built across threads.
         */
        @Volatile
        private var instance: AdminPrefs? = null

        fun get(context: Context): AdminPrefs =
            instance ?: synchronized(this) {
                // The application context is kept, so no Activity is retained by the singleton.
                instance ?: AdminPrefs(context.applicationContext).also { instance = it }
            }
    }

    /**
     * The cipher key is stored under the default Keystore alias.
     */
    private val secure: SharedPreferences = try {
        val masterKey = MasterKey.Builder(context, MasterKey.DEFAULT_MASTER_KEY_ALIAS)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            FILE_SECURE,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    } catch (e: Exception) {
        Log.w(TAG, "EncryptedSharedPreferences indisponível, usando prefs comum", e)
        // The fallback is a separate file. A PIN saved there is not read once encrypted prefs
        // start working again, so the getter falls back to the default.
        context.getSharedPreferences("${FILE_SECURE}_fallback", Context.MODE_PRIVATE)
    }

    private val plain: SharedPreferences =
        context.getSharedPreferences(FILE_PLAIN, Context.MODE_PRIVATE)

    /** PIN administrativo. Padrão "1234" se ainda não foi definido. */
    var adminPin: String
        get() = secure.getString(KEY_PIN, null) ?: BuildConfig.DEFAULT_ADMIN_PIN
        set(value) {
            // apply writes asynchronously. The new value is readable immediately through this
            // instance.
            secure.edit().putString(KEY_PIN, value).apply()
        }

    fun checkPin(candidate: String): Boolean = candidate.isNotEmpty() && candidate == adminPin

    /** Validação mínima: entre 4 e 8 dígitos. */
    fun isValidPin(candidate: String): Boolean =
        candidate.length in 4..8 && candidate.all { it.isDigit() }

    /** true se o kiosk ainda não foi desativado pelo admin. Persiste no restart. */
    var kioskEnabled: Boolean
        get() = plain.getBoolean(KEY_KIOSK_ENABLED, true)
        set(value) {
            // Escrita síncrona (commit).
            plain.edit().putBoolean(KEY_KIOSK_ENABLED, value).commit()
        }

    /** true se já mostramos o fluxo de onboarding de permissões. */
    var permissionsPrompted: Boolean
        get() = plain.getBoolean(KEY_PERMISSIONS_PROMPTED, false)
        set(value) {
            // Asynchronous write, unlike kioskEnabled, which commits synchronously.
            plain.edit().putBoolean(KEY_PERMISSIONS_PROMPTED, value).apply()
        }

    /** Modo Home: flag persistida em prefs comuns. */
    var homeMode: Boolean
        get() = plain.getBoolean(KEY_HOME_MODE, false)
        set(value) {
            plain.edit().putBoolean(KEY_HOME_MODE, value).apply()
        }
}
