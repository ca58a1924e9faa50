// Stand-in for the app's backend (stubs/server), for tests and the start command: an HTTP
// server (JDK HttpServer, JSON by Gson) for the app's request classes plus an embedded MQTT broker
// (Moquette) on which new chat messages are published. All state is in memory; a new instance
// starts again from data.json.
package stubserver

import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.moquette.broker.Server
import io.moquette.broker.config.MemoryConfig
import io.netty.buffer.Unpooled
import io.netty.handler.codec.mqtt.MqttMessageBuilders
import io.netty.handler.codec.mqtt.MqttQoS
import java.io.File
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Properties
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Start with [start], end with [stop]. The app reaches it with the system property
 * abm.server = "http://127.0.0.1:<httpPort>/" and the broker at tcp://127.0.0.1:<mqttPort>.
 * Seed data: [dataFile], else the system property abm.stub.data, else stubs/server/data.json or
 * data.json under the working directory, else data.json on the classpath.
 */
class StubServer @JvmOverloads constructor(
    private val httpPort: Int,
    private val mqttPort: Int,
    private val dataFile: File? = null
) {
    /** Logs one line per HTTP call on stdout. */
    var verbose = false

    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val trava = Any()
    private var backend: Backend? = null
    private var http: HttpServer? = null
    private var executor: ExecutorService? = null
    private var broker: Server? = null

    /** The HTTP port actually bound (useful with port 0). */
    val portaHttp: Int get() = http?.address?.port ?: httpPort

    /** The value for the app's abm.server property. */
    val urlBase: String get() = "http://$HOST:$portaHttp/"

    fun start() {
        check(http == null) { "StubServer já iniciado" }
        backend = Backend(lerDados(), gson)
        broker = Server().also { it.startServer(MemoryConfig(configuracaoMqtt())) }
        val servidor = HttpServer.create(InetSocketAddress(HOST, httpPort), 0)
        servidor.createContext("/") { troca -> atender(troca) }
        executor = Executors.newFixedThreadPool(8).also { servidor.executor = it }
        servidor.start()
        http = servidor
    }

    fun stop() {
        http?.stop(0)
        executor?.shutdownNow()
        broker?.stopServer()
        http = null
        executor = null
        broker = null
        backend = null
    }

    /** Makes every access token issued so far expired (the next call gets 401 invalid_token). */
    fun expireAccessTokens() = synchronized(trava) { backend?.expirarAcessos() }

    /** Makes every refresh token expired (the next refresh gets 400 invalid_grant). */
    fun expireRefreshTokens() = synchronized(trava) { backend?.expirarRefreshes() }

    private fun configuracaoMqtt() = Properties().apply {
        setProperty("host", HOST)
        setProperty("port", mqttPort.toString())
        setProperty("allow_anonymous", "true")
        setProperty("persistence_enabled", "false")
        setProperty("websocket_port", "disabled")
        setProperty("telemetry_enabled", "false")
    }

    private fun lerDados(): DadosIniciais {
        val arquivo = dataFile
            ?: System.getProperty("abm.stub.data")?.let { File(it) }
            ?: listOf(File("stubs/server/data.json"), File("data.json")).firstOrNull { it.isFile }
        val texto = when {
            arquivo != null -> arquivo.readText(Charsets.UTF_8)
            else -> StubServer::class.java.getResourceAsStream("/data.json")?.use { InputStreamReader(it, Charsets.UTF_8).readText() }
                ?: error("data.json não encontrado (informe o arquivo ou -Dabm.stub.data=...)")
        }
        return gson.fromJson(texto, DadosIniciais::class.java)
    }

    // ------------------------------------------------------------ HTTP

    private fun atender(troca: HttpExchange) {
        try {
            val metodo = troca.requestMethod.uppercase()
            val caminho = troca.requestURI.rawPath.trim('/')
            val corpo = troca.requestBody.readBytes()
            if (metodo == "GET" && caminho.startsWith("imagens/")) {
                val imagem = synchronized(trava) { backend?.imagens?.get(caminho.removePrefix("imagens/")) }
                if (imagem == null) responder(troca, 404, gson.toJson(mapOf("msg" to "Imagem não encontrada.")))
                else responder(troca, 200, imagem.bytes, imagem.mime)
                registrar(metodo, caminho, if (imagem == null) 404 else 200)
                return
            }
            val chamada = Chamada(
                metodo = metodo,
                caminho = caminho,
                query = lerFormulario(troca.requestURI.rawQuery),
                campos = lerCorpo(corpo, troca.requestHeaders.getFirst("Content-Type")),
                urlBase = "http://${troca.requestHeaders.getFirst("Host") ?: "$HOST:$portaHttp"}/",
                token = troca.requestHeaders.getFirst("Authorization")?.trim()?.let {
                    if (it.startsWith("Bearer ", ignoreCase = true)) it.substring(7).trim() else it
                }
            )
            val resultado = synchronized(trava) { backend?.atender(chamada) } ?: Resultado(503, mapOf("msg" to "Servidor parado."))
            responder(troca, resultado.status, gson.toJson(resultado.corpo))
            registrar(metodo, caminho, resultado.status)
            resultado.publicacoes.forEach { (topico, json) -> publicar(topico, json) }
        } catch (e: Exception) {
            e.printStackTrace()
            runCatching { responder(troca, 500, gson.toJson(mapOf("msg" to "Erro interno do stub: ${e.message}"))) }
        } finally {
            troca.close()
        }
    }

    private fun responder(troca: HttpExchange, status: Int, json: String) =
        responder(troca, status, json.toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")

    private fun responder(troca: HttpExchange, status: Int, bytes: ByteArray, tipo: String) {
        troca.responseHeaders.set("Content-Type", tipo)
        troca.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) troca.responseBody.use { it.write(bytes) }
    }

    private fun registrar(metodo: String, caminho: String, status: Int) {
        if (verbose) println("[stub] $metodo /$caminho -> $status")
    }

    /** Publishes a ModelMessageChat JSON (QoS 1, not retained). */
    private fun publicar(topico: String, json: String) {
        val mensagem = MqttMessageBuilders.publish()
            .topicName(topico)
            .retained(false)
            .qos(MqttQoS.AT_LEAST_ONCE)
            .payload(Unpooled.copiedBuffer(json.toByteArray(Charsets.UTF_8)))
            .build()
        broker?.internalPublish(mensagem, CLIENTE_MQTT)
        if (verbose) println("[stub] MQTT $topico $json")
    }

    companion object {
        const val HOST = "127.0.0.1"
        private const val CLIENTE_MQTT = "abm-stub-server"

        /** Form-encoded text or a query string: a=1&b=2, percent-decoded (participantes%5B0%5D -> participantes[0]). */
        fun lerFormulario(texto: String?): Map<String, List<String>> {
            val campos = LinkedHashMap<String, MutableList<String>>()
            texto?.split('&')?.filter { it.isNotEmpty() }?.forEach { par ->
                val nome = decodificar(par.substringBefore('='))
                campos.getOrPut(nome) { mutableListOf() }.add(decodificar(par.substringAfter('=', "")))
            }
            return campos
        }

        /** OkHttp's addEncoded values are sent raw, so an invalid % sequence is kept as it came. */
        private fun decodificar(texto: String) = try {
            URLDecoder.decode(texto, "UTF-8")
        } catch (e: IllegalArgumentException) {
            texto
        }

        /**
         * Multipart/form-data (MultipartBody.FORM) or form-urlencoded (FormBody). The app also sets a
         * form-urlencoded header on multipart requests, so a body that starts with a boundary line is
         * read as multipart whatever the header says.
         */
        fun lerCorpo(corpo: ByteArray, tipo: String?): Map<String, List<String>> {
            if (corpo.isEmpty()) return emptyMap()
            val texto = String(corpo, Charsets.ISO_8859_1)
            val limite = tipo?.let { Regex("""boundary="?([^";]+)"?""").find(it)?.groupValues?.get(1) }
                ?: texto.takeIf { it.startsWith("--") }?.substringBefore("\r\n")?.removePrefix("--")
            return if (limite != null && texto.contains("--$limite")) lerMultipart(texto, limite)
            else lerFormulario(String(corpo, Charsets.UTF_8).trim())
        }

        /** Each part: headers with Content-Disposition name="...", a blank line, the value. */
        private fun lerMultipart(texto: String, limite: String): Map<String, List<String>> {
            val campos = LinkedHashMap<String, MutableList<String>>()
            for (parte in texto.split("--$limite")) {
                val fimCabecalho = parte.indexOf("\r\n\r\n")
                if (fimCabecalho < 0) continue
                val nome = Regex("""(?:^|[;\s])name="([^"]*)"""").find(parte.substring(0, fimCabecalho))?.groupValues?.get(1) ?: continue
                val valor = parte.substring(fimCabecalho + 4).removeSuffix("\r\n")
                campos.getOrPut(nome) { mutableListOf() }.add(String(valor.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8))
            }
            return campos
        }
    }
}
