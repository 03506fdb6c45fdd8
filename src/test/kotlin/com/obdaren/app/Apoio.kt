package com.obdaren.app

import android.os.Bundle
import com.obdaren.app.data.repository.AppRepository
import com.obdaren.app.ui.MainActivity
import com.obdaren.app.util.InputDebouncer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.Anfitriao
import stubs.Servidores

/** Base dos testes: os stand-ins de stubs/ no ar e o app montado como no aparelho (driver do start). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
abstract class TesteApp {
    lateinit var app: Anfitriao

    /**
     * Runs before each test so no debounce state carries over from an earlier test.
     */
    @Before fun subirStandIns() { Servidores.iniciar(); InputDebouncer.reset() }
    /**
     * Closes the host only if the test created one.
     */
    @After fun encerrarApp() { if (::app.isInitialized) app.encerrar() }

    /**
     * Valid only while the current activity is MainActivity; otherwise the cast throws.
     */
    val repo get() = (app.atual as MainActivity).repo

    /** O start de verdade: MainActivity como o sistema a inicia (com a re-checagem da ativação). */
    fun iniciar(): Anfitriao = Anfitriao(Robolectric.buildActivity(MainActivity::class.java).setup()).also { app = it; it.esperar(1500) }

    /**
     * Começa depois da ativação: o próprio teste guarda um estado ativado com a conta Xtream do stand-in
     * e abre a MainActivity sem a re-checagem da partida (como uma activity recriada); [tela] escolhe a tela.
     */
    fun ativado(perfil: String? = "1", tela: (MainActivity) -> Unit = { it.irParaHome() }): Anfitriao {
        // The activated state is written through a separate AppRepository before the activity is
        // built, so MainActivity starts already activated.
        AppRepository(RuntimeEnvironment.getApplication()).apply {
            statusAtivação = "ativo"
            urlCanais = Servidores.XTREAM_URL; usuárioCanais = Servidores.XTREAM_USUARIO; senhaCanais = Servidores.XTREAM_SENHA
            urlVod = Servidores.XTREAM_URL; usuárioVod = Servidores.XTREAM_USUARIO; senhaVod = Servidores.XTREAM_SENHA
            perfilAtualId = perfil
        }
        // A non-null Bundle gives setup saved state, as a recreated activity receives.
        val c = Robolectric.buildActivity(MainActivity::class.java).setup(Bundle())
        app = Anfitriao(c)
        tela(c.get())
        app.esperar(1500)
        return app
    }

    /** Espera até a tela mostrar [texto] (até [segundos]). */
    fun esperarTexto(texto: String, segundos: Int = 10): String {
        // Checks five times a second, so the default 10 s means 50 checks. If the text never
        // appears, the last screen is returned, so callers must assert on it.
        repeat(segundos * 5) { app.tela().let { if (texto in it) return it }; app.esperar(200) }
        return app.tela()
    }
}
