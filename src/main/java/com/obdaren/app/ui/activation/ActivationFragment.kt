/*
 * Shows the device UID on a TV activation screen and polls until the repository reports the device
 * active, then asks the activity to open profiles. onViewCreated binds views and fills them from
 * cached repository values. It then starts, in order, a server config fetch that refreshes
 * branding and support contacts, an immediate activation check, and a 10-second polling chain on
 * the main-thread handler. Coroutine results are written both into the repository and straight
 * into the views. D-pad keys move a two-button focus index, and OK runs the focused action.
 */
package com.obdaren.app.ui.activation

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import coil.load
import com.obdaren.app.R
import com.obdaren.app.data.repository.AppRepository
import com.obdaren.app.ui.KeyHandler
import com.obdaren.app.ui.MainActivity
import com.obdaren.app.util.TvKeys
import com.obdaren.app.util.setDebouncedClickListener
import kotlinx.coroutines.launch

/**
 * Tela de ativação do dispositivo.
 *
 * Mostra o UID e aguarda o provedor ativar.
 * Verifica automaticamente o status a cada 10s até ser ativado.
 */
class ActivationFragment : Fragment(), KeyHandler {

    /**
     * Re-cast on each access, so it throws if the fragment has no host activity or the host is not
     * a MainActivity; only use it while attached.
     */
    internal val repo: AppRepository get() = (activity as MainActivity).repo
    /**
     * Bound to the main looper so posted runnables can touch views; onDestroyView drops every
     * callback posted here.
     */
    internal val handler = Handler(Looper.getMainLooper())

    private lateinit var uidText: TextView
    internal lateinit var nomeText: TextView
    internal lateinit var statusText: TextView
    private lateinit var instrucaoText: TextView
    private lateinit var btnVerificar: Button
    private lateinit var btnCodigo: Button
    internal lateinit var logoImage: ImageView

    private var focusIndex = 0 // 0=Verificar, 1=Código Manual

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View =
        inflater.inflate(R.layout.fragment_activation, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        logoImage     = view.findViewById(R.id.logo_image)
        uidText       = view.findViewById(R.id.uid_display)
        nomeText      = view.findViewById(R.id.nome_app)
        statusText    = view.findViewById(R.id.status_text)
        btnVerificar  = view.findViewById(R.id.btn_verificar)
        btnCodigo     = view.findViewById(R.id.btn_codigo)
        instrucaoText = view.findViewById(R.id.instrucao_text)

        uidText.text       = repo.deviceUID
        nomeText.text      = repo.nomeApp
        instrucaoText.text = "Informe este código ao seu provedor para ativar"

        // Load cached logo immediately
        if (repo.logoApp.isNotEmpty()) {
            // Only a non-empty cached logo is shown at startup.
            logoImage.visibility = View.VISIBLE
            logoImage.load(repo.logoApp)
        }

        // Debounced click listeners
        btnVerificar.setDebouncedClickListener { verificarAtivação() }
        btnCodigo.setDebouncedClickListener    { abrirLoginManual() }

        atualizarFocus()

        // Carrega config do servidor (nome, logo, contatos)
        carregarConfig()
        verificarAtivação()
        // The first check runs now; the polling chain makes its own first check 10 seconds later.
        iniciarAutoCheck()
    }

    /** Busca config do servidor e atualiza branding. */
    private fun carregarConfig() {
        lifecycleScope.launch {
            try {
                val resp = repo.texugoApi.configuração()
                // An unsuccessful response returns early and any exception is swallowed below, so
                // cached branding and contacts stay as they were.
                if (!resp.success) return@launch

                // A non-null but empty name is still applied here, unlike in the activation check;
                // an empty logo URL is skipped.
                resp.appNome?.let {
                    repo.nomeApp = it
                    nomeText.text = it
                }
                resp.appLogo?.let { logoUrl ->
                    if (logoUrl.isNotEmpty()) {
                        repo.logoApp = logoUrl
                        logoImage.visibility = View.VISIBLE
                        logoImage.load(logoUrl)
                    }
                }
                resp.suporteTelefone?.let { repo.telefoneSuporte = it }
                resp.suporteWhatsapp?.let { repo.whatsappSuporte = it }
            } catch (_: Exception) {}
        }
    }

    private fun verificarAtivação() {
        statusText.text = "Verificando..."
        statusText.setTextColor(0xFF888888.toInt())
        // Stays disabled while the request is in flight; it is re-enabled on a pending or failed
        // result but left disabled after activation.
        btnVerificar.isEnabled = false

        lifecycleScope.launch {
            try {
                val resp = repo.verificarAtivação()

                // Atualiza nome/logo da resposta
                resp.app?.let { app ->
                    if (!app.nome.isNullOrEmpty()) {
                        repo.nomeApp = app.nome
                        nomeText.text = app.nome
                    }
                    if (!app.logo.isNullOrEmpty()) {
                        repo.logoApp = app.logo
                        logoImage.visibility = View.VISIBLE
                        logoImage.load(app.logo)
                    }
                }

                if (repo.processarAtivação(resp)) {
                    // Ativado → vai para Perfis
                    statusText.text = "Ativado! Entrando..."
                    statusText.setTextColor(0xFF4ADE80.toInt())
                    // The 800 ms delay lets the success text show; the safe cast skips navigation
                    // if the fragment has detached.
                    handler.postDelayed({ (activity as? MainActivity)?.irParaPerfis() }, 800)
                } else {
                    // Falls back to a default text when the server sends no message; the color
                    // stays the grey set above.
                    statusText.text = resp.message ?: "Aguardando ativação..."
                    btnVerificar.isEnabled = true
                }
            } catch (e: Exception) {
                statusText.text = "Erro de conexão. Tente novamente."
                btnVerificar.isEnabled = true
            }
        }
    }

    private fun abrirLoginManual() {
        ManualActivationDialog.mostrar(requireContext()) { code, user, pass ->
            statusText.text = "Ativando..."
            statusText.setTextColor(0xFF888888.toInt())
            Log.i("ManualAuth", "submit code=$code user=$user pass.len=${pass.length}")
            // The task receives this fragment plus the entered values and runs as the coroutine
            // body, so it is cancelled with the fragment's lifecycle.
            lifecycleScope.launch(
                block = AtivacaoManualTask(this@ActivationFragment, user, pass, code)
            )
        }
    }

    /** Verifica ativação automaticamente a cada 10s */
    private fun iniciarAutoCheck() {
        handler.postDelayed(object : Runnable {
            override fun run() {
                // The chain reposts only while attached and not yet "ativo", so it stops by itself
                // once either condition fails.
                if (isAdded && repo.statusAtivação != "ativo") {
                    verificarAtivação()
                    handler.postDelayed(this, 10_000)
                }
            }
        }, 10_000)
    }

    private fun atualizarFocus() {
        // The focused button is red and the other dark grey; for example, focusIndex 1 paints
        // btnCodigo red and btnVerificar grey.
        btnVerificar.setBackgroundColor(if (focusIndex == 0) 0xFFFF3344.toInt() else 0xFF333333.toInt())
        btnCodigo.setBackgroundColor(if (focusIndex == 1) 0xFFFF3344.toInt() else 0xFF333333.toInt())
    }

    /**
     * Returns true when the key is consumed; left and right set the index directly, so repeated
     * presses stay at 0 or 1.
     */
    override fun onTvKeyDown(keyCode: Int): Boolean = when {
        keyCode == KeyEvent.KEYCODE_DPAD_LEFT  -> {
            focusIndex = 0; atualizarFocus(); true
        }
        keyCode == KeyEvent.KEYCODE_DPAD_RIGHT -> {
            focusIndex = 1; atualizarFocus(); true
        }
        TvKeys.isOk(keyCode) -> {
            // OK calls the action directly, bypassing the debounce and, for index 0, the button's
            // disabled state.
            if (focusIndex == 0) verificarAtivação() else abrirLoginManual()
            true
        }
        TvKeys.isBack(keyCode) -> {
            // Back finishes the whole activity rather than leaving only this fragment.
            activity?.finish(); true
        }
        else -> false
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Null removes every pending runnable, stopping the polling chain and any queued
        // navigation to profiles.
        handler.removeCallbacksAndMessages(null)
    }
}
