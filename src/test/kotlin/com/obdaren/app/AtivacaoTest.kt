package com.obdaren.app

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.obdaren.app.data.repository.AppRepository
import com.obdaren.app.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.Anfitriao
import stubs.Servidores
import java.time.Duration

class AtivacaoTest : TesteApp() {
    /** O start de verdade a partir do estado que [guardar] deixa; devolve as telas por onde a MainActivity passou. */
    private fun rotaDaPartida(guardar: AppRepository.() -> Unit): List<String> {
        // The state is written through a separate repository before the activity is built, so
        // MainActivity reads it on its first start.
        AppRepository(RuntimeEnvironment.getApplication()).guardar()
        val telas = mutableListOf<String>()
        val c = Robolectric.buildActivity(MainActivity::class.java)
        // The callback is registered before setup() so the fragment attached during onCreate is
        // recorded too. Passing false keeps child fragments out, so only top-level screens are
        // listed.
        c.get().supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentAttached(fm: FragmentManager, f: Fragment, ctx: android.content.Context) { telas += f.javaClass.simpleName }
        }, false)
        app = Anfitriao(c.setup())
        // This gives the start-up re-check with the panel time to answer and switch screens.
        app.esperar(1500)
        return telas
    }

    @Test
    fun partidaVaiPeloEstadoGuardadoEDerrubaASessaoQueOPainelRecusa() {
        // This returns a setup block for a given profile id. A null id means the device is active
        // but no profile is chosen.
        val ativo = { perfil: String? -> { r: AppRepository ->
            r.statusAtivação = "ativo"; r.urlCanais = Servidores.XTREAM_URL
            r.usuárioCanais = Servidores.XTREAM_USUARIO; r.senhaCanais = Servidores.XTREAM_SENHA; r.perfilAtualId = perfil
        } }
        // With nothing stored, the start goes straight to activation and nothing else is attached.
        assertEquals(listOf("ActivationFragment"), rotaDaPartida {})
        app.encerrar()
        // Ativado: Perfis (sem perfil escolhido; um já no painel) ou Home (com perfil); a re-checagem recebe
        // "pendente" e volta à Ativação
        val semPerfil = ativo(null)
        assertEquals(listOf("ProfileSelectFragment", "ActivationFragment"), rotaDaPartida {
            semPerfil(this); runBlocking { texugoApi.criarPerfil("Principal", "std_1", false, null) }
        })
        app.encerrar()
        // The UID is read before the refused session is dropped. Logout must clear login, status
        // and profile but keep this same UID.
        val uid = repo.deviceUID
        assertEquals(listOf("HomeFragment", "ActivationFragment"), rotaDaPartida(ativo("1")))
        assertFalse(repo.estáLogado)
        assertEquals("", repo.statusAtivação)
        assertEquals(null, repo.perfilAtualId)
        assertEquals(uid, repo.deviceUID)
    }

    @Test
    fun telaDeAtivacaoTrazAMarcaDoPainelReverificaACada10sEAndaPeloDpad() {
        iniciar()
        // o UID do aparelho; nome, logo e suporte vêm da config do painel
        assertTrue(app.tela(), repo.deviceUID in app.tela() && "Texugo TV" in app.tela() && app.atual.findViewById<View>(R.id.logo_image).isShown)
        assertEquals("(11) 4000-1234", repo.telefoneSuporte)
        // passados 10 s a tela pergunta de novo ao painel
        val status = app.atual.findViewById<TextView>(R.id.status_text)
        // The text is blanked so the wait below can only pass on a status written by the second
        // check, not the first.
        status.text = ""
        // This advances the main looper by exactly the 10 s re-check period.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertTrue(app.tela(), "aguardando" in esperarTexto("aguardando"))
        // D-pad: a direita leva o foco ao "Código Manual" e OK o abre; BACK fecha o app
        app.comando("key DPAD_RIGHT")
        app.comando("key DPAD_CENTER")
        assertTrue(app.tela(), "Ativação Manual" in app.tela())
        app.comando("click Cancelar")
        app.comando("key BACK")
        assertTrue(app.atual.isFinishing)
    }

    @Test
    fun ativacaoManualPedeTodosOsCamposEMostraARecusaDoPainel() {
        iniciar()
        app.comando("click Código Manual")
        app.comando("type ABC123")
        app.comando("click Usuário")
        app.comando("type joao")
        app.comando("click Entrar")
        // senha vazia: o diálogo fica e nada vai ao painel
        val vazio = app.tela()
        assertTrue(vazio, "Preencha todos os campos" in vazio && "Ativando" !in vazio)
        app.comando("click Senha")
        app.comando("type segredo")
        app.comando("click Entrar")
        val tela = esperarTexto("recusada")
        assertTrue(tela, "Ativação recusada" in tela && "diálogo" !in tela)
        assertNotEquals("ativo", repo.statusAtivação)
    }
}
