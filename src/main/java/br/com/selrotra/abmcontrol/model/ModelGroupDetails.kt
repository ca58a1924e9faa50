/*
 * Describes a group's creator, an ownership flag and a participant list that can be modified in
 * place.
 */
package br.com.selrotra.abmcontrol.model

class ModelGroupDetails(
    val id: String,
    val descricaoGrupo: String,
    val criadoPorId: Int,
    val criadoPorNome: String,
    val meuGrupo: Boolean,
    val participantes: MutableList<ModelContact>
)
