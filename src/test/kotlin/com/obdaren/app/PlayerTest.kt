/*
 * Plays live channels and on-demand items in PlayerActivity. It checks overlays, EPG text,
 * favorites, zapping, seeking, pause, saved progress, the next-episode prompt and reconnection.
 * tela and player are getters, so each read goes to whatever activity is on top at that moment,
 * and player throws if that activity has no player. tocar starts the intent from the current
 * activity and waits one second. Timing in the tests comes from app.esperar or from advancing the
 * main Looper, so the waits decide what is visible when an assertion runs.
 */
package com.obdaren.app

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.obdaren.app.data.model.FavoritoEntity
import com.obdaren.app.ui.detail.SeriesDetailFragment
import com.obdaren.app.ui.movies.MoviesFragment
import com.obdaren.app.ui.player.PlayerActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class PlayerTest : TesteApp() {
    private val tela get() = app.atual as PlayerActivity
    private val player get() = tela.player!!
    private fun texto(id: Int) = app.atual.findViewById<TextView>(id).text.toString()
    private fun visivel(id: Int) = app.atual.findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Drops the live prefix so only the program title is compared. Text without the prefix is
     * returned unchanged.
     */
    private fun agora() = texto(R.id.live_epg_atual).removePrefix("🔴 AO VIVO: ")
    /** Abre o player como as telas do app abrem. */
    private fun tocar(intent: Intent) { app.atual.startActivity(intent); app.esperar(1000) }

    @Test
    fun playerAoVivoTemOverlayEpgFavoritoETrocaCanalENoVodScrubEPausa() {
        ativado { runBlocking { it.repo.sincronizarListas() } }
        val r = repo
        tocar(PlayerActivity.criarIntent(app.atual, r.xtreamCanais.urlCanalAoVivo(101), "Canal Notícias 24h", "live", 101)
            .putExtra(PlayerActivity.EXTRA_CATEGORY_ID, "1"))
        assertEquals("1 Canal Notícias 24h", texto(R.id.live_canal_num) + " " + texto(R.id.live_canal_nome))
        // The current program depends on the clock, so any of the scheduled titles is accepted.
        assertTrue(agora(), agora() in listOf("Jornal da Manhã", "Mercado e Economia", "Previsão do Tempo", "Entrevista da Semana"))
        assertTrue(texto(R.id.live_epg_proximo), Regex("Próximo: \\d\\d:\\d\\d  .+").matches(texto(R.id.live_epg_proximo)))
        // o overlay some em 3 s e volta com uma tecla
        app.esperar(3000)
        assertFalse(visivel(R.id.overlay_live))
        app.comando("key DPAD_CENTER")
        assertTrue(visivel(R.id.overlay_live))
        app.comando("click ☆ Favoritar")
        // The favorite is checked in the repository under profile "1", type "channel" and id
        // "101". The second click removes it and restores the label.
        assertTrue(runBlocking { r.favoritos.ehFavorito("1", "channel", "101") })
        app.comando("click ★ Favorito")
        assertEquals("☆ Favoritar", texto(R.id.live_btn_fav))
        app.comando("key DPAD_DOWN"); app.esperar(500)
        assertEquals("2 Jornal da Cidade", texto(R.id.live_canal_num) + " " + texto(R.id.live_canal_nome))
        assertTrue(agora(), agora() in listOf("Cidade Alerta", "Trânsito Agora", "Jornal da Noite"))
        assertEquals(r.xtreamCanais.urlCanalAoVivo(102), player.currentMediaItem!!.localConfiguration!!.uri.toString())
        // Two BACK presses leave the live player before the VOD one starts.
        app.comando("key BACK"); app.comando("key BACK")

        tocar(PlayerActivity.criarIntent(app.atual, r.xtreamVod.urlFilme(301, "mp4"), "A Grande Fuga", "vod", 301))
        assertTrue(visivel(R.id.overlay_vod_bottom) && texto(R.id.vod_titulo) == "A Grande Fuga")
        // seta à direita na barra: +10 s depois da pausa de 500 ms
        val antes = player.currentPosition
        app.comando("key DPAD_RIGHT")
        // Position only needs to be at least 10 000 ms ahead, because playback keeps moving during
        // the command.
        assertTrue(player.currentPosition >= antes + 10_000)
        app.comando("key DPAD_CENTER")
        assertFalse(player.isPlaying); assertEquals(">", texto(R.id.vod_btn_play))
        app.comando("key DPAD_CENTER")
        // playWhenReady is checked instead of isPlaying, because actual playback may still be
        // waiting for buffer.
        assertTrue(player.playWhenReady); assertEquals("II", texto(R.id.vod_btn_play))
    }

    @Test
    fun botaoFavoritoDoAoVivoMostraOCanalFavoritoAoAbrirEAoTrocar() {
        // Stored before opening, so the button shows the saved state at once. Channel 102 is not a
        // favorite, so zapping must switch the label back.
        ativado { runBlocking { it.repo.sincronizarListas(); it.repo.favoritos.adicionar(FavoritoEntity("1", "channel", "101", "Canal Notícias 24h", null)) } }
        tocar(PlayerActivity.criarIntent(app.atual, repo.xtreamCanais.urlCanalAoVivo(101), "Canal Notícias 24h", "live", 101)
            .putExtra(PlayerActivity.EXTRA_CATEGORY_ID, "1"))
        assertEquals("★ Favorito", texto(R.id.live_btn_fav))
        app.comando("key DPAD_DOWN"); app.esperar(500)
        assertEquals("☆ Favoritar", texto(R.id.live_btn_fav))
    }

    @Test
    fun progressoSalvoAoSairViraContinuarNoDetalheERetomaDaliOuDoZero() {
        abrir { MoviesFragment() }
        app.comando("click A Grande Fuga"); esperarTexto("▶ Assistir")
        app.comando("click ▶ Assistir")
        player.seekTo(45_000); app.esperar(300)
        // MEDIA_STOP is expected to save the position. The regex then accepts a resume button from
        // 0:40 to 0:49.
        app.comando("key MEDIA_STOP")   // sai salvando
        app.comando("click Continuar")   // chip: o que ficou pela metade
        app.comando("click A Grande Fuga")
        val t = esperarTexto("Recomeçar")
        val continuar = Regex("▶ Continuar 0:4\\d").find(t)?.value
        assertTrue(t, continuar != null)
        app.comando("click $continuar"); app.esperar(1000)
        // Resuming must start at or after the saved 45 s, while Recomeçar below must start under
        // 10 s.
        assertTrue(player.currentPosition >= 45_000)
        app.comando("key MEDIA_STOP")
        app.comando("click A Grande Fuga"); esperarTexto("Recomeçar")
        app.comando("click ↺ Recomeçar"); app.esperar(1000)
        assertTrue(player.currentPosition < 10_000)
    }

    @Test
    fun proximoEpisodioApareceNosUltimos20sETocaComOk() {
        abrir { SeriesDetailFragment.criar(402) }
        esperarTexto("S01E03")
        app.comando("click Vizinhos - S01E02 - Barulho")
        assertTrue(visivel(R.id.vod_btn_next_ep))
        // Seeking E02 to 45 s and waiting 1.5 s must bring up the prompt for E03.
        player.seekTo(45_000); app.esperar(1500)
        assertTrue(visivel(R.id.modal_next_ep))
        assertEquals("Vizinhos - S01E03 - A Reunião", texto(R.id.next_ep_titulo))
        assertTrue(texto(R.id.next_ep_countdown).startsWith("Iniciando em "))
        app.comando("key DPAD_CENTER")
        assertFalse(visivel(R.id.modal_next_ep))
        assertEquals("Vizinhos - S01E03 - A Reunião", texto(R.id.vod_titulo))
        assertTrue(player.currentMediaItem!!.localConfiguration!!.uri.toString().endsWith("/402103.mp4"))
        // E03 is the last episode, so the intent now carries no next-episode URL.
        assertNull(tela.intent.getStringExtra(PlayerActivity.EXTRA_NEXT_EP_URL))   // o terceiro não tem próximo
        // o progresso ao sair vai para o episódio que toca, não para o anterior
        player.seekTo(20_000); app.esperar(300)
        app.comando("key MEDIA_STOP")
        val r = repo
        // Positions are in seconds. E03 gets the new 20, while E02 keeps at least the 45 it had
        // reached.
        assertEquals(20L, runBlocking { r.texugoApi.buscarProgressoEpisódio("1", "402103") }?.position)
        assertTrue(runBlocking { r.texugoApi.buscarProgressoEpisódio("1", "402102") }!!.position >= 45)
    }

    @Test
    fun proximoEpisodioCanceladoNaoVoltaNoTickSeguinte() {
        abrir { SeriesDetailFragment.criar(402) }
        esperarTexto("S01E03")
        app.comando("click Vizinhos - S01E02 - Barulho")
        player.seekTo(45_000); app.esperar(1500)
        assertTrue(visivel(R.id.modal_next_ep))
        // The 2 s wait spans further progress ticks, and the dismissed prompt must not return
        // during them.
        app.comando("key BACK"); app.esperar(2000)
        assertFalse(visivel(R.id.modal_next_ep))
    }

    @Test
    fun canalQueNaoCarregaReconectaPeloWatchdogDeBufferingEPeloErro() {
        ativado {}
        tocar(PlayerActivity.criarIntent(app.atual, repo.xtreamCanais.urlCanalAoVivo(999), "Fora do ar", "live", 999))
        // 40 s em buffering: o watchdog reconecta
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40))
        assertEquals(1, tela.reconnectAttempts)
        assertEquals("Reconectando...", texto(R.id.overlay_loading))
        // o 404 vira erro do player: nova tentativa com espera maior
        repeat(150) { if (tela.reconnectAttempts < 2) app.esperar(100) }
        assertEquals(2, tela.reconnectAttempts)
        assertEquals("Reconectando...", texto(R.id.overlay_loading))
    }
}
