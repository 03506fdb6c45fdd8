/*
 * Builds a modal manual-activation form entirely in code: three single-line fields, a hidden
 * status line and Cancelar/Entrar buttons in a dark vertical LinearLayout shown through an
 * AlertDialog. Every size is written in dp and turned into pixels by multiplying by the screen
 * density. The submit handler checks that all three fields are filled, then passes them to the
 * caller's callback and closes the dialog, so the dialog itself never performs the activation.
 */
package com.obdaren.app.ui.activation

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.obdaren.app.R

object ManualActivationDialog {
    fun mostrar(ctx: Context, onSubmit: (codigo: String, usuario: String, senha: String) -> Unit) {
        // px truncates the product, so at a density of 2.75 px(24) gives 66 pixels.
        val d = ctx.resources.displayMetrics.density; fun px(v: Int) = (v * d).toInt()
        val root = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(px(24), px(24), px(24), px(16)); setBackgroundColor(0xFF1A1A24.toInt()) }
        val title = TextView(ctx).apply { text = "Ativação Manual"; setTextColor(0xFFFFFFFF.toInt()); textSize = 20f; setPadding(0, 0, 0, px(16)) }
        val etCodigo = criarCampo(ctx, d, "Código")
        val etUsuario = criarCampo(ctx, d, "Usuário")
        val etSenha = criarCampo(ctx, d, "Senha", isPassword = true)
        val errorTxt = TextView(ctx).apply { textSize = 13f; setPadding(0, px(4), 0, px(8)); visibility = View.GONE }
        val btnRow = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.END }
        val btnCancel = criarBotao(ctx, d, "Cancelar"); val btnSubmit = criarBotao(ctx, d, "Entrar")
        // Only the submit button gets explicit params, which gives a 10 dp gap between it and
        // Cancelar in the right-aligned row.
        btnSubmit.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { leftMargin = px(10) }
        btnRow.addView(btnCancel); btnRow.addView(btnSubmit)
        root.addView(title); root.addView(etCodigo); root.addView(etUsuario); root.addView(etSenha); root.addView(errorTxt); root.addView(btnRow)
        // A transparent window background leaves the root's own dark colour as the only visible
        // surface.
        val dialog = AlertDialog.Builder(ctx).setView(root).create(); dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        btnCancel.setOnClickListener { dialog.dismiss() }
        btnSubmit.setOnClickListener {
            // Code and user are trimmed, but the password is kept exactly as typed, so leading or
            // trailing spaces count as part of it.
            val codigo = etCodigo.text.toString().trim(); val usuario = etUsuario.text.toString().trim(); val senha = etSenha.text.toString()
            // A code or user made only of spaces counts as empty after trimming; the dialog stays
            // open and shows the error.
            if (codigo.isEmpty() || usuario.isEmpty() || senha.isEmpty()) { errorTxt.text = "Preencha todos os campos"; errorTxt.setTextColor(0xFFEF4444.toInt()); errorTxt.visibility = View.VISIBLE; return@setOnClickListener }
            btnSubmit.isEnabled = false; errorTxt.text = "Conectando..."; errorTxt.setTextColor(0xFFCCCCCC.toInt()); errorTxt.visibility = View.VISIBLE
            // onSubmit is called synchronously and the dialog is dismissed as soon as it returns,
            // whatever the outcome, so any failure must be shown by the caller.
            onSubmit(codigo, usuario, senha); dialog.dismiss()
        }
        // Focus is requested only after show(), once the dialog window exists.
        dialog.show(); etCodigo.requestFocus()
    }
    private fun criarCampo(ctx: Context, d: Float, hint: String, isPassword: Boolean = false): EditText =
        EditText(ctx).apply { this.hint = hint; setHintTextColor(0xFF777777.toInt()); setTextColor(0xFFFFFFFF.toInt()); textSize = 16f; setPadding((12 * d).toInt(), (10 * d).toInt(), (12 * d).toInt(), (10 * d).toInt()); setBackgroundColor(0xFF0A0A12.toInt()); inputType = if (isPassword) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS; isSingleLine = true; layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = (10 * d).toInt() } }
    /**
     * Buttons can take focus for key navigation but not in touch mode, so a tap clicks them
     * without first taking focus; the minimum height is 48 dp.
     */
    private fun criarBotao(ctx: Context, d: Float, text: String): Button = Button(ctx).apply { this.text = text; textSize = 15f; setTextColor(0xFFFFFFFF.toInt()); isAllCaps = false; isFocusable = true; isFocusableInTouchMode = false; minHeight = (48 * d).toInt(); setPadding((28 * d).toInt(), 0, (28 * d).toInt(), 0); setBackgroundResource(R.drawable.btn_back_bg) }
}
