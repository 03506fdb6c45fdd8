/*
 * Drives the settings screen with text commands and checks both the screen text and the repository
 * state behind it. The first test is one ordered scenario where each step depends on the one
 * before: account data, list reload, decoding, stream format, Kids mode, setting and removing the
 * adult PIN, switching profile, and logout. The second test points both list URLs at a path the
 * stub server answers with 404. It then checks that the reload shows the error and keeps the
 * stored channels.
 */
package com.obdaren.app

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.Servidores

class ConfiguracoesTest : TesteApp() {
    @Test
    fun configuracoesMostramAContaETrocamAjustesPinKidsPerfilESaem() {
        // A panel profile is created before Home opens, and the account block is then expected to
        // read "Perfil: 1".
        ativado { runBlocking { it.repo.texugoApi.criarPerfil("Principal", "std_1", false, null) }; it.irParaHome() }
        app.comando("click Configurações")
        val conta = esperarTexto("Suporte")
        assertTrue(conta, listOf("demo", "Perfil: 1", "Status: ativo", "ID: ${repo.deviceUID}", "Suporte: (11) 4000-1234").all { it in conta })
        app.comando("click Recarregar listas")
        assertTrue(app.tela(), "Listas atualizadas!" in esperarTexto("Listas atualizadas!"))
        app.comando("click Decodificação: HARDWARE (recomendado)")
        app.comando("click Stream: HLS (padrão)")
        app.comando("click 👶 Modo Kids: desativado")
        app.comando("click 🔓 PIN adulto: definir")
        app.comando("type 4321")
        app.comando("click OK")
        val tela = app.tela()
        assertTrue(tela, listOf("SOFTWARE (FFmpeg)", "Stream: TS", "PIN adulto: ATIVO", "Modo Kids: ATIVO").all { it in tela })
        // The TS choice is checked in the live URL the repository builds, not only in the label.
        assertTrue(repo.xtreamCanais.urlCanalAoVivo(101).endsWith(".ts") && repo.perfilAtualÉKids)
        // remover o PIN pede o atual: errado fica, certo remove
        for (pin in listOf("1111", "4321")) {
            // The loop runs twice. After the wrong PIN 1111, the stored PIN must still be 4321 on
            // the second pass. Only 4321 clears it, which is checked after the loop.
            assertEquals("4321", repo.pinAdulto)
            app.comando("click 🔒 PIN adulto: ATIVO (remover)")
            app.comando("type $pin")
            app.comando("click OK")
        }
        assertEquals("", repo.pinAdulto)
        app.comando("click Trocar perfil")
        assertTrue(app.tela(), "ProfileSelectFragment" in esperarTexto("Principal"))
        app.comando("key BACK")
        app.comando("click Configurações")
        app.comando("click Sair")
        assertTrue(app.tela(), "ActivationFragment" in esperarTexto("ActivationFragment"))
        assertFalse(repo.estáLogado)
    }

    @Test
    fun recarregarListasComServidorEmErroMostraOErroEMantemOCatalogo() {
        ativado()
        esperarTexto("Canais ao Vivo")
        val canais = runBlocking { repo.canais.contar() }
        assertTrue(canais > 0)
        // o servidor das listas responde 404: o HttpClient lança e a tela mostra o código
        repo.urlCanais = "${Servidores.XTREAM_URL}/fora"
        repo.urlVod = "${Servidores.XTREAM_URL}/fora"
        app.comando("click Configurações")
        app.comando("click Recarregar listas")
        assertTrue(app.tela(), "Erro: HTTP 404" in esperarTexto("Erro"))
        // The count taken before the failed reload must be unchanged.
        assertEquals(canais, runBlocking { repo.canais.contar() })
    }
}
