// Stand-in for the app's backend (stubs/server), for tests and the start command: the
// in-memory state and one method per endpoint that the app's request classes (network/request/*.kt)
// call, answering in the shapes their responseRequest parsers and ExecutionerRequest read.
@file:Suppress("UNUSED_PARAMETER") // every handler takes (Chamada, Usuario), used or not

package stubserver

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date

/** An answer other than 200; the body is sent as is (ExecutionerRequest reads msg, error, tag). */
class ErroApi(val status: Int, val corpo: Map<String, Any?>) : RuntimeException(corpo.toString())

/** 400 (or another code) with the Portuguese msg the app shows and an optional tag. */
fun falha(msg: String, tag: String? = null, status: Int = 400): Nothing =
    throw ErroApi(status, linkedMapOf<String, Any?>("msg" to msg).apply { if (tag != null) put("tag", tag) })

/** 400 with tag "finalizada": the pending ANTT/work-day action is for a trip already ended (or unknown). */
fun viagemFinalizada(): Nothing = falha("Esta viagem já foi finalizada.", "finalizada")

fun agora(): Long = System.currentTimeMillis() / 1000

/** One HTTP call: form/multipart fields, query parameters, and the base URL the client used (from Host). */
class Chamada(
    val metodo: String,
    val caminho: String,
    val query: Map<String, List<String>>,
    val campos: Map<String, List<String>>,
    val urlBase: String,
    val token: String?
) {
    fun valor(nome: String): String? = campos[nome]?.firstOrNull() ?: query[nome]?.firstOrNull()

    /** OkHttp sends a null as the text "null" (RequestPostStartWorkDay), so that counts as absent. */
    fun opcional(nome: String): String? = valor(nome)?.takeIf { it.isNotBlank() && it != "null" }

    fun obrigatorio(nome: String): String = opcional(nome) ?: falha("Campo obrigatório não informado: $nome.", "campo_obrigatorio")

    fun inteiro(nome: String): Int = obrigatorio(nome).trim().toIntOrNull() ?: falha("Valor inválido para $nome.", "campo_invalido")

    fun longo(nome: String): Long = obrigatorio(nome).trim().toLongOrNull() ?: falha("Valor inválido para $nome.", "campo_invalido")

    /** Values of nome[0], nome[1], ... (form, multipart or query), in index order. */
    fun indexados(nome: String): List<String> {
        val padrao = Regex(Regex.escape(nome) + """\[(\d+)]""")
        return (campos.entries + query.entries)
            .mapNotNull { (chave, valores) -> padrao.matchEntire(chave)?.let { it.groupValues[1].toInt() to valores.first() } }
            .sortedBy { it.first }
            .map { it.second }
    }
}

/** Status and body of an answer, plus the MQTT messages (topic, JSON) to publish once it is sent. */
class Resultado(val status: Int, val corpo: Any?, val publicacoes: List<Pair<String, String>> = emptyList())

class Backend(dados: DadosIniciais, private val gson: Gson) {

    private val accessSegundos = dados.config?.accessTokenSegundos ?: 3600L
    private val refreshSegundos = dados.config?.refreshTokenSegundos ?: 30L * 24 * 3600

    private val usuarios = LinkedHashMap<Int, Usuario>()
    private val veiculos = LinkedHashMap<Int, VeiculoSeed>()
    private val ajudantes = LinkedHashMap<Int, AjudanteSeed>()
    private val acessos = HashMap<String, Sessao>()
    private val refreshes = HashMap<String, Sessao>()
    val imagens = HashMap<String, Imagem>()
    private val conversas = LinkedHashMap<Int, Conversa>()
    private val viagensAntt = LinkedHashMap<Int, ViagemAntt>()
    private val jornadas = LinkedHashMap<Int, Jornada>()
    private var seqImagem = 0
    private var seqConversa = 0
    private var seqViagem = 0
    private var seqJornada = 0
    private val publicacoes = mutableListOf<Pair<String, String>>()
    private val aleatorio = SecureRandom()

    init {
        dados.usuarios.orEmpty().forEach { usuarios[it.id] = Usuario(it) }
        dados.veiculos.orEmpty().forEach { veiculos[it.id] = it }
        dados.ajudantes.orEmpty().forEach { ajudantes[it.id] = it }
        dados.grupos.orEmpty().forEach { g ->
            val participantes = (listOf(g.criador) + g.participantes).distinct().filter { it in usuarios }
            val conversa = Conversa(++seqConversa, true, g.criador, g.nome, null, participantes.toMutableList(), agora())
            conversas[conversa.id] = conversa
        }
    }

    /** METHOD + path (as the request classes build it) -> handler for a logged-in user. */
    private val rotas: Map<String, (Chamada, Usuario) -> Any?> = mapOf(
        "GET Usuario" to ::usuarioInfo,
        "PUT Usuario" to ::alterarNome,
        "POST Usuario/imagem" to ::enviarFotoUsuario,
        "DELETE Usuario/imagem" to ::removerFotoUsuario,
        "GET Usuario/deslogar" to ::deslogar,
        "POST PushNotification" to ::registrarPush,
        "GET Contato" to ::listarContatos,
        "POST Contato" to ::adicionarContato,
        "DELETE Contato" to ::removerContato,
        "GET Contato/dadosHash" to ::contatoPorHash,
        "GET Conversa/inicial" to ::listarConversas,
        "GET Conversa/iniciar" to ::iniciarConversa,
        "GET Conversa/mensagens" to ::mensagens,
        "POST Conversa/enviar" to ::enviarMensagem,
        "POST Conversa/iniciarGrupo" to ::iniciarGrupo,
        "GET Conversa/dadosGrupo" to ::dadosGrupo,
        "GET Conversa/nomeGrupo" to ::nomeFotoGrupo,
        "PUT Conversa/nomeGrupo" to ::alterarNomeGrupo,
        "POST Conversa/fotoGrupo" to ::enviarFotoGrupo,
        "DELETE Conversa/fotoGrupo" to ::removerFotoGrupo,
        "POST Conversa/participante" to ::adicionarParticipantes,
        "DELETE Conversa/participante" to ::removerParticipantes,
        "GET Antt" to ::timelineAntt,
        "GET Antt/veiculos" to ::veiculosAntt,
        "GET Antt/viagemAndamento" to ::viagemAnttEmAndamento,
        "POST Antt/iniciarViagem" to ::iniciarViagemAntt,
        "POST Antt/enviarParada" to ::pararViagemAntt,
        "POST Antt/finalizarViagem" to ::finalizarViagemAntt,
        "GET Jornada/veiculos" to ::veiculosJornada,
        "GET Jornada/assistentes" to ::listarAjudantes,
        "POST Jornada/autenticar" to ::autenticarSegundoMotorista,
        "GET Jornada/emAndamento" to ::jornadaEmAndamento,
        "POST Jornada/iniciar" to ::iniciarJornada,
        "POST Jornada/enviarAcao" to ::acaoJornada,
        "POST Jornada/finalizar" to ::finalizarJornada,
        "GET Jornada/viagens" to ::timelineJornada
    )

    fun atender(c: Chamada): Resultado {
        publicacoes.clear()
        return try {
            if (c.caminho == "Token") {
                if (c.metodo != "POST") falha("Use POST em Token.", status = 405)
                Resultado(200, token(c))
            } else {
                val rota = rotas["${c.metodo} ${c.caminho}"]
                    ?: if (rotas.keys.any { it.substringAfter(' ') == c.caminho }) falha("Método ${c.metodo} não aceito em ${c.caminho}.", status = 405)
                    else falha("Rota não encontrada: ${c.metodo} /${c.caminho}", status = 404)
                val data = rota(c, usuarioDoToken(c.token))
                Resultado(200, mapOf("data" to data), publicacoes.toList())
            }
        } catch (e: ErroApi) {
            Resultado(e.status, e.corpo)
        }
    }

    // ------------------------------------------------------------ tokens

    private fun novoToken(): String = ByteArray(24).also { aleatorio.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun usuarioDoToken(token: String?): Usuario {
        val sessao = token?.let { acessos[it] }
        if (sessao == null || sessao.expiraEm <= agora()) {
            throw ErroApi(401, mapOf("error" to "invalid_token", "error_description" to "Token de acesso inválido ou expirado."))
        }
        return usuarios.getValue(sessao.usuarioId)
    }

    /** POST Token, form fields grant_type=password (username, password) or refresh_token (refresh_token). */
    private fun token(c: Chamada): TokenJson = when (c.valor("grant_type")) {
        "password" -> {
            val login = c.valor("username")?.trim()
            val senha = c.valor("password")
            if (login.isNullOrEmpty() || senha.isNullOrEmpty()) falha("Informe usuário e senha.", "credenciais_ausentes")
            val usuario = usuarios.values.firstOrNull { it.login.equals(login, ignoreCase = true) }
            if (usuario == null || usuario.senha != senha) falha("Usuário ou senha incorretos.", "credenciais_invalidas")
            usuario.ultimoLogin = agora()
            val refresh = novoToken()
            refreshes[refresh] = Sessao(usuario.id, agora() + refreshSegundos)
            emitirAcesso(usuario, refresh)
        }
        "refresh_token" -> {
            val refresh = c.valor("refresh_token").orEmpty()
            val sessao = refreshes[refresh]
            if (sessao == null || sessao.expiraEm <= agora()) {
                throw ErroApi(400, mapOf("error" to "invalid_grant", "error_description" to "Refresh token inválido ou expirado."))
            }
            emitirAcesso(usuarios.getValue(sessao.usuarioId), refresh)
        }
        else -> throw ErroApi(400, mapOf("error" to "unsupported_grant_type", "msg" to "grant_type não suportado."))
    }

    /** A new access token; the refresh token is kept (not rotated) until it expires or the user logs out. */
    private fun emitirAcesso(usuario: Usuario, refresh: String): TokenJson {
        val acesso = novoToken()
        acessos[acesso] = Sessao(usuario.id, agora() + accessSegundos, refresh)
        return TokenJson(acesso, accessSegundos, "bearer", usuario.scope, refresh)
    }

    fun expirarAcessos() = acessos.values.forEach { it.expiraEm = 0 }

    fun expirarRefreshes() = refreshes.values.forEach { it.expiraEm = 0 }

    // ------------------------------------------------------------ images

    /** Stores base64 (plain or data: URI, with or without line breaks) and returns its name, e.g. "4.png". */
    private fun guardarImagem(base64: String, mime: String?): String {
        val bytes = try {
            Base64.getMimeDecoder().decode(base64.substringAfter("base64,"))
        } catch (e: IllegalArgumentException) {
            falha("Imagem inválida (base64).", "imagem_invalida")
        }
        if (bytes.isEmpty()) falha("Imagem vazia.", "imagem_invalida")
        val (tipo, extensao) = when {
            bytes.size > 4 && bytes[0] == 0x89.toByte() && bytes[1] == 'P'.code.toByte() -> "image/png" to "png"
            bytes.size > 3 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() -> "image/jpeg" to "jpg"
            mime != null && Regex("""[\w.+-]+/[\w.+-]+""").matches(mime) ->
                mime to mime.substringAfter('/').replace("jpeg", "jpg").filter { it.isLetterOrDigit() }.take(8)
            else -> "application/octet-stream" to "bin"
        }
        val nome = "${++seqImagem}.$extensao"
        imagens[nome] = Imagem(bytes, tipo)
        return nome
    }

    /** GET imagens/<name> is served by StubServer; the URL follows the Host the client used. */
    private fun url(c: Chamada, imagem: String?): String? = imagem?.let { "${c.urlBase}imagens/$it" }

    // ------------------------------------------------------------ user

    private fun usuarioJson(u: Usuario, c: Chamada) = UsuarioJson(
        id = u.id.toString(),
        nome = u.nome,
        plataforma = u.pushIds.values.lastOrNull() ?: "",
        indice = u.indice.toString(),
        id_cliente = u.idCliente?.toString() ?: "",
        id_motorista = u.idMotorista?.toString() ?: "",
        ddi = u.ddi ?: "",
        numero_celular = u.numeroCelular ?: "",
        is_master = if (u.master) "1" else "0",
        hash = u.hash,
        tem_foto_perfil = if (u.fotoId != null) "1" else "0",
        logado = if (acessos.values.any { it.usuarioId == u.id && it.expiraEm > agora() }) "1" else "0",
        ultima_atualizacao_logado = u.ultimoLogin?.let { dataHora(it) },
        deletado = "0",
        bloqueado = "0",
        senha_fun_bluetooth = u.senhaFunBluetooth,
        data_cadastro = u.dataCadastro,
        scope_name = u.scope,
        usuario = u.login,
        senha = "",
        foto_usuario = url(c, u.fotoId)
    )

    private fun usuarioInfo(c: Chamada, eu: Usuario) = usuarioJson(eu, c)

    /** PUT Usuario, form field nome. */
    private fun alterarNome(c: Chamada, eu: Usuario): UsuarioJson {
        eu.nome = c.obrigatorio("nome").trim().ifEmpty { falha("Informe um nome.", "campo_obrigatorio") }
        return usuarioJson(eu, c)
    }

    /** POST Usuario/imagem, multipart base64 + mime_arquivo -> {"url"}. */
    private fun enviarFotoUsuario(c: Chamada, eu: Usuario): Map<String, Any?> {
        eu.fotoId = guardarImagem(c.obrigatorio("base64"), c.opcional("mime_arquivo"))
        return mapOf("url" to url(c, eu.fotoId))
    }

    private fun removerFotoUsuario(c: Chamada, eu: Usuario): Map<String, Any?> {
        eu.fotoId = null
        return mapOf("url" to null)
    }

    /** GET Usuario/deslogar: ends this session (access + refresh token) and forgets the push ids. */
    private fun deslogar(c: Chamada, eu: Usuario): Map<String, Any?> {
        acessos.remove(c.token)?.refreshToken?.let { refresh ->
            refreshes.remove(refresh)
            acessos.values.removeAll { it.refreshToken == refresh }
        }
        eu.pushIds.clear()
        return mapOf("deslogado" to true)
    }

    /** POST PushNotification, form push_id, tipo_so, indice_cliente. */
    private fun registrarPush(c: Chamada, eu: Usuario): Map<String, Any?> {
        val pushId = c.obrigatorio("push_id")
        eu.pushIds[pushId] = c.opcional("tipo_so") ?: ""
        return mapOf("push_id" to pushId, "tipo_so" to eu.pushIds[pushId])
    }

    // ------------------------------------------------------------ contacts

    /** Contact lists carry the hash with "#"; group participants without it (ListContactGroupAdapter, UserProfileActivity). */
    private fun contatoJson(u: Usuario, c: Chamada, hash: String = "#${u.hash}") = ContatoJson(u.id, hash, u.nome, url(c, u.fotoId), u.ddi, u.numeroCelular)

    private fun contatosDe(eu: Usuario, c: Chamada) =
        eu.contatos.mapNotNull { usuarios[it] }.sortedBy { it.nome.lowercase() }.map { contatoJson(it, c) }

    /** Accepts the hash with or without "#", any case. */
    private fun porHash(hash: String?): Usuario? {
        val limpo = hash?.trim()?.removePrefix("#")?.uppercase() ?: return null
        return usuarios.values.firstOrNull { it.hash == limpo }
    }

    /** An empty list is a 200 with [] (a 400 "empty_list" without msg would empty the app's queue). */
    private fun listarContatos(c: Chamada, eu: Usuario) = contatosDe(eu, c)

    /** POST Contato, form hash -> the whole list. */
    private fun adicionarContato(c: Chamada, eu: Usuario): List<ContatoJson> {
        val outro = porHash(c.obrigatorio("hash")) ?: falha("Nenhum usuário encontrado com este código.", "hash_invalido")
        if (outro.id == eu.id) falha("Você não pode adicionar a si mesmo.", "contato_invalido")
        if (!eu.contatos.add(outro.id)) falha("${outro.nome} já está na sua lista de contatos.", "contato_existente")
        return contatosDe(eu, c)
    }

    /** DELETE Contato?idContato= (the contact's user id) -> the whole list. */
    private fun removerContato(c: Chamada, eu: Usuario): List<ContatoJson> {
        if (!eu.contatos.remove(c.inteiro("idContato"))) falha("Contato não encontrado na sua lista.", "contato_inexistente")
        return contatosDe(eu, c)
    }

    /** GET Contato/dadosHash?hash= -> ModelChatMain of that user (id = the one-to-one conversation, if any). */
    private fun contatoPorHash(c: Chamada, eu: Usuario): ConversaJson {
        val outro = porHash(c.obrigatorio("hash")) ?: falha("Nenhum usuário encontrado com este código.", "hash_invalido")
        val conversa = conversaDireta(eu.id, outro.id)
        return conversa?.let { conversaJson(it, eu, c) }
            ?: ConversaJson(null, 0, outro.id, outro.nome, url(c, outro.fotoId), null, null, null, outro.hash, outro.numeroCelular)
    }

    // ------------------------------------------------------------ conversations

    private fun conversaDireta(a: Int, b: Int) =
        conversas.values.firstOrNull { !it.grupo && it.participantes.toSet() == setOf(a, b) }

    private fun conversaJson(conversa: Conversa, eu: Usuario, c: Chamada): ConversaJson {
        val ultima = conversa.mensagens.lastOrNull()
        if (conversa.grupo) {
            return ConversaJson(conversa.id.toString(), 1, null, conversa.nome, url(c, conversa.fotoId),
                ultima?.data, ultima?.texto, ultima?.tipo, null, null)
        }
        val outro = usuarios.getValue(conversa.participantes.first { it != eu.id })
        return ConversaJson(conversa.id.toString(), 0, outro.id, outro.nome, url(c, outro.fotoId),
            ultima?.data, ultima?.texto, ultima?.tipo, outro.hash, outro.numeroCelular)
    }

    /** A conversation the user takes part in, by the id the app sends (idConversa / idGrupo / id). */
    private fun conversaDe(eu: Usuario, id: String, soGrupo: Boolean = false): Conversa {
        val conversa = id.trim().toIntOrNull()?.let { conversas[it] }
        if (conversa == null || eu.id !in conversa.participantes) falha("Conversa não encontrada.", "conversa_inexistente", 404)
        if (soGrupo && !conversa.grupo) falha("Esta conversa não é um grupo.", "nao_e_grupo")
        return conversa
    }

    private fun grupoDoCriador(eu: Usuario, id: String): Conversa {
        val grupo = conversaDe(eu, id, soGrupo = true)
        if (grupo.criadorId != eu.id) falha("Somente quem criou o grupo pode alterá-lo.", "sem_permissao", 403)
        return grupo
    }

    /**
     * GET Conversa/inicial: groups, and one-to-one conversations that have messages or that this
     * user started; the most recent activity first.
     */
    private fun listarConversas(c: Chamada, eu: Usuario) = conversas.values
        .filter { eu.id in it.participantes && (it.grupo || it.mensagens.isNotEmpty() || it.criadorId == eu.id) }
        .sortedByDescending { it.mensagens.lastOrNull()?.data ?: it.criadaEm }
        .map { conversaJson(it, eu, c) }

    /** GET Conversa/iniciar?idContato= (a user id): finds or creates the one-to-one conversation. */
    private fun iniciarConversa(c: Chamada, eu: Usuario): ConversaJson {
        val outro = usuarios[c.inteiro("idContato")] ?: falha("Contato não encontrado.", "contato_inexistente")
        if (outro.id == eu.id) falha("Você não pode iniciar uma conversa consigo mesmo.", "contato_invalido")
        val conversa = conversaDireta(eu.id, outro.id)
            ?: Conversa(++seqConversa, false, eu.id, null, null, mutableListOf(eu.id, outro.id), agora()).also { conversas[it.id] = it }
        return conversaJson(conversa, eu, c)
    }

    private fun mensagemJson(m: Mensagem, conversa: Conversa, eu: Usuario, c: Chamada): MensagemJson {
        val lida = if (m.origem == eu.id) conversa.participantes.all { it in m.lidaPor } else eu.id in m.lidaPor
        return MensagemJson(m.origem, m.tipo, m.texto, usuarios[m.origem]?.nome, m.data, lida, rotuloData(m.data), url(c, m.arquivoId))
    }

    /** GET Conversa/mensagens?id=&limit=&offset= : newest first, offset counted from the newest. Marks them read. */
    private fun mensagens(c: Chamada, eu: Usuario): MensagensJson {
        val conversa = conversaDe(eu, c.obrigatorio("id"))
        val limite = (c.opcional("limit")?.toIntOrNull() ?: 50).coerceIn(1, 500)
        val deslocamento = (c.opcional("offset")?.toIntOrNull() ?: 0).coerceAtLeast(0)
        conversa.mensagens.forEach { it.lidaPor.add(eu.id) }
        val pagina = conversa.mensagens.asReversed().drop(deslocamento).take(limite)
        return MensagensJson(conversa.id.toString(), pagina.map { mensagemJson(it, conversa, eu, c) })
    }

    /**
     * POST Conversa/enviar, multipart idConversa, timestamp, tipo, and texto (tipo 3) or arquivo
     * (base64) + mimeArquivo. Each other participant gets the ModelMessageChat on
     * /chat/<their id>/<conversation id>.
     */
    private fun enviarMensagem(c: Chamada, eu: Usuario): EnvioJson {
        val conversa = conversaDe(eu, c.obrigatorio("idConversa"))
        val tipo = c.inteiro("tipo")
        val timestamp = c.obrigatorio("timestamp").trim()
        val texto: String?
        val arquivo: String?
        if (tipo == 3) {
            texto = c.valor("texto")?.takeIf { it.isNotBlank() } ?: falha("Mensagem vazia.", "mensagem_vazia")
            arquivo = null
        } else {
            texto = c.valor("texto")?.takeIf { it.isNotBlank() }
            arquivo = guardarImagem(c.obrigatorio("arquivo"), c.opcional("mimeArquivo"))
        }
        val mensagem = Mensagem(eu.id, tipo, texto, timestamp.toLongOrNull() ?: agora(), arquivo)
        conversa.mensagens.add(mensagem)
        for (outro in conversa.participantes.filter { it != eu.id }) {
            publicacoes.add("/chat/$outro/${conversa.id}" to gson.toJson(mensagemJson(mensagem, conversa, usuarios.getValue(outro), c)))
        }
        return EnvioJson(timestamp, url(c, arquivo))
    }

    /**
     * POST Conversa/iniciarGrupo, multipart nomeGrupo, imageGrupo (base64, optional), participantes[i].
     * FinishDetailGroupActivity opens the chat with this body read as ModelChatMain, while
     * RequestPostStartGroup parses ModelResponseRequestSendMessage: the answer carries both.
     */
    private fun iniciarGrupo(c: Chamada, eu: Usuario): JsonObject {
        val nome = c.obrigatorio("nomeGrupo").trim()
        val ids = c.indexados("participantes").map { it.trim().toIntOrNull() ?: falha("Participante inválido: $it.", "participante_invalido") }
        ids.firstOrNull { it !in usuarios }?.let { falha("Participante $it não encontrado.", "participante_invalido") }
        val participantes = (listOf(eu.id) + ids).distinct()
        if (participantes.size < 2) falha("Selecione ao menos um participante.", "participantes_vazio")
        val foto = c.opcional("imageGrupo")?.let { guardarImagem(it, null) }
        val grupo = Conversa(++seqConversa, true, eu.id, nome, foto, participantes.toMutableList(), agora())
        conversas[grupo.id] = grupo
        return gson.toJsonTree(conversaJson(grupo, eu, c)).asJsonObject.apply {
            addProperty("timestampGerado", grupo.criadaEm.toString())
            addProperty("image", url(c, foto))
        }
    }

    private fun detalhesGrupo(grupo: Conversa, eu: Usuario, c: Chamada) = GrupoDetalhesJson(
        grupo.id.toString(),
        grupo.nome ?: "",
        grupo.criadorId,
        usuarios[grupo.criadorId]?.nome ?: "",
        grupo.criadorId == eu.id,
        participantesJson(grupo, c)
    )

    /** Creator first, then the others in the order they joined. */
    private fun participantesJson(grupo: Conversa, c: Chamada) = grupo.participantes
        .sortedBy { if (it == grupo.criadorId) 0 else 1 }
        .mapNotNull { usuarios[it] }
        .map { contatoJson(it, c, it.hash) }

    /** GET Conversa/dadosGrupo?idConversa= */
    private fun dadosGrupo(c: Chamada, eu: Usuario) = detalhesGrupo(conversaDe(eu, c.obrigatorio("idConversa"), soGrupo = true), eu, c)

    /** GET Conversa/nomeGrupo?idGrupo= */
    private fun nomeFotoGrupo(c: Chamada, eu: Usuario): GrupoNomeFotoJson {
        val grupo = conversaDe(eu, c.obrigatorio("idGrupo"), soGrupo = true)
        return GrupoNomeFotoJson(grupo.nome, url(c, grupo.fotoId))
    }

    /** PUT Conversa/nomeGrupo, form nome, idGrupo -> {"nome"}. */
    private fun alterarNomeGrupo(c: Chamada, eu: Usuario): Map<String, Any?> {
        val grupo = grupoDoCriador(eu, c.obrigatorio("idGrupo"))
        grupo.nome = c.obrigatorio("nome").trim()
        return mapOf("id" to grupo.id.toString(), "nome" to grupo.nome)
    }

    /** POST Conversa/fotoGrupo, multipart idGrupo, base64 -> {"imagem"}. */
    private fun enviarFotoGrupo(c: Chamada, eu: Usuario): Map<String, Any?> {
        val grupo = grupoDoCriador(eu, c.obrigatorio("idGrupo"))
        grupo.fotoId = guardarImagem(c.obrigatorio("base64"), null)
        return mapOf("imagem" to url(c, grupo.fotoId))
    }

    /** DELETE Conversa/fotoGrupo?idGrupo= */
    private fun removerFotoGrupo(c: Chamada, eu: Usuario): Map<String, Any?> {
        grupoDoCriador(eu, c.obrigatorio("idGrupo")).fotoId = null
        return mapOf("imagem" to null)
    }

    /** POST Conversa/participante, form idGrupo, participantes[i] -> the participants. */
    private fun adicionarParticipantes(c: Chamada, eu: Usuario): List<ContatoJson> {
        val grupo = grupoDoCriador(eu, c.obrigatorio("idGrupo"))
        val ids = c.indexados("participantes").map { it.trim().toIntOrNull() ?: falha("Participante inválido: $it.", "participante_invalido") }
        if (ids.isEmpty()) falha("Selecione ao menos um participante.", "participantes_vazio")
        ids.firstOrNull { it !in usuarios }?.let { falha("Participante $it não encontrado.", "participante_invalido") }
        ids.filter { it !in grupo.participantes }.distinct().forEach { grupo.participantes.add(it) }
        return participantesJson(grupo, c)
    }

    /**
     * DELETE Conversa/participante?idGrupo=&participantes[i]= -> the remaining participants. The
     * creator removes others; anyone may remove only themself (leave).
     */
    private fun removerParticipantes(c: Chamada, eu: Usuario): List<ContatoJson> {
        val grupo = conversaDe(eu, c.obrigatorio("idGrupo"), soGrupo = true)
        val ids = c.indexados("participantes").map { it.trim().toIntOrNull() ?: falha("Participante inválido: $it.", "participante_invalido") }
        if (ids.isEmpty()) falha("Selecione ao menos um participante.", "participantes_vazio")
        if (grupo.criadorId in ids) falha("Quem criou o grupo não pode ser removido.", "sem_permissao")
        if (grupo.criadorId != eu.id && ids.any { it != eu.id }) falha("Somente quem criou o grupo pode remover participantes.", "sem_permissao", 403)
        ids.firstOrNull { it !in grupo.participantes }?.let { falha("O usuário $it não participa deste grupo.", "participante_invalido") }
        grupo.participantes.removeAll(ids)
        return participantesJson(grupo, c)
    }

    // ------------------------------------------------------------ vehicles (ANTT and work day)

    private fun exigir(eu: Usuario, escopo: Int) {
        if (!eu.tem(escopo)) falha("Seu usuário não tem acesso a este módulo.", "sem_permissao", 403)
    }

    private fun veiculoJson(v: VeiculoSeed): VeiculoJson {
        val motorista = viagensAntt.values.firstOrNull { !it.finalizada && it.veiculoId == v.id }?.let { usuarios[it.usuarioId] }
        return VeiculoJson(
            ras_vei_id = v.id.toString(),
            ras_vei_veiculo = v.descricao,
            ras_vei_placa = v.placa,
            ras_cli_cnpj = v.cnpj ?: "",
            ras_ins_antt_intput_porta = v.anttPorta,
            ras_ras_imei = v.imei,
            ras_ant_id = v.anttId,
            ras_ant_autorizacao_viagem = v.autorizacaoViagem,
            ras_mot_nome = motorista?.nome,
            ras_mot_contato = motorista?.numeroCelular?.let { numero -> listOfNotNull(motorista.ddi?.let { "+$it" }, numero).joinToString(" ") },
            placa = v.placa,
            descricao = v.descricao,
            id = v.id.toString(),
            tipo = v.tipo ?: "",
            em_jornada = jornadas.values.any { !it.finalizada && it.veiculoId == v.id }
        )
    }

    private fun veiculosAntt(c: Chamada, eu: Usuario): List<VeiculoJson> {
        exigir(eu, 2)
        return veiculos.values.map { veiculoJson(it) }
    }

    private fun veiculosJornada(c: Chamada, eu: Usuario): List<VeiculoJson> {
        exigir(eu, 3)
        return veiculos.values.map { veiculoJson(it) }
    }

    // ------------------------------------------------------------ ANTT

    /** idAcao repeats the trip's idLog, as the app does for the actions it records itself. */
    private fun viagemJson(v: ViagemAntt): ViagemAnttJson {
        val usuario = usuarios.getValue(v.usuarioId)
        val veiculo = veiculos[v.veiculoId]
        return ViagemAnttJson(
            v.id.toString(), v.idLog, usuario.id, usuario.idMotorista ?: 0, usuario.indice, v.tipoRegistroViagem,
            v.sentidoLinha, v.timestampGerado, v.timestampInicioViagem, v.timestampFimViagem, v.autorizacaoViagem,
            v.identificacaoLinha, v.timezone, v.finalizada, v.veiculoId, veiculo?.placa ?: "", veiculo?.descricao ?: "",
            v.acoes.map { AcaoAnttJson(v.idLog, it.timestamp, it.inicio, it.fim, it.codigoMotivoParada) }
        )
    }

    /** GET Antt: this user's trips, newest first (empty without scope 2, since HomeActivity always asks). */
    private fun timelineAntt(c: Chamada, eu: Usuario) =
        viagensAntt.values.filter { it.usuarioId == eu.id }.sortedByDescending { it.id }.map { viagemJson(it) }

    /** GET Antt/viagemAndamento: the trip in progress, or {} (the app reads a trip without id as none). */
    private fun viagemAnttEmAndamento(c: Chamada, eu: Usuario): Any =
        viagensAntt.values.firstOrNull { it.usuarioId == eu.id && !it.finalizada }?.let { viagemJson(it) } ?: emptyMap<String, Any>()

    /**
     * POST Antt/iniciarViagem, form idLog (7 regular, 8 chartered), tipoRegistroViagem, sentidoLinha,
     * timestampGerado, idVeiculo (ras_vei_id), timezone, and optional autorizacaoViagem,
     * timestampInicioViagem, identificacaoLinha.
     */
    private fun iniciarViagemAntt(c: Chamada, eu: Usuario): ViagemAnttJson {
        exigir(eu, 2)
        if (viagensAntt.values.any { it.usuarioId == eu.id && !it.finalizada }) falha("Você já tem uma viagem em andamento.", "viagem_em_andamento")
        val veiculo = veiculos[c.inteiro("idVeiculo")] ?: falha("Veículo não encontrado.", "veiculo_inexistente")
        viagensAntt.values.firstOrNull { !it.finalizada && it.veiculoId == veiculo.id }?.let {
            falha("Este veículo já está em viagem com ${usuarios[it.usuarioId]?.nome}.", "veiculo_em_uso")
        }
        val gerado = c.longo("timestampGerado")
        val viagem = ViagemAntt(
            ++seqViagem, c.inteiro("idLog"), eu.id, c.inteiro("tipoRegistroViagem"), c.inteiro("sentidoLinha"), gerado,
            c.opcional("timestampInicioViagem")?.toLongOrNull() ?: gerado, c.opcional("autorizacaoViagem"),
            c.opcional("identificacaoLinha"), c.obrigatorio("timezone"), veiculo.id
        )
        viagem.acoes.add(AcaoAntt(gerado, inicio = true, fim = false, codigoMotivoParada = null))
        viagensAntt[viagem.id] = viagem
        return viagemJson(viagem)
    }

    /**
     * The user's trip for a pending action. Unknown or ended trips answer tag "finalizada": any other
     * non-200 would keep the action at the head of the app's pending queue for ever.
     */
    private fun viagemAberta(eu: Usuario, id: String): ViagemAntt {
        val viagem = id.trim().toIntOrNull()?.let { viagensAntt[it] }
        if (viagem == null || viagem.usuarioId != eu.id || viagem.finalizada) viagemFinalizada()
        return viagem
    }

    /** POST Antt/enviarParada, form idViagem, timestampGerado, idMotivoParada (0..10). */
    private fun pararViagemAntt(c: Chamada, eu: Usuario): ViagemAnttJson {
        val viagem = viagemAberta(eu, c.obrigatorio("idViagem"))
        viagem.acoes.add(AcaoAntt(c.longo("timestampGerado"), inicio = false, fim = false, codigoMotivoParada = c.inteiro("idMotivoParada")))
        return viagemJson(viagem)
    }

    /** POST Antt/finalizarViagem, form idViagem, timestampGerado. */
    private fun finalizarViagemAntt(c: Chamada, eu: Usuario): ViagemAnttJson {
        val viagem = viagemAberta(eu, c.obrigatorio("idViagem"))
        val fim = c.longo("timestampGerado")
        viagem.acoes.add(AcaoAntt(fim, inicio = false, fim = true, codigoMotivoParada = null))
        viagem.timestampFimViagem = fim
        viagem.finalizada = true
        return viagemJson(viagem)
    }

    // ------------------------------------------------------------ work day (jornada)

    private fun jornadaAtivaDe(usuarioId: Int) = jornadas.values.firstOrNull { !it.finalizada && usuarioId in it.motoristas }

    private fun motoristaJson(u: Usuario, jornada: Jornada?) =
        MotoristaJson(u.id, u.nome, u.idMotorista, jornadaAtivaDe(u.id).let { it != null && it !== jornada })

    private fun ajudanteJson(a: AjudanteSeed, selecionado: Boolean) = AjudanteJson(a.id, a.nome, a.ddi, a.telefone, selecionado, 0)

    private fun jornadaJson(j: Jornada): JornadaJson {
        val usuario = usuarios.getValue(j.usuarioId)
        return JornadaJson(
            id = j.id.toString(),
            idLog = j.id,
            idViagem = j.id,
            usuarioId = usuario.id,
            usuarioIdMotorista = usuario.idMotorista ?: 0,
            doisMotoristas = j.segundoMotoristaId != null,
            indice = usuario.indice,
            timestampGerada = j.timestampGerada,
            viagemTimestampInicio = j.timestampGerada,
            viagemTimestampFim = j.timestampFim ?: 0,
            timezone = j.timezone,
            finalizada = j.finalizada,
            latitude = j.latitude,
            longitude = j.longitude,
            motoristaSelecionadoId = j.motoristaSelecionadoId,
            motivoParada = j.motivoParada,
            motoristas = j.motoristas.mapNotNull { usuarios[it] }.map { motoristaJson(it, j) },
            veiculo = veiculoJson(veiculos.getValue(j.veiculoId)),
            acoes = j.acoes.map { AcaoJornadaJson(j.id, it.timestamp, it.inicio, it.fim, it.id, it.motivoParada) },
            ajudantes = j.ajudantes.mapNotNull { ajudantes[it] }.map { ajudanteJson(it, true) }
        )
    }

    private fun listarAjudantes(c: Chamada, eu: Usuario): List<AjudanteJson> {
        exigir(eu, 3)
        return ajudantes.values.sortedBy { it.nome }.map { ajudanteJson(it, false) }
    }

    /** POST Jornada/autenticar, form usuario, senha: checks the second driver -> ModelDriver. */
    private fun autenticarSegundoMotorista(c: Chamada, eu: Usuario): MotoristaJson {
        exigir(eu, 3)
        val login = c.obrigatorio("usuario").trim()
        val outro = usuarios.values.firstOrNull { it.login.equals(login, ignoreCase = true) }
        if (outro == null || outro.senha != c.valor("senha")) falha("Usuário ou senha do segundo motorista incorretos.", "credenciais_invalidas")
        if (outro.id == eu.id) falha("O segundo motorista deve ser outra pessoa.", "motorista_invalido")
        if (!outro.tem(3)) falha("${outro.nome} não tem acesso à jornada de trabalho.", "sem_permissao")
        if (jornadaAtivaDe(outro.id) != null) falha("${outro.nome} já está em uma jornada em andamento.", "motorista_ocupado")
        return motoristaJson(outro, null)
    }

    /** GET Jornada/emAndamento: the work day in progress where this user drives, or {}. */
    private fun jornadaEmAndamento(c: Chamada, eu: Usuario): Any = jornadaAtivaDe(eu.id)?.let { jornadaJson(it) } ?: emptyMap<String, Any>()

    /** GET Jornada/viagens: this user's work days (as either driver), newest first. */
    private fun timelineJornada(c: Chamada, eu: Usuario) =
        jornadas.values.filter { eu.id in it.motoristas }.sortedByDescending { it.id }.map { jornadaJson(it) }

    /**
     * POST Jornada/iniciar, multipart doisMotoristas, veiculoId (ModelVehicles.id),
     * segundoMotoristaUsuarioId, timestamp, latitude, longitude, timezone, ajudantes[i]; absent
     * values arrive as "null". Starts with action 1 (start).
     */
    private fun iniciarJornada(c: Chamada, eu: Usuario): JornadaJson {
        exigir(eu, 3)
        if (jornadaAtivaDe(eu.id) != null) falha("Você já tem uma jornada em andamento.", "jornada_em_andamento")
        val veiculo = veiculos[c.inteiro("veiculoId")] ?: falha("Veículo não encontrado.", "veiculo_inexistente")
        if (jornadas.values.any { !it.finalizada && it.veiculoId == veiculo.id }) falha("Este veículo já está em uma jornada.", "veiculo_em_uso")
        var segundo: Int? = null
        if (c.opcional("doisMotoristas")?.toBoolean() == true) {
            val outro = usuarios[c.inteiro("segundoMotoristaUsuarioId")] ?: falha("Segundo motorista não encontrado.", "motorista_invalido")
            if (outro.id == eu.id || !outro.tem(3)) falha("Segundo motorista inválido.", "motorista_invalido")
            if (jornadaAtivaDe(outro.id) != null) falha("${outro.nome} já está em uma jornada em andamento.", "motorista_ocupado")
            segundo = outro.id
        }
        val idsAjudantes = c.indexados("ajudantes").map { it.trim().toIntOrNull() ?: falha("Ajudante inválido: $it.", "ajudante_invalido") }
        idsAjudantes.firstOrNull { it !in ajudantes }?.let { falha("Ajudante $it não encontrado.", "ajudante_invalido") }
        val inicio = c.opcional("timestamp")?.toLongOrNull() ?: agora()
        val jornada = Jornada(
            ++seqJornada, eu.id, segundo, veiculo.id, inicio, c.opcional("timezone") ?: "",
            c.opcional("latitude") ?: "", c.opcional("longitude") ?: "", idsAjudantes.distinct()
        )
        jornada.acoes.add(AcaoJornada(inicio, inicio = true, fim = false, id = 1, motivoParada = null))
        jornadas[jornada.id] = jornada
        return jornadaJson(jornada)
    }

    /** A work day this user drives, for a pending action; unknown or ended -> tag "finalizada". */
    private fun jornadaAberta(eu: Usuario, id: String): Jornada {
        val jornada = id.trim().toIntOrNull()?.let { jornadas[it] }
        if (jornada == null || eu.id !in jornada.motoristas || jornada.finalizada) viagemFinalizada()
        return jornada
    }

    /**
     * POST Jornada/enviarAcao, form idViagem, id (keyboard code), latitude, longitude, timestamp,
     * descricaoCustomizada ("null" when none). Code 19 (driver change) hands the wheel to the other driver.
     */
    private fun acaoJornada(c: Chamada, eu: Usuario): JornadaJson {
        val jornada = jornadaAberta(eu, c.obrigatorio("idViagem"))
        val codigo = c.inteiro("id")
        val motivo = c.opcional("descricaoCustomizada")
        jornada.acoes.add(AcaoJornada(c.opcional("timestamp")?.toLongOrNull() ?: agora(), inicio = false, fim = false, id = codigo, motivoParada = motivo))
        if (motivo != null) jornada.motivoParada = motivo
        if (codigo == 19 && jornada.segundoMotoristaId != null) {
            jornada.motoristaSelecionadoId = jornada.motoristas.first { it != jornada.motoristaSelecionadoId }
        }
        return jornadaJson(jornada)
    }

    /** POST Jornada/finalizar, form idViagem, timestamp, latitude, longitude. Records action 11 (end). */
    private fun finalizarJornada(c: Chamada, eu: Usuario): JornadaJson {
        val jornada = jornadaAberta(eu, c.obrigatorio("idViagem"))
        val fim = c.opcional("timestamp")?.toLongOrNull() ?: agora()
        jornada.acoes.add(AcaoJornada(fim, inicio = false, fim = true, id = 11, motivoParada = null))
        jornada.timestampFim = fim
        jornada.finalizada = true
        return jornadaJson(jornada)
    }

    // ------------------------------------------------------------ formatting

    /** Same text as the app's Long.formateTimestampForDate (epoch seconds, server time zone). */
    private fun rotuloData(segundos: Long) = SimpleDateFormat("dd/MM/yyyy").format(Date(segundos * 1000))

    private fun dataHora(segundos: Long) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(segundos * 1000))
}
