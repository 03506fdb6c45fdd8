// Stand-in do aparelho Android TV: o Robolectric faz o papel do sistema que hospeda o app.
// Este driver faz só a parte do anfitrião: sobe os stand-ins de stubs/, inicia a MainActivity,
// entrega as teclas do controle, cliques e texto digitado, deixa o tempo passar e mostra a tela.
package stubs

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.obdaren.app.ui.MainActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** Pilha de activities do app; comandos de uma linha (ver README). */
class Anfitriao(primeira: ActivityController<out Activity>) {

    private val pilha = mutableListOf<ActivityController<out Activity>>(primeira)
    val atual: Activity get() = pilha.last().get()

    /** Executa um comando e devolve o que ele mostra (vazio para ações). */
    fun comando(linha: String): String {
        val verbo = linha.substringBefore(' ').trim()
        val arg = linha.substringAfter(' ', "").trim()
        val saida = when (verbo) {
            "key" -> { tecla(KeyEvent.keyCodeFromString("KEYCODE_$arg")); "" }
            "click" -> if (clicar(arg)) "" else "nada visível com o texto \"$arg\""
            "type" -> { campo()?.append(arg) ?: return "nenhum campo de texto"; "" }
            "wait" -> { esperar((arg.toDouble() * 1000).toLong()); "" }
            "screen" -> tela()
            "png" -> { png(File(arg)); "salvo $arg" }
            "" -> ""
            else -> "comando desconhecido: $verbo"
        }
        if (verbo in setOf("key", "click", "type")) esperar(600)
        return saida
    }

    /** O tempo passa para o app: o looper principal anda enquanto o trabalho em segundo plano corre. */
    fun esperar(ms: Long) {
        var resto = ms
        while (resto > 0) {
            val passo = minOf(100L, resto)
            Thread.sleep(passo)
            ShadowLooper.idleMainLooper(passo, java.util.concurrent.TimeUnit.MILLISECONDS)
            acompanharActivities()
            resto -= passo
        }
    }

    /** Uma activity iniciada pelo app vem para a frente; a que termina devolve a de baixo. */
    private fun acompanharActivities() {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        if (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val classe = Class.forName(intent.component!!.className) as Class<Activity>
            pilha.last().pause()
            pilha += Robolectric.buildActivity(classe, intent).setup()
        }
        while (pilha.size > 1 && atual.isFinishing) {
            pilha.removeAt(pilha.size - 1).pause().stop().destroy()
            pilha.last().restart().resume()
        }
    }

    private fun dialogo(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    private fun janelaAtiva(): View = dialogo()?.window?.decorView ?: atual.window.decorView

    /** Campo com foco, ou o primeiro campo de texto visível. */
    private fun campo(): EditText? =
        janelaAtiva().findFocus() as? EditText ?: visiveis(janelaAtiva()).firstOrNull { it is EditText } as EditText?

    /** Como o ViewRootImpl: a tecla vai à janela; um direcional não tratado move o foco. */
    private fun tecla(codigo: Int) {
        val alvo: (KeyEvent) -> Boolean = dialogo()?.let { d -> d::dispatchKeyEvent } ?: atual::dispatchKeyEvent
        val tratada = alvo(KeyEvent(KeyEvent.ACTION_DOWN, codigo))
        alvo(KeyEvent(KeyEvent.ACTION_UP, codigo))
        val direcao = DIRECOES[codigo] ?: return
        if (tratada) return
        val janela = janelaAtiva()
        val foco = janela.findFocus() ?: run { janela.restoreDefaultFocus(); return }
        foco.focusSearch(direcao)?.requestFocus(direcao)
    }

    private fun clicar(texto: String): Boolean {
        val v = visiveis(janelaAtiva()).firstOrNull { (it as? TextView)?.text?.toString() == texto }
            ?: visiveis(janelaAtiva()).firstOrNull { (it as? EditText)?.hint?.toString() == texto } ?: return false
        if (v is EditText) return v.requestFocus()
        var alvo: View? = v
        while (alvo != null && !alvo.isClickable) alvo = alvo.parent as? View
        (alvo ?: v).performClick()
        return true
    }

    private fun visiveis(v: View): List<View> =
        if (!v.isShown) emptyList()
        else listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { visiveis(g.getChildAt(it)) } } ?: emptyList())

    private fun textos(raiz: View) = visiveis(raiz).mapNotNull { v ->
        val t = (v as? TextView)?.let { if (it.text.isNullOrEmpty() && it is EditText) "[${it.hint ?: ""}]" else it.text?.toString() }
        t?.takeIf { it.isNotBlank() }?.let { if (v.isFocused) "> $it" else "  $it" }
    }

    fun tela(): String = buildString {
        val fragmentos = (atual as? FragmentActivity)?.supportFragmentManager?.fragments
            ?.filter { it.isVisible }?.joinToString { it.javaClass.simpleName } ?: ""
        appendLine("== ${atual.javaClass.simpleName} [$fragmentos]" + if (atual.isFinishing) " (encerrada)" else "")
        textos(atual.window.decorView).forEach { appendLine(it) }
        dialogo()?.let { d -> appendLine("== diálogo"); textos(d.window!!.decorView).forEach { appendLine(it) } }
        ShadowToast.getTextOfLatestToast()?.let { appendLine("== toast: $it") }
    }

    private fun png(arquivo: File) {
        val raiz = atual.window.decorView
        val bmp = Bitmap.createBitmap(raiz.width.coerceAtLeast(1), raiz.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        raiz.draw(canvas)
        dialogo()?.window?.decorView?.let { d ->
            canvas.translate((raiz.width - d.width) / 2f, (raiz.height - d.height) / 2f); d.draw(canvas)
        }
        arquivo.absoluteFile.parentFile?.mkdirs()
        arquivo.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private companion object {
        val DIRECOES = mapOf(KeyEvent.KEYCODE_DPAD_UP to View.FOCUS_UP, KeyEvent.KEYCODE_DPAD_DOWN to View.FOCUS_DOWN,
            KeyEvent.KEYCODE_DPAD_LEFT to View.FOCUS_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT to View.FOCUS_RIGHT)
    }

    fun encerrar() {
        pilha.asReversed().forEach { it.pause().stop().destroy() }
    }
}

/** Sessão do aparelho: sobe os stand-ins e a MainActivity e lê os comandos da entrada padrão. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SessaoAnfitriao {
    @Test
    fun executar() {
        Servidores.iniciar()
        val anfitriao = Anfitriao(Robolectric.buildActivity(MainActivity::class.java).setup())
        anfitriao.esperar(1500)
        val entrada = System.`in`.bufferedReader()
        while (true) {
            val linha = entrada.readLine()?.trim() ?: break
            if (linha == "quit") break
            println("$ $linha")
            anfitriao.comando(linha).takeIf { it.isNotEmpty() }?.let { println(it.trimEnd()) }
        }
        anfitriao.encerrar()
    }
}

/** O start: `mvn -q test-compile exec:java` (ver README). O sandbox do Robolectric só nasce pelo runner do JUnit. */
fun main() {
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    val r = JUnitCore.runClasses(SessaoAnfitriao::class.java)
    r.failures.forEach { println(it.trace) }
    kotlin.system.exitProcess(if (r.wasSuccessful()) 0 else 1)
}
