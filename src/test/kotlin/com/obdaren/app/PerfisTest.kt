/*
 * Drives profile selection, creation, editing and deletion with remote-control keys and clicks.
 * Each result is checked on screen and in the profile list read back from the panel API. Every
 * test starts activated with no current profile. escolhaCom first creates one panel profile and
 * then opens the selection screen. The tests cover the automatic "Principal" profile when the
 * panel is empty, PIN-gated entry, and the full life of a Kids profile with avatar and PIN.
 */
package com.obdaren.app

import android.graphics.drawable.BitmapDrawable
import android.widget.EditText
import android.widget.ImageView
import com.obdaren.app.ui.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PerfisTest : TesteApp() {
    /**
     * Reads the profiles from the panel API instead of the screen, so assertions see what was
     * saved.
     */
    private fun perfisNoPainel() = runBlocking { repo.texugoApi.listarPerfis() }

    /** Começa na escolha de perfil com um perfil já no painel. */
    private fun escolhaCom(nome: String, pin: String?) = ativado(perfil = null) {
        // Created before the selection screen opens, so it appears in the first list shown.
        runBlocking { it.repo.texugoApi.criarPerfil(nome, "std_1", false, pin) }
        it.irParaPerfis()
    }

    @Test
    fun escolhaDePerfilCriaOPrincipalListaEAbreNovoEEditarPeloControle() {
        // nenhum perfil no painel: cria "Principal" e entra na Home com ele
        ativado(perfil = null) { it.irParaPerfis() }
        assertTrue(app.tela(), "HomeFragment" in esperarTexto("HomeFragment"))
        // single() fails on zero or on several profiles, so exactly one profile must have been
        // created automatically.
        val principal = perfisNoPainel().single()
        assertEquals("Principal", principal.name)
        // The current profile is stored as the string form of the panel id.
        assertEquals(principal.id.toString(), repo.perfilAtualId)
        // a lista: Principal e "+ Novo Perfil"; VERMELHO edita o focado, direita + OK abre o novo
        (app.atual as MainActivity).irParaPerfis()
        assertTrue(app.tela(), "Principal" in esperarTexto("Novo Perfil"))
        app.comando("key PROG_RED")
        assertTrue(app.tela(), "Editar Perfil" in app.tela())
        app.comando("key BACK")
        // Right moves focus from Principal to the new-profile card. The form it opens must have no
        // delete button.
        app.comando("key DPAD_RIGHT")
        app.comando("key DPAD_CENTER")
        val novo = app.tela()
        assertTrue(novo, "ProfileEditFragment" in novo && "Excluir" !in novo)
    }

    @Test
    fun perfilComPinSoEntraComOPinCerto() {
        escolhaCom("Ana", "1234")
        esperarTexto("Ana")
        app.comando("click Ana")
        app.comando("type 9999")
        app.comando("click OK")
        // After a wrong PIN, the wait gives any navigation time to happen. The app must still be
        // on selection with no current profile.
        app.esperar(1000)
        assertTrue(app.tela(), "ProfileSelectFragment" in app.tela())
        assertNull(repo.perfilAtualId)
        app.comando("click Ana")
        app.comando("type 1234")
        app.comando("click OK")
        assertTrue(app.tela(), "HomeFragment" in esperarTexto("HomeFragment"))
        assertEquals(perfisNoPainel().single().id.toString(), repo.perfilAtualId)
    }

    @Test
    fun perfilNovoComNomeAvatarKidsEPinDepoisEditadoEExcluido() {
        escolhaCom("Principal", null)
        esperarTexto("Novo Perfil")
        app.comando("click Novo Perfil")
        // Saving with an empty name must show the validation message and keep the form open, so
        // the next typing goes into the name field.
        app.comando("click Salvar")
        assertTrue(app.tela(), "Digite um nome" in app.tela())
        app.comando("type Ana")
        app.comando("click Perfil Kids")   // a lista de avatares passa à de kids
        // One step in the kids avatar list, which is why the saved avatar is expected to be
        // kids_2.
        app.comando("click >")
        // The cast must succeed, meaning a bitmap is shown rather than the placeholder.
        assertNotNull(app.atual.findViewById<ImageView>(R.id.edit_avatar).drawable as? BitmapDrawable)   // o avatar do app, não o marcador
        app.comando("click PIN (opcional)")
        app.comando("type 1234")
        app.comando("click Salvar")
        assertTrue(app.tela(), "KIDS" in esperarTexto("🔒"))
        val ana = perfisNoPainel().single { it.name == "Ana" }
        assertTrue(ana.isKids && ana.hasPin)
        assertEquals("kids_2", ana.avatarId)
        // editar (VERMELHO no segundo card): o formulário vem com os valores atuais; só o nome muda
        app.comando("key DPAD_RIGHT")
        app.comando("key PROG_RED")
        val nome = app.atual.findViewById<EditText>(R.id.edit_nome)
        assertEquals("Ana", nome.text.toString())
        // The field is cleared first, since typed text is added to what is already there.
        nome.text.clear()
        app.comando("type Bia")
        app.comando("click Salvar")
        esperarTexto("Bia")
        // The edited profile keeps its place after Principal.
        assertEquals(listOf("Principal", "Bia"), perfisNoPainel().map { it.name })
        val bia = perfisNoPainel().single { it.name == "Bia" }
        assertTrue(bia.isKids && bia.hasPin)
        assertEquals("kids_2", bia.avatarId)
        app.comando("key DPAD_RIGHT")
        app.comando("key PROG_RED")
        app.comando("click Excluir")
        esperarTexto("Novo Perfil")
        assertEquals(listOf("Principal"), perfisNoPainel().map { it.name })
    }
}
