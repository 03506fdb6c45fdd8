package com.obdaren.app.ui

import android.os.Bundle
import android.view.KeyEvent
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.obdaren.app.R
import com.obdaren.app.data.api.HttpClient
import com.obdaren.app.data.repository.AppRepository
import com.obdaren.app.p2p.P2PService
import com.obdaren.app.ui.activation.ActivationFragment
import com.obdaren.app.ui.home.HomeFragment
import com.obdaren.app.ui.profiles.ProfileSelectFragment
import com.obdaren.app.util.InputDebouncer
import kotlinx.coroutines.launch

class MainActivity : FragmentActivity() {

    lateinit var repo: AppRepository
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        repo = AppRepository(this)

        // Identificação do app nas chamadas da API
        HttpClient.appId = "com.acmestream.app"
        HttpClient.USER_AGENT = "Acme Stream".replace(" ", "_") + "/1.0"

        // Registra o device em segundo plano; falhas não interrompem o fluxo
        lifecycleScope.launch {
            try { repo.registrarDispositivo() } catch (_: Exception) { /* segue o flow */ }
            // Se ativo, também atualiza branding
            if (repo.statusAtivação == "ativo") try { repo.atualizarBranding() } catch (_: Exception) {}
        }

        // P2P (ver Flow em P2PService): init + connect uma vez ao abrir o app
        if (savedInstanceState == null) { P2PService.init(this); P2PService.connect() }

        // On recreation the FragmentManager restores the current fragment, so the first screen is
        // chosen only on a fresh start.
        if (savedInstanceState == null) irParaTelaInicial()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs only when the Activity is really finishing, not on recreation, matching the init
        // and connect done only on first creation.
        if (isFinishing) P2PService.disconnect()
    }

    private fun irParaTelaInicial() {
        // The screen is picked from local state at once; the server check below can still send the
        // user back to activation.
        if (!repo.estáLogado && repo.statusAtivação != "ativo") {
            irParaAtivação()
            return
        }
        if (repo.estáLogado && repo.perfilAtualId != null) irParaHome()
        else if (repo.estáLogado) irParaPerfis()
        else irParaPerfis()

        lifecycleScope.launch {
            // If the check itself fails, the session is kept and the user stays on the screen
            // already shown.
            val r = try { repo.verificarAtivação() } catch (_: Exception) { return@launch }
            try {
                val status = r.status
                // Qualquer status conhecido diferente de "ativo" derruba a sessão
                if (status == "not_found" || status == "bloqueado" ||
                    (status != null && status != "ativo")) {
                    repo.logout(); irParaAtivação()
                }
            } catch (_: Exception) { /* ignora */ }
        }
    }

    fun irParaAtivação() {
        // Zera o backstack antes de trocar pra não acumular histórico de telas anteriores
        supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        trocarFragment(ActivationFragment())
    }
    fun irParaPerfis() {
        supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        trocarFragment(ProfileSelectFragment())
    }
    fun irParaHome() {
        supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        trocarFragment(HomeFragment())
    }

    private fun trocarFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .commit()
    }

    /**
     * Unlike trocarFragment, BACK returns to the previous screen here.
     */
    fun trocarFragmentComBackStack(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .addToBackStack(null)
            .commit()
    }

    // ────────────────────────────────────────────────────────────
    // Dispatcher de teclas remotas (protegido por InputDebouncer
    // contra taps duplos acidentais no controle Android TV)
    // ────────────────────────────────────────────────────────────

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // A key rejected by InputDebouncer still returns true, so the repeat is consumed and
        // reaches neither the fragment nor the default handling.
        if (!InputDebouncer.shouldProcess(keyCode)) return true // consome o evento
        val frag = supportFragmentManager.findFragmentById(R.id.fragment_container)
        // The visible fragment sees the key first; the Activity's default handling, such as BACK,
        // runs only when it returns false or is not a KeyHandler.
        if (frag is KeyHandler && frag.onTvKeyDown(keyCode)) return true
        return super.onKeyDown(keyCode, event)
    }
}
