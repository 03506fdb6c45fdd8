/*
 * Covers the movie and series lists, their detail screens and the hand-off to the player, with
 * lists synced before each screen opens. abrir pushes the fragment with back stack. Its builder
 * runs with the activity first, which lets a test save progress or set a PIN beforehand. itens
 * reads the chips or card titles of the visible children of a RecyclerView. grade rereads the
 * content grid on every access.
 */
package com.obdaren.app

import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.obdaren.app.data.model.XtreamEpisode
import com.obdaren.app.ui.MainActivity
import com.obdaren.app.ui.detail.EpisodioAdapter
import com.obdaren.app.ui.detail.MovieDetailFragment
import com.obdaren.app.ui.detail.SeriesDetailFragment
import com.obdaren.app.ui.movies.MoviesFragment
import com.obdaren.app.ui.player.PlayerActivity
import com.obdaren.app.ui.series.SeriesListFragment
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Depois da ativação, com as listas sincronizadas, abre a tela como o app (com back stack). */
fun TesteApp.abrir(tela: (MainActivity) -> Fragment) =
    ativado { runBlocking { it.repo.sincronizarListas() }; it.trocarFragmentComBackStack(tela(it)) }

class VodTest : TesteApp() {
    /** Textos dos itens visíveis de uma lista (chip ou título do card). */
    private fun itens(id: Int) = app.atual.findViewById<RecyclerView>(id).let { rv ->
        (0 until rv.childCount).map { (rv.getChildAt(it) as? TextView ?: rv.getChildAt(it).findViewById(R.id.card_title)).text.toString() }
    }
    /**
     * A getter, so each read reflects the grid after the latest command.
     */
    private val grade get() = itens(R.id.content_grid)

    @Test
    fun filmesTemChipsGradeOrdemCategoriaBuscaEAbremODetalhe() {
        abrir { MoviesFragment() }
        // Two fixed chips come before the categories. The grid below starts with the newest item,
        // and the adult title is listed in it.
        assertEquals(listOf("Continuar", "Adicionados", "Ação", "Comédia", "Infantil", "Adultos"), itens(R.id.categorias_bar))
        assertEquals(listOf("Noite Proibida", "A Floresta Mágica", "Férias em Família", "Casamento Atrapalhado", "Missão Final", "A Grande Fuga"), grade)
        app.comando("click A-Z")
        // A-Z sorts by title, and Recentes must put the newest title first again.
        assertEquals(listOf("A Floresta Mágica", "A Grande Fuga", "Casamento Atrapalhado", "Férias em Família", "Missão Final", "Noite Proibida"), grade)
        app.comando("click Recentes")
        assertEquals("Noite Proibida", grade.first())
        app.comando("click Comédia")
        assertEquals(listOf("Casamento Atrapalhado", "Férias em Família"), grade)
        // The wait gives the typed search time to apply before the grid is read. Movies wait 700
        // ms here and series 300 ms.
        app.comando("click Buscar..."); app.comando("type Fuga"); app.esperar(700)
        assertEquals(listOf("A Grande Fuga"), grade)
        app.comando("click A Grande Fuga")
        assertTrue(esperarTexto("Um ladrão").startsWith("== MainActivity [MovieDetailFragment]"))
    }

    @Test
    fun seriesTemChipsGradeOrdemCategoriaBuscaEAbremODetalhe() {
        abrir { SeriesListFragment() }
        assertEquals(listOf("Continuar", "Adicionados", "Drama", "Comédia", "Infantil", "Adultos"), itens(R.id.categorias_bar))
        assertEquals(listOf("Noites Secretas", "Aventuras do Tatu", "Vizinhos", "Cidade Sombria"), grade)
        app.comando("click A-Z")
        assertEquals(listOf("Aventuras do Tatu", "Cidade Sombria", "Noites Secretas", "Vizinhos"), grade)
        app.comando("click Recentes")
        assertEquals("Noites Secretas", grade.first())
        app.comando("click Drama")
        assertEquals(listOf("Cidade Sombria"), grade)
        app.comando("click Buscar..."); app.comando("type Tatu"); app.esperar(300)
        assertEquals(listOf("Aventuras do Tatu"), grade)
        app.comando("click Aventuras do Tatu")
        assertTrue(esperarTexto("Temporada 2").startsWith("== MainActivity [SeriesDetailFragment]"))
    }

    @Test
    fun detalheDoFilmeMostraOsDadosFavoritaETocaNoPlayer() {
        abrir { MovieDetailFragment.criar(301) }
        val t = esperarTexto("Um ladrão")
        // The duration must show as 00:01:00 and the rating as ★ 7.4. Recomeçar must be absent,
        // since nothing was saved.
        for (s in listOf("A Grande Fuga", "2021", "Ação", "00:01:00", "★ 7.4", "▶ Assistir")) assertTrue(t, s in t)
        assertFalse(t, "Recomeçar" in t)   // sem progresso salvo
        val r = repo
        app.comando("click ☆ Favorito"); app.esperar(300)
        // Checked through the panel API under profile "1" and type "vod".
        assertTrue(runBlocking { r.texugoApi.éFavorito("1", "vod", "301") })
        app.comando("click ▶ Assistir")
        val p = app.atual as PlayerActivity
        // The URL extra must equal the one the repository builds for 301 with mp4, and the id
        // travels as a string.
        assertEquals(r.xtreamVod.urlFilme(301, "mp4"), p.intent.getStringExtra(PlayerActivity.EXTRA_URL))
        assertEquals("301", p.intent.getStringExtra(PlayerActivity.EXTRA_VOD_ID))
        assertTrue("A Grande Fuga" in app.tela())
    }

    @Test
    fun detalheDaSerieTemTemporadasEpisodiosComProgressoERetomaComOProximoEpisodio() {
        abrir {
            // Saves progress for episode 401101 before the fragment is built. The detail then
            // shows "Você parou em 0:40", so 40 is the position in seconds.
            runBlocking { it.repo.texugoApi.salvarProgressoEpisódio("1", "401", "401101", 40, 60, 1, 1, "Cidade Sombria", "", "O Porto", false) }
            SeriesDetailFragment.criar(401)
        }
        esperarTexto("S01E03")
        assertEquals(listOf("Temporada 1", "Temporada 2"), itens(R.id.temporadas_rv))
        app.comando("click Temporada 2")
        // Episode lines are picked from the screen dump by the "- S0" marker and trimmed of
        // indentation.
        assertEquals(listOf("Cidade Sombria - S02E01 - Regresso", "Cidade Sombria - S02E02 - O Farol"),
            app.tela().lines().filter { "- S0" in it }.map { it.trim() })
        app.comando("click Temporada 1")
        // barra de progresso só no episódio já visto
        val eps = app.atual.findViewById<RecyclerView>(R.id.episodios_rv)
        // Of the three visible rows, only E01 shows a progress bar.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE),
            (0 until 3).map { eps.getChildAt(it).findViewById<View>(R.id.ep_progress_container).visibility })
        val r = repo
        app.comando("click Cidade Sombria - S01E01 - O Porto")
        assertTrue(app.tela(), "Você parou em 0:40" in app.tela())
        app.comando("click ▶ Continuar")
        val i = (app.atual as PlayerActivity).intent
        assertEquals("401101", i.getStringExtra(PlayerActivity.EXTRA_EPISODE_ID))
        assertEquals("Cidade Sombria - S01E02 - A Testemunha", i.getStringExtra(PlayerActivity.EXTRA_NEXT_EP_TITLE))
        // Continuar plays E01 and hands the player E02 as the next episode, with the URL the
        // repository builds for it.
        assertEquals(r.xtreamVod.urlEpisodio("401102", "mp4"), i.getStringExtra(PlayerActivity.EXTRA_NEXT_EP_URL))
    }

    @Test
    fun linhaReusadaDeEpisodioNaoMostraProgressoNemImagemDoAnterior() {
        abrir {
            runBlocking { it.repo.texugoApi.salvarProgressoEpisódio("1", "401", "401101", 40, 60, 1, 1, "Cidade Sombria", "", "O Porto", false) }
            SeriesDetailFragment.criar(401)
        }
        esperarTexto("S01E03")
        val rv = app.atual.findViewById<RecyclerView>(R.id.episodios_rv)
        val h = rv.findViewHolderForAdapterPosition(0) as EpisodioAdapter.VH
        assertNotNull(h.thumb.drawable)
        // a linha do E01 (com progresso) volta ao uso no E02 antes de a busca do progresso terminar
        rv.adapter!!.bindViewHolder(h, 0); rv.adapter!!.bindViewHolder(h, 1); app.esperar(1000)
        assertEquals(View.GONE, h.progressContainer.visibility)
        // e depois num episódio sem imagem
        EpisodioAdapter(listOf(XtreamEpisode("9", 9)), repo) {}.bindViewHolder(h, 0); app.esperar(1000)
        assertNull(h.thumb.drawable)
    }

    @Test
    fun categoriaAdultaDeFilmesESeriesPedeOPinEErradoNaoAbre() {
        // The PIN is set before the fragment is built. The loop does movies and then series,
        // switching to the series list on the second pass.
        abrir { it.repo.pinAdulto = "1234"; MoviesFragment() }
        for ((lista, adulto) in listOf("filmes" to "Noite Proibida", "series" to "Noites Secretas")) {
            if (lista == "series") { (app.atual as MainActivity).trocarFragmentComBackStack(SeriesListFragment()); app.esperar(1000) }
            val todos = grade
            app.comando("click Adultos")
            // A wrong PIN leaves the grid as it was, and the right PIN shows only the adult title.
            app.comando("type 0000"); app.comando("click OK")
            assertEquals(lista, todos, grade)
            app.comando("click Adultos")
            app.comando("type 1234"); app.comando("click OK")
            assertEquals(lista, listOf(adulto), grade)
        }
    }
}
