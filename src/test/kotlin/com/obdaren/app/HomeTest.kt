/*
 * Checks the Home screen after activation and the first list sync. It covers the navbar, clock,
 * date, logo, hero banner, the ordered content rows, Kids filtering and card recycling. The
 * top-level helpers turn the visible children of a RecyclerView into a plain list of titles, so
 * assertions compare strings. filas rebuilds the Home rows from content_rows, where each title
 * TextView is followed by its RecyclerView.
 */
package com.obdaren.app

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obdaren.app.data.model.FilmeEntity
import com.obdaren.app.data.repository.AppRepository
import com.obdaren.app.ui.home.HomeCardAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import java.util.Calendar
import kotlinx.coroutines.runBlocking

/** Home depois da ativação, esperando a primeira sincronização das listas encher as filas. */
fun TesteApp.homeSincronizada() { ativado(); esperarTexto("Canais ao Vivo", 30) }

/** Textos das linhas visíveis de uma lista (linha de texto ou card). */
fun TesteApp.linhas(id: Int): List<String> = linhas(app.atual.findViewById<RecyclerView>(id))

/**
 * Only attached children are read, so items scrolled off screen are left out. A child that is not
 * a TextView is read through its card_title view.
 */
fun linhas(rv: RecyclerView) = (0 until rv.childCount).map { i ->
    rv.getChildAt(i).let { it as? TextView ?: it.findViewById(R.id.card_title) }.text.toString()
}

class HomeTest : TesteApp() {

    /**
     * Expected row titles in screen order. The Kids test reuses this list, so filtering must leave
     * every row in place.
     */
    private val titulos = listOf("Filmes Recentes", "Séries Recentes", "Filmes", "Séries", "Canais ao Vivo")

    /** Filas da Home, na ordem da tela: título → cards. */
    private fun filas(): List<Pair<String, List<String>>> {
        val rows = app.atual.findViewById<LinearLayout>(R.id.content_rows)
        // Index i is kept only when child i+1 is a RecyclerView, and the range stops one short so
        // i+1 stays in bounds. For example, children [TextView, RV, TextView, RV] give i = 0 and
        // 2.
        return (0 until rows.childCount - 1).filter { rows.getChildAt(it + 1) is RecyclerView }
            .map { (rows.getChildAt(it) as TextView).text.toString() to linhas(rows.getChildAt(it + 1) as RecyclerView) }
    }

    @Test
    fun homeSincronizaNaPrimeiraVezEMostraNavbarRelogioLogoFilasEAbreUmCard() {
        homeSincronizada()
        val a = app.atual
        val nav = a.findViewById<LinearLayout>(R.id.nav_items)
        assertEquals(listOf("TV", "Filmes", "Séries", "Rádio", "EPG"), (0 until nav.childCount).map { (nav.getChildAt(it) as TextView).text.toString() })
        assertTrue(Regex("\\d\\d:\\d\\d").matches(a.findViewById<TextView>(R.id.clock_text).text))
        // Only ", " plus today's day of month plus a space is required, for example ", 7 " on the
        // seventh. The rest of the date wording is not checked.
        assertTrue(", ${Calendar.getInstance().get(Calendar.DAY_OF_MONTH)} " in a.findViewById<TextView>(R.id.date_text).text)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.nav_logo).visibility)

        // Order and uniqueness are checked on the pair list, because toMap keeps only the last
        // value for a repeated title and would hide a duplicated row.
        val f = filas().toMap()
        assertEquals(titulos, filas().map { it.first })
        // recentes primeiro; o filme da categoria adulta fica fora das filas
        assertEquals(listOf("A Floresta Mágica", "Férias em Família", "Casamento Atrapalhado", "Missão Final", "A Grande Fuga"), f["Filmes Recentes"])
        // Compared as sets: the Filmes row holds the same titles as Filmes Recentes, in any order.
        assertEquals(f["Filmes Recentes"]!!.toSet(), f["Filmes"]!!.toSet())
        assertEquals(listOf("Aventuras do Tatu", "Vizinhos", "Cidade Sombria"), f["Séries Recentes"])
        assertEquals("Canal Notícias 24h", f["Canais ao Vivo"]!!.first())
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.hero_section).visibility)
        // Any hero title passes as long as it belongs to the Filmes row.
        assertTrue(a.findViewById<TextView>(R.id.hero_title).text.toString() in f["Filmes"]!!)

        app.comando("click Cidade Sombria")
        assertTrue(esperarTexto("Uma detetive investiga").startsWith("== MainActivity [SeriesDetailFragment]"))
    }

    @Test
    fun cardRecicladoSemCapaNaoFicaComACapaDoItemAnterior() {
        homeSincronizada()
        app.esperar(1000)
        // Child 1 of content_rows is the first card row, since child 0 is its title. Its first
        // card must have a cover after the wait.
        val fila = app.atual.findViewById<LinearLayout>(R.id.content_rows).getChildAt(1) as RecyclerView
        val card = fila.findViewHolderForAdapterPosition(0) as HomeCardAdapter.VH
        assertNotNull(card.imagem.drawable)
        // The same holder is rebound through a new adapter to a movie that has only a name. After
        // the wait, its image must be empty rather than the earlier cover.
        HomeCardAdapter(listOf(FilmeEntity(name = "Sem capa")), "filme") { _, _ -> }.onBindViewHolder(card, 0)
        app.esperar(1000)
        assertNull(card.imagem.drawable)
    }

    @Test
    fun perfilKidsSoVeCategoriasInfantisNaHomeENaTv() {
        // listas já sincronizadas (o app aberto de novo): cada fila aparece uma vez só
        AppRepository(RuntimeEnvironment.getApplication()).perfilAtualÉKids = true
        ativado { runBlocking { it.repo.sincronizarListas() }; it.irParaHome() }
        assertEquals(titulos, filas().map { it.first })
        val f = filas().toMap()
        for (fila in listOf("Filmes Recentes", "Filmes")) assertEquals(fila, listOf("A Floresta Mágica"), f[fila])
        for (fila in listOf("Séries Recentes", "Séries")) assertEquals(fila, listOf("Aventuras do Tatu"), f[fila])

        app.comando("click TV")
        esperarTexto("1  Desenhos Kids")
        // TV shows only the favorites entry and Infantil, and that category holds a single
        // channel.
        assertEquals(listOf("★ Favoritos", "Infantil"), linhas(R.id.categorias_rv))
        assertEquals(listOf("1  Desenhos Kids"), linhas(R.id.canais_rv))

        // as regras dos nomes de categoria
        with(repo) {
            // Upper-case and accented names count as kids and "Ação" does not. "XXX" and "+18"
            // names count as adult and "Notícias" does not.
            assertTrue(éCategoriaKids("DESENHOS ANIMADOS") && éCategoriaKids("Crianças") && !éCategoriaKids("Ação"))
            assertTrue(éCategoriaAdulta("XXX") && éCategoriaAdulta("Filmes +18") && !éCategoriaAdulta("Notícias"))
        }
    }
}
