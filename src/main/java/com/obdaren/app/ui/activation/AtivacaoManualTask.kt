/*
 * Runs as a suspend function value that takes a CoroutineScope, so a caller can launch it
 * directly; it reads the fragment's repo and views and writes back to both. It calls ativarManual,
 * logs the response, and copies any app name and logo into the repo and onto the screen.
 * processarAtivação then decides success: on success it schedules navigation to the profiles
 * screen, otherwise it shows the server message or a fallback in red.
 */
package com.obdaren.app.ui.activation

import android.util.Log
import android.view.View
import coil.Coil
import coil.request.ImageRequest
import com.obdaren.app.ui.MainActivity
import kotlinx.coroutines.CoroutineScope
import java.io.PrintWriter
import java.io.StringWriter

// Coroutine body of the manual login: activates through the repository, applies branding and updates the status text.
internal class AtivacaoManualTask(
    private val fragment: ActivationFragment,
    private val usuario: String,
    private val senha: String,
    private val codigo: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val resp = fragment.repo.ativarManual(usuario, senha, codigo)
            Log.i("ManualAuth", "resp status=${resp.status} success=${resp.success} msg=${resp.message}")
            // Branding is applied before the activation result is checked, so the name and logo
            // update even when activation fails; a null or empty field keeps the current value.
            resp.app?.let { app ->
                if (!app.nome.isNullOrEmpty()) { fragment.repo.nomeApp = app.nome; fragment.nomeText.text = app.nome }
                if (!app.logo.isNullOrEmpty()) { fragment.repo.logoApp = app.logo; fragment.logoImage.visibility = View.VISIBLE; Coil.imageLoader(fragment.logoImage.context).enqueue(ImageRequest.Builder(fragment.logoImage.context).data(app.logo).target(fragment.logoImage).build()) }
            }
            if (fragment.repo.processarAtivação(resp)) {
                fragment.statusText.text = "Ativado! Entrando..."; fragment.statusText.setTextColor(0xFF4ADE80.toInt())
                // Navigation is posted through the fragment's handler 800 ms later so the success
                // text stays visible first; the safe cast skips it if the fragment's activity is
                // null or not a MainActivity.
                fragment.handler.postDelayed({ (fragment.activity as? MainActivity)?.irParaPerfis() }, 800)
            } else { fragment.statusText.text = resp.message ?: "Falha na ativa\u00e7\u00e3o"; fragment.statusText.setTextColor(0xFFEF4444.toInt()) }
        } catch (e: Exception) { val sw = StringWriter(); e.printStackTrace(PrintWriter(sw)); Log.e("ManualAuth", "exception cls=${e.javaClass.name} msg=${e.message}\n$sw"); fragment.statusText.text = "Erro: ${e.javaClass.simpleName}: ${e.message}"; fragment.statusText.setTextColor(0xFFEF4444.toInt()) }
    }
}
