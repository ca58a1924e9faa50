/*
 * Holds one user record in which every field is a String, including ids and flags; only nome,
 * tem_foto_perfil and foto_usuario can be reassigned, and only ultima_atualizacao_logado and
 * foto_usuario accept null.
 */
package br.com.selrotra.abmcontrol.model

/**
 * Flags such as is_master, logado, deletado and bloqueado are stored as text, so callers have to
 * compare or parse them rather than treat them as Boolean values.
 */
class ModelUser(val id: String,
                var nome: String,
                val plataforma: String,
                val indice: String,
                val id_cliente: String,
                val id_motorista: String,
                val ddi: String,
                val numero_celular: String,
                val is_master: String,
                val hash: String,
                var tem_foto_perfil: String,
                val logado: String,
                val ultima_atualizacao_logado: String?,
                val deletado: String,
                val bloqueado: String,
                val senha_fun_bluetooth: String,
                val data_cadastro: String,
                val scope_name: String,
                val usuario: String,
                val senha: String,
                var foto_usuario: String?)
