// Stand-in for the app's backend (stubs/server), for tests and the start command: data shapes.
// The seed read from data.json, the in-memory state, and the JSON answers. The answer classes copy
// the field names of the app's model classes (br.com.selrotra.abmcontrol.model.*), which Gson reads.
package stubserver

// ---------------------------------------------------------------- data.json (all optional except ids/names)

class DadosIniciais(
    val config: ConfigSeed?,
    val usuarios: List<UsuarioSeed>?,
    val veiculos: List<VeiculoSeed>?,
    val ajudantes: List<AjudanteSeed>?,
    val grupos: List<GrupoSeed>?
)

class ConfigSeed(val accessTokenSegundos: Long?, val refreshTokenSegundos: Long?)

class UsuarioSeed(
    val id: Int,
    val usuario: String,
    val senha: String,
    val nome: String,
    val hash: String,
    /** 1 chat, 2 ANTT, 3 jornada de trabalho (TokenStorage.getScopes). */
    val escopos: List<Int>?,
    val ddi: String?,
    val numeroCelular: String?,
    val idMotorista: Int?,
    val idCliente: Int?,
    val indice: Int?,
    val master: Boolean?,
    val dataCadastro: String?,
    val senhaFunBluetooth: String?,
    /** Ids of the users already in this user's contact list. */
    val contatos: List<Int>?
)

class VeiculoSeed(
    val id: Int,
    val placa: String,
    val descricao: String,
    val tipo: String?,
    val cnpj: String?,
    val imei: String?,
    val anttPorta: String?,
    val anttId: String?,
    val autorizacaoViagem: String?
)

class AjudanteSeed(val id: Int, val nome: String, val ddi: Int?, val telefone: Int?)

class GrupoSeed(val nome: String, val criador: Int, val participantes: List<Int>)

// ---------------------------------------------------------------- state

class Usuario(seed: UsuarioSeed) {
    val id = seed.id
    val login = seed.usuario
    val senha = seed.senha
    var nome = seed.nome
    val hash = seed.hash.removePrefix("#").uppercase()
    val escopos = (seed.escopos ?: listOf(1)).distinct().sorted()
    val ddi = seed.ddi
    val numeroCelular = seed.numeroCelular
    val idMotorista = seed.idMotorista
    val idCliente = seed.idCliente
    val indice = seed.indice ?: 0
    val master = seed.master ?: false
    val dataCadastro = seed.dataCadastro ?: ""
    val senhaFunBluetooth = seed.senhaFunBluetooth ?: ""
    val contatos = LinkedHashSet<Int>(seed.contatos ?: emptyList())
    /** Name of an image in Backend.imagens, e.g. "3.png". */
    var fotoId: String? = null
    /** push_id -> tipo_so, from POST PushNotification. */
    val pushIds = LinkedHashMap<String, String>()
    var ultimoLogin: Long? = null

    val scope get() = escopos.joinToString(" ")
    fun tem(escopo: Int) = escopo in escopos
}

/** An access or refresh token; times in epoch seconds, like the app's getCurrentTimestamp(). */
class Sessao(val usuarioId: Int, var expiraEm: Long, val refreshToken: String? = null)

class Imagem(val bytes: ByteArray, val mime: String)

class Conversa(
    val id: Int,
    val grupo: Boolean,
    val criadorId: Int,
    var nome: String?,
    var fotoId: String?,
    val participantes: MutableList<Int>,
    val criadaEm: Long
) {
    /** Oldest first, in the order the server received them. */
    val mensagens = mutableListOf<Mensagem>()
}

/** tipo 3 is text; any other tipo carries a file (1 = image). */
class Mensagem(val origem: Int, val tipo: Int, val texto: String?, val data: Long, val arquivoId: String?) {
    val lidaPor = mutableSetOf(origem)
}

class ViagemAntt(
    val id: Int,
    val idLog: Int,
    val usuarioId: Int,
    val tipoRegistroViagem: Int,
    val sentidoLinha: Int,
    val timestampGerado: Long,
    val timestampInicioViagem: Long,
    val autorizacaoViagem: String?,
    val identificacaoLinha: String?,
    val timezone: String,
    val veiculoId: Int
) {
    var timestampFimViagem: Long? = null
    var finalizada = false
    val acoes = mutableListOf<AcaoAntt>()
}

class AcaoAntt(val timestamp: Long, val inicio: Boolean, val fim: Boolean, val codigoMotivoParada: Int?)

class Jornada(
    val id: Int,
    val usuarioId: Int,
    val segundoMotoristaId: Int?,
    val veiculoId: Int,
    val timestampGerada: Long,
    val timezone: String,
    val latitude: String,
    val longitude: String,
    val ajudantes: List<Int>
) {
    var motoristaSelecionadoId: Int = usuarioId
    var timestampFim: Long? = null
    var finalizada = false
    var motivoParada = ""
    val acoes = mutableListOf<AcaoJornada>()
    val motoristas get() = listOfNotNull(usuarioId, segundoMotoristaId)
}

/** id is the keyboard code (ModelActionWorkDay.idTranslateMotive): 1 start, 11 end, 14 direction, 19 driver change... */
class AcaoJornada(val timestamp: Long, val inicio: Boolean, val fim: Boolean, val id: Int, val motivoParada: String?)

// ---------------------------------------------------------------- answers (field names = the app's models)

/** ModelToken; sent as a plain OAuth body, not under "data". */
class TokenJson(
    val access_token: String,
    val expires_in: Long,
    val token_type: String,
    val scope: String,
    val refresh_token: String
)

/** ModelUser: every field is a String. */
class UsuarioJson(
    val id: String,
    val nome: String,
    val plataforma: String,
    val indice: String,
    val id_cliente: String,
    val id_motorista: String,
    val ddi: String,
    val numero_celular: String,
    val is_master: String,
    val hash: String,
    val tem_foto_perfil: String,
    val logado: String,
    val ultima_atualizacao_logado: String?,
    val deletado: String,
    val bloqueado: String,
    val senha_fun_bluetooth: String,
    val data_cadastro: String,
    val scope_name: String,
    val usuario: String,
    val senha: String,
    val foto_usuario: String?
)

/** ModelContact. id is the contact's user id; hash carries "#" in contact lists (ContactStorage.verifyExistContact), not in group participants. */
class ContatoJson(
    val id: Int,
    val hash: String,
    val nome: String,
    val foto: String?,
    val ddi: String?,
    val numeroCelular: String?
)

/** ModelChatMain. tipo 0 one-to-one, 1 group; hashUser without "#". */
class ConversaJson(
    val id: String?,
    val tipo: Int,
    val idParticipante: Int?,
    val nome: String?,
    val imagem: String?,
    val horaUltimaMensagem: Long?,
    val ultimaMensagem: String?,
    val tipoUltimaMensagem: Int?,
    val hashUser: String?,
    val numeroCelular: String?
)

/** ModelMessageChat: also the MQTT payload on /chat/<userId>/<conversationId>. */
class MensagemJson(
    val origem: Int,
    val tipo: Int,
    val texto: String?,
    val descricaoOrigem: String?,
    val data: Long,
    val lida: Boolean,
    val dataLabel: String,
    val image: String?
)

/** ModelResponseChat; mensagens newest first (the app reverses them). */
class MensagensJson(val id: String, val mensagens: List<MensagemJson>)

/** ModelResponseRequestSendMessage. */
class EnvioJson(val timestampGerado: String, val image: String?)

/** ModelGroupDetails. */
class GrupoDetalhesJson(
    val id: String,
    val descricaoGrupo: String,
    val criadoPorId: Int,
    val criadoPorNome: String,
    val meuGrupo: Boolean,
    val participantes: List<ContatoJson>
)

/** ModelGroupDescriptionPhoto. */
class GrupoNomeFotoJson(val descricao: String?, val imagem: String?)

/** ModelVehicles: the ANTT (ras_*) and the work-day (placa/descricao/id/tipo) halves are both filled. */
class VeiculoJson(
    val ras_vei_id: String,
    val ras_vei_veiculo: String,
    val ras_vei_placa: String,
    val ras_cli_cnpj: String,
    val ras_ins_antt_intput_porta: String?,
    val ras_ras_imei: String?,
    val ras_ant_id: String?,
    val ras_ant_autorizacao_viagem: String?,
    /** Driver of an ANTT trip in progress with this vehicle, else null (DialogSelectVehicle). */
    val ras_mot_nome: String?,
    val ras_mot_contato: String?,
    val placa: String,
    val descricao: String,
    val id: String,
    val tipo: String,
    /** A work day in progress uses this vehicle. */
    val em_jornada: Boolean
)

/** ModelANTT. */
class ViagemAnttJson(
    val id: String,
    val idLog: Int,
    val idUsuario: Int,
    val idMotorista: Int,
    val indice: Int,
    val tipoRegistroViagem: Int,
    val sentidoLinha: Int,
    val timestampGerado: Long,
    val timestampInicioViagem: Long,
    val timestampFimViagem: Long?,
    val autorizacaoViagem: String?,
    val identificacaoLinha: String?,
    val timezone: String,
    val finalizada: Boolean,
    val idVeiculo: Int,
    val placa: String,
    val veiculoDescricao: String,
    val acao: List<AcaoAnttJson>
)

/** ModelActionANTT. */
class AcaoAnttJson(val idAcao: Int, val timestamp: Long, val inicio: Boolean, val fim: Boolean, val codigoMotivoParada: Int?)

/** ModelWorkDay. */
class JornadaJson(
    val id: String,
    val idLog: Int,
    val idViagem: Int,
    val usuarioId: Int,
    val usuarioIdMotorista: Int,
    val doisMotoristas: Boolean,
    val indice: Int,
    val timestampGerada: Long,
    val viagemTimestampInicio: Long,
    val viagemTimestampFim: Long,
    val timezone: String,
    val finalizada: Boolean,
    val latitude: String,
    val longitude: String,
    val motoristaSelecionadoId: Int,
    val motivoParada: String,
    val motoristas: List<MotoristaJson>,
    val veiculo: VeiculoJson,
    val acoes: List<AcaoJornadaJson>,
    val ajudantes: List<AjudanteJson>
)

/** ModelActionWorkDay. */
class AcaoJornadaJson(val idAcao: Int, val timestamp: Long, val inicio: Boolean, val fim: Boolean, val id: Int, val motivoParada: String?)

/** ModelDriver. id is the user id; emViagem = in a work day in progress other than the one asked about. */
class MotoristaJson(val id: Int, val nome: String, val id_motorista: Int?, val emViagem: Boolean)

/** ModelAssistent. */
class AjudanteJson(
    val id: Int,
    val nome: String,
    val ddi: Int?,
    val telephoneNumber: Int?,
    val selecionado: Boolean,
    val countAssistent: Int
)
