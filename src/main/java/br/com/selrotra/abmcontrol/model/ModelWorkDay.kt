/*
 * Serializable record of one work-day entry that nests its vehicle, drivers, actions and optional
 * assistants, so serializing it also requires every nested object to be serializable.
 */
package br.com.selrotra.abmcontrol.model

import java.io.Serializable

class ModelWorkDay(
    val id: String,
    val idLog: Int,
    val idViagem: Int,
    val usuarioId: Int,
    val usuarioIdMotorista: Int,
    val doisMotoristas: Boolean?,
    val indice: Int,
    val timestampGerada: Long,
    val viagemTimestampInicio: Long,
    val viagemTimestampFim: Long,
    val timezone: String,
    var finalizada: Boolean,
    val latitude: String,
    val longitude: String,
    val motoristaSelecionadoId: Int? = null,
    val motivoParada: String,
    val motoristas: List<ModelDriver>,
    val veiculo: ModelVehicles,
    val acoes: MutableList<ModelActionWorkDay>,
    val ajudantes: List<ModelAssistent>? = null
) : Serializable
