/*
 * Shows a modal dialog holding one numeric, masked text field in a padded vertical container, and
 * passes the trimmed entry to onPin when OK is pressed. Cancel, or an entry that is blank after
 * trimming, closes the dialog without calling onPin.
 */
package com.obdaren.app.ui.common

import android.app.AlertDialog
import android.content.Context
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout

object PinDialog {

    fun mostrar(
        context: Context,
        titulo: String = "Digite o PIN",
        onPin: (String) -> Unit
    ) {
        val input = EditText(context).apply {
            hint = "PIN (4+ dígitos)"
            // Combining these flags gives a numeric keyboard and hides the digits as they are
            // typed.
            inputType = InputType.TYPE_CLASS_NUMBER or
                        InputType.TYPE_NUMBER_VARIATION_PASSWORD
            setTextColor(0xFFFFFFFF.toInt())
            setHintTextColor(0xFF666666.toInt())
            setBackgroundColor(0xFF333333.toInt())
            setPadding(32, 24, 32, 24)
            textSize = 20f
        }

        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 24, 48, 0)
            addView(input)
        }

        AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Dialog)
            .setTitle(titulo)
            .setView(container)
            .setPositiveButton("OK") { _, _ ->
                val pin = input.text.toString().trim()
                // Blank input is dropped silently, and the dialog still closes.
                if (pin.isNotEmpty()) onPin(pin)
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }
}
