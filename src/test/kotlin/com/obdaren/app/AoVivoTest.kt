/*
 * Robolectric UI tests for live TV, the EPG guide, radio, the adult PIN, the delayed channel
 * search and Xtream URL building. Each test opens an activated MainActivity through TesteApp and
 * drives it with app.comando, checking rendered rows, view text, player media items and the
 * intents of the PlayerActivity it opens.
 */
package com.obdaren.app

import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.obdaren.app.data.model.FavoritoEntity
import com.obdaren.app.data.repository.AppRepository
import com.obdaren.app.ui.livetv.LiveTvFragment
import com.obdaren.app.ui.player.PlayerActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class AoVivoTest : TesteApp() {

    /**
     * Reads the text of a TextView in the current activity by id.
     */
    private fun texto(id: Int) = app.atual.findViewById<TextView>(id).text.toString()
    /**
     * Throws if the current activity is not a FragmentActivity or holds no LiveTvFragment.
     */
    private fun tvAoVivo() = (app.atual as FragmentActivity).supportFragmentManager.fragments.first { it is LiveTvFragment } as LiveTvFragment

    /** Home sincronizada e a entrada [item] da navbar aberta. */
    private fun abrirNaHome(item: String, espera: String) { homeSincronizada(); app.comando("click $item"); esperarTexto(espera) }

    @Test
    fun tvAoVivoPreviaNoFocoComEpgTrocaDeCanalLembraOUltimoEAbreEmTelaCheia() {
        // Channel rows render as position, two spaces and name.
        abrirNaHome("TV", "1  Canal Notícias 24h")
        // The favorites row comes first, followed by the server's categories.
        assertEquals(listOf("★ Favoritos", "Notícias", "Esportes", "Infantil", "Adultos", "Rádios"), linhas(R.id.categorias_rv))
        assertEquals(listOf("1  Canal Notícias 24h", "2  Jornal da Cidade"), linhas(R.id.canais_rv))

        // foco no primeiro canal (busca → categorias → canais): a prévia toca no mini player com o EPG
        repeat(2) { app.comando("key DPAD_DOWN") }
        // Moves focus into the channel list so that the focused channel starts its preview.
        app.comando("key DPAD_RIGHT")
        app.esperar(400)
        assertEquals("Canal Notícias 24h", texto(R.id.canal_nome))
        assertTrue(texto(R.id.epg_texto), texto(R.id.epg_texto).startsWith("🔴 AO VIVO  "))
        // With use_ts unset, the live URL ends in .m3u8 with stream id 101.
        assertEquals("http://xtream.example/live/demo/demo123/101.m3u8", tvAoVivo().player!!.currentMediaItem!!.localConfiguration!!.uri.toString())

        // CHANNEL_DOWN moves to the next channel in the list.
        app.comando("key CHANNEL_DOWN")
        assertEquals("Jornal da Cidade", texto(R.id.canal_nome))

        // volta à Home e reabre: o último canal fica lembrado
        app.comando("key BACK")
        app.comando("click TV")
        esperarTexto("2  Jornal da Cidade")
        assertEquals("Jornal da Cidade", texto(R.id.canal_nome))

        // Clicking a row opens PlayerActivity full screen with stream 102.
        app.comando("click 2  Jornal da Cidade")
        val player = app.atual as PlayerActivity
        assertEquals("http://xtream.example/live/demo/demo123/102.m3u8", player.intent.getStringExtra(PlayerActivity.EXTRA_URL))
        assertEquals("live", player.intent.getStringExtra(PlayerActivity.EXTRA_TYPE))

        // de volta da tela cheia, o mini player toca o canal atual de novo
        player.finish()
        // The wait lets the fragment resume and prepare its mini player again.
        app.esperar(1000)
        // Safe calls turn a missing media item into the string "null", so the test fails on the
        // assertion instead of a NullPointerException.
        assertEquals("http://xtream.example/live/demo/demo123/102.m3u8", tvAoVivo().player!!.currentMediaItem?.localConfiguration?.uri.toString())
    }

    @Test
    fun guiaEpgMostraCanaisEProgramasComOAtualMarcadoEBusca() {
        abrirNaHome("EPG", "Jornal da Cidade")
        // Guide rows show names without numbers.
        assertEquals(listOf("Canal Notícias 24h", "Jornal da Cidade"), linhas(R.id.epg_canais_rv))
        app.comando("click Esportes")
        app.comando("click Esporte Total")
        assertEquals("Esporte Total", texto(R.id.epg_canal_nome))
        val programas = app.atual.findViewById<RecyclerView>(R.id.epg_programas_rv)
        // cor reads the title color of the i-th laid-out program row.
        val cor = { i: Int -> programas.getChildAt(i).findViewById<TextView>(R.id.epg_titulo).currentTextColor }
        assertTrue(programas.childCount >= 4)
        // Colors are ARGB; toInt is needed because the hex literal is a Long.
        assertEquals(0xFFFF3344.toInt(), cor(0))   // o programa atual
        assertEquals(0xFFCCCCCC.toInt(), cor(1))

        // Typing into the search field filters the guide's channel list.
        app.comando("click Buscar canal...")
        app.comando("type jornal")
        assertEquals(listOf("Jornal da Cidade"), linhas(R.id.epg_canais_rv))
    }

    @Test
    fun radioListaAsRadiosETocaNoPlayerComoAoVivo() {
        abrirNaHome("Rádio", "Rádio Notícias AM")
        // só as rádios da conta, nenhum canal de TV
        assertEquals(listOf("== MainActivity [RadioFragment]", "Rádio", "Rádio Central FM", "Rádio Notícias AM"), app.tela().lines().map { it.trim() }.filter { it.isNotEmpty() })
        // Radios open in the same PlayerActivity, with type live and stream 202.
        app.comando("click Rádio Notícias AM")
        val player = app.atual as PlayerActivity
        assertEquals("http://xtream.example/live/demo/demo123/202.m3u8", player.intent.getStringExtra(PlayerActivity.EXTRA_URL))
        assertEquals("live", player.intent.getStringExtra(PlayerActivity.EXTRA_TYPE))
        assertTrue("Rádio Notícias AM" in app.tela())
    }

    @Test
    fun pinAdultoNaTvRecusaOErradoEAbreComOCerto() {
        abrirNaHome("TV", "1  Canal Notícias 24h")
        // With no PIN set, the category opens at once.
        app.comando("click Adultos")   // sem PIN definido abre direto
        assertEquals(listOf("1  Canal Adulto"), linhas(R.id.canais_rv))
        repo.pinAdulto = "1234"
        // Switching to another category first makes the next click on Adultos a real change.
        app.comando("click Notícias")
        for (pin in listOf("0000", "1234")) {
            app.comando("click Adultos")
            app.comando("type $pin")
            app.comando("click OK")
            // The pin serves as the assertion message. A wrong pin leaves the previous category's
            // channels, and the right one shows the adult list.
            assertEquals(pin, if (pin == "0000") listOf("1  Canal Notícias 24h", "2  Jornal da Cidade") else listOf("1  Canal Adulto"), linhas(R.id.canais_rv))
        }
    }

    @Test
    fun buscaComAtrasoFazUmaSoBuscaOrdenaAZEBouquetEVaziaVoltaAosFavoritos() {
        abrirNaHome("TV", "1  Canal Notícias 24h")
        // Writes the favorite straight into the repository for profile "1".
        runBlocking { repo.favoritos.adicionar(FavoritoEntity("1", "channel", "103", "Esporte Total", null)) }
        app.comando("click ★ Favoritos")
        assertEquals(listOf("1  Esporte Total"), linhas(R.id.canais_rv))

        // várias teclas seguidas: nada muda antes dos 250 ms, depois uma busca só com o texto todo
        val busca = app.atual.findViewById<EditText>(R.id.search_input)
        "al".forEach { busca.append(it.toString()) }
        // Only 150 ms have passed, which is under the 250 ms delay, so the list has not changed
        // yet.
        app.esperar(150)
        assertEquals(listOf("1  Esporte Total"), linhas(R.id.canais_rv))
        // A single search for "al" has run. All five names contain "al", and they come back in
        // server order, numbered by position.
        app.esperar(400)
        val bouquet = listOf("Canal Notícias 24h", "Jornal da Cidade", "Esporte Total", "Canal Adulto", "Rádio Central FM")
        assertEquals(bouquet.mapIndexed { i, n -> "${i + 1}  $n" }, linhas(R.id.canais_rv))

        // A-Z pelo nome, Bouquet volta à ordem "num" do servidor
        app.comando("click A-Z")
        // A-Z sorts names case-insensitively.
        assertEquals(bouquet.sortedBy { it.lowercase() }.mapIndexed { i, n -> "${i + 1}  $n" }, linhas(R.id.canais_rv))
        // Bouquet restores the order by num.
        app.comando("click Bouquet")
        assertEquals(bouquet.mapIndexed { i, n -> "${i + 1}  $n" }, linhas(R.id.canais_rv))

        busca.setText("")
        // An empty query after the delay goes back to favorites, because favorites was the last
        // selection.
        app.esperar(500)
        assertEquals(listOf("1  Esporte Total"), linhas(R.id.canais_rv))
    }

    @Test
    fun urlsXtreamSeguemAChaveUseTs() {
        val ctx = RuntimeEnvironment.getApplication()
        // A fresh repository with separate channel and VOD accounts. A trailing slash on the
        // channels URL must not appear doubled in the expected URLs.
        val r = AppRepository(ctx).apply {
            urlCanais = "http://tv.example/"; usuárioCanais = "u"; senhaCanais = "s"
            urlVod = "http://vod.example"; usuárioVod = "v"; senhaVod = "w"
        }
        // The extension defaults to .m3u8.
        assertEquals("http://tv.example/live/u/s/7.m3u8", r.xtreamCanais.urlCanalAoVivo(7))
        // commit writes synchronously, so the next URL call on the same repository already reads
        // use_ts.
        ctx.getSharedPreferences("obdaren", 0).edit().putBoolean("use_ts", true).commit()
        assertEquals("http://tv.example/live/u/s/7.ts", r.xtreamCanais.urlCanalAoVivo(7))
        // Movie and episode URLs use the VOD account and the extension passed in.
        assertEquals("http://vod.example/movie/v/w/9.mkv", r.xtreamVod.urlFilme(9, "mkv"))
        assertEquals("http://vod.example/series/v/w/40101.mp4", r.xtreamVod.urlEpisodio("40101", "mp4"))
    }
}
