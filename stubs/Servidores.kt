// Stand-in da rede: um proxy HTTP local em 127.0.0.1 no lugar da internet. Responde a `CONNECT host:443`,
// termina o TLS dos hosts https do app com um certificado feito nesta máquina (keytool) e atende cada host
// (painel, servidor Xtream, rastreador P2P) pelo seu stand-in; pedidos `GET http://host/...` idem, sem TLS.
// Nenhum pedido sai desta máquina: host desconhecido recebe 502.
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.net.BindException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread

/**
 * Starts a loopback proxy once per JVM and points the JVM's http and https proxy properties and
 * trust store at it. A CONNECT to a listed host gets 200, and the same socket is then wrapped in
 * server-side TLS with a keytool-made certificate naming every listed host. Each request, tunneled
 * or plain, is parsed and routed by host to its tratar function. It is answered with a sized body,
 * with a stream that ends the connection, or as a WebSocket; unlisted hosts get 502, and a handler
 * that throws gives 500.
 */
object Servidores {
    const val XTREAM_URL = "http://xtream.example"
    val XTREAM_USUARIO: String get() = Dados.conta.get("usuario").asString
    val XTREAM_SENHA: String get() = Dados.conta.get("senha").asString

    /** Porta fixa do proxy (`-Dstubs.porta=N` muda). */
    val porta: Int = Integer.getInteger("stubs.porta", 38080)

    private const val SENHA_CHAVES = "stubs-local"

    /** Host → stand-in que o atende. */
    private val hosts: Map<String, (Pedido) -> Resposta> = mapOf(
        "panel.example" to Painel::tratar,
        "portal.example" to Painel::tratar,
        "mirror.example" to Painel::tratar,
        "media.streaming.example" to Painel::tratar,
        "xtream.example" to Xtream::tratar,
        "tracker.example" to Rastreador::tratar,
        "signal.example" to Rastreador::tratar,
        "sync-host.example" to Rastreador::tratar,
        "p2p-api.example" to Rastreador::tratar,
    )

    private var iniciado = false
    private val trabalhadores = Executors.newCachedThreadPool { r -> Thread(r, "stubs").apply { isDaemon = true } }

    /** Sobe os stand-ins (uma vez por JVM; se outro processo já ocupa a porta, usa os dele) e aponta a JVM para eles. */
    @Synchronized
    fun iniciar() {
        if (iniciado) return
        val pasta = prepararCertificado()
        try {
            val servidor = ServerSocket(porta, 50, InetAddress.getByName("127.0.0.1"))
            val ssl = contextoTls(File(pasta, "servidor.p12"))
            thread(isDaemon = true, name = "stubs-proxy") {
                while (true) {
                    val s = servidor.accept()
                    trabalhadores.execute { atender(s, ssl) }
                }
            }
        } catch (_: BindException) {
            // Outro processo desta máquina já serve os stand-ins nesta porta.
        }
        for (esquema in listOf("http", "https")) {
            System.setProperty("$esquema.proxyHost", "127.0.0.1")
            System.setProperty("$esquema.proxyPort", porta.toString())
        }
        System.setProperty("javax.net.ssl.trustStore", File(pasta, "confianca.p12").path)
        System.setProperty("javax.net.ssl.trustStorePassword", SENHA_CHAVES)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        iniciado = true
    }

    /** Chave do servidor e loja de confiança, feitas uma vez com keytool em target/stubs-tls. */
    private fun prepararCertificado(): File {
        val pasta = File(System.getProperty("user.dir"), "target/stubs-tls").apply { mkdirs() }
        FileChannel.open(File(pasta, "trava").toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE).use { canal ->
            canal.lock().use {
                if (!File(pasta, "confianca.p12").exists()) {
                    val san = "SAN=" + hosts.keys.joinToString(",") { "dns:$it" }
                    keytool(pasta, "-genkeypair", "-alias", "stubs", "-keyalg", "RSA", "-keysize", "2048",
                        "-validity", "3650", "-dname", "CN=stubs", "-ext", san, "-keystore", "servidor.p12",
                        "-storetype", "PKCS12", "-storepass", SENHA_CHAVES, "-keypass", SENHA_CHAVES)
                    keytool(pasta, "-exportcert", "-alias", "stubs", "-keystore", "servidor.p12",
                        "-storepass", SENHA_CHAVES, "-file", "stubs.cer")
                    keytool(pasta, "-importcert", "-noprompt", "-alias", "stubs", "-file", "stubs.cer",
                        "-keystore", "confianca.tmp", "-storetype", "PKCS12", "-storepass", SENHA_CHAVES)
                    File(pasta, "confianca.tmp").renameTo(File(pasta, "confianca.p12"))
                }
            }
        }
        return pasta
    }

    private fun keytool(pasta: File, vararg args: String) {
        File(pasta, args[args.indexOf("-keystore") + 1]).takeIf { args[0] == "-genkeypair" }?.delete()
        val p = ProcessBuilder(listOf(File(System.getProperty("java.home"), "bin/keytool").path) + args)
            .directory(pasta).redirectErrorStream(true).start()
        val saida = p.inputStream.readBytes().decodeToString()
        check(p.waitFor() == 0) { "keytool ${args[0]}: $saida" }
    }

    private fun contextoTls(chave: File): SSLContext {
        val ks = KeyStore.getInstance("PKCS12", "SUN")
        chave.inputStream().use { ks.load(it, SENHA_CHAVES.toCharArray()) }
        val kmf = KeyManagerFactory.getInstance("SunX509").apply { init(ks, SENHA_CHAVES.toCharArray()) }
        // TLS do primeiro provedor: sob o Robolectric é o Conscrypt (o SunJSSE lá falha ao iniciar as curvas EC).
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }

    // ─── HTTP/1.1 mínimo sobre o socket aceite ─────────────────────

    private fun atender(socket: Socket, ssl: SSLContext) {
        var s = socket
        try {
            var entrada = DataInputStream(BufferedInputStream(s.getInputStream()))
            var saida = s.getOutputStream()
            var hostTunel: String? = null
            while (true) {
                val linhas = lerCabecalho(entrada) ?: return
                val (metodo, alvo) = linhas[0].split(" ").let { it[0] to it.getOrElse(1) { "/" } }
                val cab = linhas.drop(1).associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
                if (metodo == "CONNECT") {
                    hostTunel = alvo.substringBefore(':')
                    if (hostTunel !in hosts) { escrever(saida, Resposta.texto(502, "host fora dos stand-ins: $hostTunel"), null); return }
                    saida.write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray()); saida.flush()
                    s = (ssl.socketFactory.createSocket(s, hostTunel, 443, true) as SSLSocket).apply { useClientMode = false }
                    entrada = DataInputStream(BufferedInputStream(s.getInputStream()))
                    saida = s.getOutputStream()
                    continue
                }
                val absoluto = alvo.startsWith("http://")
                val host = (if (absoluto) alvo.removePrefix("http://").substringBefore('/') else cab["host"] ?: hostTunel ?: "")
                    .substringBefore(':').lowercase()
                val caminhoConsulta = if (absoluto) "/" + alvo.removePrefix("http://").substringAfter('/', "") else alvo
                // Only Content-Length frames a body; a chunked body, which HTTP/1.1 servers must
                // accept, stays in the stream and is read as the next request.
                val corpo = ByteArray(cab["content-length"]?.toIntOrNull() ?: 0).also { entrada.readFully(it) }
                val pedido = Pedido(metodo, host, caminhoConsulta.substringBefore('?'),
                    decodificar(caminhoConsulta.substringAfter('?', "")), cab, corpo, socket.inetAddress.hostAddress)
                val tratador = hosts[host]
                val resposta = try {
                    tratador?.invoke(pedido) ?: Resposta.texto(502, "host fora dos stand-ins: $host")
                } catch (e: Exception) {
                    Resposta.texto(500, "erro no stand-in: $e")
                }
                if (resposta.ws != null) { websocket(entrada, saida, cab, resposta.ws); return }
                if (!escrever(saida, resposta, cab)) return
            }
        } catch (_: IOException) {
        } finally {
            try { s.close() } catch (_: IOException) {}
        }
    }

    private fun lerCabecalho(entrada: DataInputStream): List<String>? {
        val linhas = mutableListOf<String>()
        val linha = StringBuilder()
        while (true) {
            val c = entrada.read()
            if (c < 0) return null
            if (c == '\n'.code) {
                val l = linha.toString().trimEnd('\r'); linha.setLength(0)
                if (l.isEmpty()) { if (linhas.isEmpty()) continue else return linhas }
                linhas += l
            } else linha.append(c.toChar())
        }
    }

    /** Escreve a resposta; devolve false quando a ligação deve fechar (resposta em fluxo). */
    private fun escrever(saida: OutputStream, r: Resposta, cab: Map<String, String>?): Boolean {
        var codigo = r.codigo
        var corpo = r.corpo
        val extra = StringBuilder()
        r.cabecalhos.forEach { (k, v) -> extra.append("$k: $v\r\n") }
        val intervalo = cab?.get("range")?.removePrefix("bytes=")?.split('-')
        // A Range with a start is served as 206, e.g. bytes=2- on a 10-byte body gives bytes
        // 2-9/10; a start at or past the end gives 206 with no body, where HTTP calls for 416.
        if (intervalo != null && codigo == 200 && r.fluxo == null && intervalo[0].isNotEmpty()) {
            val ini = intervalo[0].toInt()
            val fim = (intervalo[1].toIntOrNull() ?: (corpo.size - 1)).coerceAtMost(corpo.size - 1)
            extra.append("Content-Range: bytes $ini-$fim/${corpo.size}\r\n")
            corpo = if (ini <= fim) corpo.copyOfRange(ini, fim + 1) else ByteArray(0)
            codigo = 206
        }
        val motivo = mapOf(200 to "OK", 206 to "Partial Content", 401 to "Unauthorized", 404 to "Not Found").getOrDefault(codigo, "Status")
        saida.write(("HTTP/1.1 $codigo $motivo\r\nContent-Type: ${r.tipo}\r\n$extra" +
            (if (r.fluxo != null) "Connection: close\r\n\r\n" else "Content-Length: ${corpo.size}\r\n\r\n")).toByteArray())
        if (r.fluxo != null) { r.fluxo.invoke(saida); saida.flush(); return false }
        saida.write(corpo)
        saida.flush()
        return true
    }

    internal fun decodificar(consulta: String): Map<String, String> =
        consulta.split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }

    // ─── WebSocket (RFC 6455, lado servidor) ───────────────────────

    private fun websocket(entrada: DataInputStream, saida: OutputStream, cab: Map<String, String>, ouvinte: OuvinteWs) {
        // 101 is sent without checking Upgrade or Sec-WebSocket-Version, as RFC 6455 requires of a
        // server.
        val aceite = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
            .digest((cab["sec-websocket-key"] + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()))
        saida.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
            "Sec-WebSocket-Accept: $aceite\r\n\r\n").toByteArray())
        saida.flush()
        val ws = Ws(saida)
        ouvinte.aberto(ws)
        try {
            while (true) {
                val b0 = entrada.readUnsignedByte()
                val b1 = entrada.readUnsignedByte()
                val n = when (val t = b1 and 0x7f) { 126 -> entrada.readUnsignedShort().toLong(); 127 -> entrada.readLong(); else -> t.toLong() }
                val mascara = if (b1 and 0x80 != 0) ByteArray(4).also { entrada.readFully(it) } else null
                val dados = ByteArray(n.toInt()).also { entrada.readFully(it) }
                if (mascara != null) for (i in dados.indices) dados[i] = (dados[i].toInt() xor mascara[i % 4].toInt()).toByte()
                // Only text, close and ping frames act; continuation and binary frames and pongs
                // are dropped, so a fragmented message allowed by RFC 6455 never reaches the
                // listener.
                when (b0 and 0x0f) {
                    1 -> ouvinte.mensagem(ws, dados.decodeToString())
                    8 -> { ws.quadro(8, dados.copyOf(minOf(2, dados.size))); break }
                    9 -> ws.quadro(10, dados)
                }
            }
        } catch (_: IOException) {
        } finally {
            ouvinte.fechado(ws)
        }
    }
}

/** Pedido HTTP recebido pelo proxy. `origem` é o endereço de quem ligou. */
class Pedido(
    val metodo: String, val host: String, val caminho: String, val consulta: Map<String, String>,
    val cabecalhos: Map<String, String>, val corpo: ByteArray, val origem: String
) {
    /** Consulta + corpo de formulário num só mapa (o painel). */
    val parametros: Map<String, String> by lazy { consulta + Servidores.decodificar(corpo.decodeToString()) }

    /** Corpo JSON (os endpoints do rastreador). */
    fun json(): JsonObject = Dados.gson.fromJson(corpo.decodeToString(), JsonObject::class.java) ?: JsonObject()
}

/** Resposta: corpo inteiro, fluxo sem fim (`fluxo`) ou passagem a WebSocket (`ws`). */
class Resposta(
    val codigo: Int, val tipo: String, val corpo: ByteArray = ByteArray(0),
    val cabecalhos: Map<String, String> = emptyMap(),
    val fluxo: ((OutputStream) -> Unit)? = null, val ws: OuvinteWs? = null
) {
    companion object {
        fun json(obj: Any?, codigo: Int = 200) =
            Resposta(codigo, "application/json; charset=utf-8", Dados.gson.toJson(obj).toByteArray())
        fun texto(codigo: Int, texto: String) = Resposta(codigo, "text/plain; charset=utf-8", texto.toByteArray())
        fun arquivo(nome: String, tipo: String) =
            Resposta(200, tipo, Dados.midia(nome), mapOf("Accept-Ranges" to "bytes"))
    }
}

interface OuvinteWs {
    fun aberto(ws: Ws)
    fun mensagem(ws: Ws, texto: String)
    fun fechado(ws: Ws)
}

/** Ponta servidora de um WebSocket: quadros sem máscara. */
class Ws(private val saida: OutputStream) {
    fun enviar(texto: String) = try { quadro(1, texto.toByteArray()) } catch (_: IOException) {}

    @Synchronized
    fun quadro(op: Int, dados: ByteArray) {
        saida.write(0x80 or op)
        when {
            dados.size < 126 -> saida.write(dados.size)
            dados.size < 65536 -> { saida.write(126); saida.write(dados.size shr 8); saida.write(dados.size and 0xff) }
            else -> { saida.write(127); for (i in 7 downTo 0) saida.write(((dados.size.toLong() shr (8 * i)) and 0xff).toInt()) }
        }
        saida.write(dados)
        saida.flush()
    }
}

/** O arquivo de dados `stubs/dados.json` e os binários de `stubs/media/`. */
object Dados {
    val gson = Gson()
    private val pasta = File(System.getProperty("user.dir"), "stubs")
    val raiz: JsonObject by lazy { gson.fromJson(File(pasta, "dados.json").readText(), JsonObject::class.java) }
    val conta: JsonObject get() = raiz.getAsJsonObject("conta")
    private val cacheMidia = java.util.concurrent.ConcurrentHashMap<String, ByteArray>()
    fun midia(nome: String): ByteArray = cacheMidia.getOrPut(nome) { File(pasta, "media/$nome").readBytes() }
}
