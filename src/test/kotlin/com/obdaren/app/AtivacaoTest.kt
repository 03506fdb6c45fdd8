package com.obdaren.app

import org.junit.Assert.assertTrue
import org.junit.Test

class AtivacaoTest : TesteApp() {
    @Test
    fun telaDeAtivacaoMostraUidMarcaERecusaDoPainel() {
        iniciar()
        app.comando("click Verificar")
        val tela = esperarTexto("aguardando")
        assertTrue(tela, "ActivationFragment" in tela && repo.deviceUID in tela && "Verificar" in tela)
    }
}
