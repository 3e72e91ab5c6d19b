/*
 * Drives a three-step admin flow: a PIN prompt, an action menu that opens only after the typed PIN
 * matches AdminPrefs, and a change-PIN form reached from that menu. Only one dialog is tracked at
 * a time, in currentDialog. Each step replaces it when shown, and each dismiss listener clears it
 * only if it still points to that same dialog. The host receives every action through Callbacks
 * and is told about visibility on each show and dismiss. Callers enter through showPinPrompt,
 * because the menu and change-PIN dialogs are private and reachable only from it.
 */
package com.privoria.app.twa

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * Diálogo de PIN admin + menu de ações do totem. A Activity expõe os callbacks
 * pra reagir à visibilidade do diálogo e pra aplicar as ações.
 */
class AdminPinDialog(
    private val context: Context,
    private val prefs: AdminPrefs,
    private val callbacks: Callbacks,
) {

    /**
     * Every action callback except onHomeModeChanged fires after the menu has been dismissed.
     * onDialogVisibilityChanged receives true on each show, and the current isShowing value on
     * each dismiss.
     */
    interface Callbacks {
        /** Ação "Sair do Kiosk". */
        fun onExitKiosk()

        /** Ação "Recarregar página". */
        fun onReload()

        /** Ação "Limpar cache". */
        fun onClearCache()

        /** Toggle "Modo Home" mudou. */
        fun onHomeModeChanged(enabled: Boolean)

        /** Atalho "Abrir Configurações do Android". */
        fun onOpenAndroidSettings()

        /** Visibilidade do diálogo mudou. */
        fun onDialogVisibilityChanged(visible: Boolean)
    }

    /**
     * Holds the prompt, menu or change-PIN dialog that is current. isShowing and dismiss read this
     * field.
     */
    private var currentDialog: Dialog? = null

    /** Diálogo atualmente exibido (admin menu, change-pin ou pin-prompt). */
    val isShowing: Boolean get() = currentDialog?.isShowing == true

    /** Fecha o diálogo atual. */
    fun dismiss() {
        currentDialog?.dismiss()
        currentDialog = null
    }

    /** Pede a senha admin. Em sucesso abre o menu de ações. */
    fun showPinPrompt() {
        // Keeps a second prompt from stacking on top of any of the three dialogs that is already
        // up.
        if (isShowing) return
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_admin_pin, null)
        val pinLayout = view.findViewById<TextInputLayout>(R.id.pinLayout)
        val pinInput = view.findViewById<TextInputEditText>(R.id.pinInput)

        val dialog = MaterialAlertDialogBuilder(context, R.style.Theme_PrivoRiaTotem_Dialog)
            .setTitle(R.string.admin_title)
            .setView(view)
            .setPositiveButton(R.string.admin_confirm, null)
            .setNegativeButton(R.string.admin_cancel, null)
            .setCancelable(true)
            .create()

        fun tryUnlock() {
            // Null text becomes an empty string, and checkPin rejects an empty string. A blank
            // entry is therefore treated as a wrong PIN.
            val typed = pinInput.text?.toString()?.trim().orEmpty()
            if (prefs.checkPin(typed)) {
                dialog.dismiss()
                showAdminMenu()
            } else {
                // On a wrong PIN the dialog stays open, shows the error and clears the field for
                // another try.
                pinLayout.error = context.getString(R.string.admin_pin_wrong)
                pinInput.text?.clear()
            }
        }

        // The positive button only exists after show. Replacing its click listener here stops the
        // builder from dismissing on every press, so a wrong PIN does not close the prompt.
        dialog.setOnShowListener {
            callbacks.onDialogVisibilityChanged(true)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { tryUnlock() }
            pinInput.requestFocus()
            dialog.window?.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
            )
        }
        // Done on the keyboard takes the same path as Confirm. Returning true consumes the action.
        pinInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                tryUnlock()
                true
            } else false
        }
        // The identity check keeps a newer dialog registered when this one's dismiss arrives after
        // it has been replaced. This happens after unlock, when showAdminMenu has already set
        // currentDialog to the menu.
        dialog.setOnDismissListener {
            if (currentDialog === dialog) currentDialog = null
            callbacks.onDialogVisibilityChanged(isShowing)
        }
        currentDialog = dialog
        dialog.show()
    }

    /** Menu pós-PIN com ações administrativas. */
    private fun showAdminMenu() {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_admin_menu, null)
        val dialog = MaterialAlertDialogBuilder(context, R.style.Theme_PrivoRiaTotem_Dialog)
            .setTitle(R.string.admin_title)
            .setView(view)
            .setNegativeButton(R.string.admin_close, null)
            .create()

        // Each button dismisses the menu before acting. For Change PIN, this means the change-PIN
        // dialog becomes the only one tracked.
        view.findViewById<MaterialButton>(R.id.btnExitKiosk).setOnClickListener {
            dialog.dismiss()
            callbacks.onExitKiosk()
        }
        view.findViewById<MaterialButton>(R.id.btnReload).setOnClickListener {
            dialog.dismiss()
            callbacks.onReload()
        }
        view.findViewById<MaterialButton>(R.id.btnClearCache).setOnClickListener {
            dialog.dismiss()
            callbacks.onClearCache()
        }
        view.findViewById<MaterialButton>(R.id.btnChangePin).setOnClickListener {
            dialog.dismiss()
            showChangePin()
        }
        view.findViewById<MaterialButton>(R.id.btnSettings).setOnClickListener {
            dialog.dismiss()
            callbacks.onOpenAndroidSettings()
        }

        val homeSwitch = view.findViewById<SwitchMaterial>(R.id.switchHomeMode)
        // Switch escondido; o estado continua sincronizado com KioskManager.
        homeSwitch.visibility = View.GONE
        // The initial state is set before the listener is attached, so syncing the switch with
        // KioskManager does not fire onHomeModeChanged.
        homeSwitch.isChecked = KioskManager.isHomeAliasEnabled(context)
        homeSwitch.setOnCheckedChangeListener { _, enabled ->
            callbacks.onHomeModeChanged(enabled)
            Toast.makeText(
                context,
                if (enabled) R.string.admin_home_mode_on else R.string.admin_home_mode_off,
                Toast.LENGTH_LONG
            ).show()
        }

        dialog.setOnShowListener { callbacks.onDialogVisibilityChanged(true) }
        // Same rule as the prompt: clear the field only if it still refers to this menu.
        dialog.setOnDismissListener {
            if (currentDialog === dialog) currentDialog = null
            callbacks.onDialogVisibilityChanged(isShowing)
        }
        currentDialog = dialog
        dialog.show()
    }

    /** Faz um par de campos pra trocar o PIN. Salva em [AdminPrefs]. */
    private fun showChangePin() {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_change_pin, null)
        val newInput = view.findViewById<TextInputEditText>(R.id.newPinInput)
        val confirmInput = view.findViewById<TextInputEditText>(R.id.confirmPinInput)

        val dialog = MaterialAlertDialogBuilder(context, R.style.Theme_PrivoRiaTotem_Dialog)
            .setTitle(R.string.change_pin_title)
            .setView(view)
            .setPositiveButton(R.string.admin_confirm, null)
            .setNegativeButton(R.string.admin_cancel, null)
            .create()

        dialog.setOnShowListener {
            callbacks.onDialogVisibilityChanged(true)
            // As in the prompt, the click is replaced after show so that invalid input keeps the
            // form open.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val newPin = newInput.text?.toString()?.trim().orEmpty()
                val confirm = confirmInput.text?.toString()?.trim().orEmpty()
                // The PIN is checked first, then the match. For example, new "12a4" fails
                // isValidPin because it has a non-digit. New "1234" with confirm "1243" passes
                // that check but triggers the mismatch toast. Only new and confirm both "1234"
                // reach the save.
                when {
                    !prefs.isValidPin(newPin) ->
                        Toast.makeText(context, R.string.change_pin_invalid, Toast.LENGTH_SHORT).show()
                    newPin != confirm ->
                        Toast.makeText(context, R.string.change_pin_mismatch, Toast.LENGTH_SHORT).show()
                    else -> {
                        // Saves to the secure store through the adminPin setter. The next checkPin
                        // compares against this value.
                        prefs.adminPin = newPin
                        Toast.makeText(context, R.string.change_pin_saved, Toast.LENGTH_SHORT).show()
                        dialog.dismiss()
                    }
                }
            }
        }
        // Same identity check, so a dialog opened later is not cleared by this one's dismiss.
        dialog.setOnDismissListener {
            if (currentDialog === dialog) currentDialog = null
            callbacks.onDialogVisibilityChanged(isShowing)
        }
        currentDialog = dialog
        dialog.show()
    }
}
