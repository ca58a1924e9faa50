/*
 * Groups an id, a type code, a participant id, a display name and image, and the time, text and
 * type of the last message for one chat entry; only nome and imagem can be reassigned.
 */
package br.com.selrotra.abmcontrol.model

class ModelChatMain(val id: String?,
                    val tipo: Int,
                    val idParticipante: Int?,
                    var nome: String?,
                    var imagem: String?,
                    val horaUltimaMensagem: Long?,
                    val ultimaMensagem: String?,
                    val tipoUltimaMensagem: Int?,
                    val hashUser: String?,
                    val numeroCelular: String?)
