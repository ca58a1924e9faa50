/*
 * Holds one ANTT trip record: ids, direction, timestamps, an optional end time and its list of
 * stop actions. It also derives two values for display.
 */
package br.com.selrotra.abmcontrol.model

import br.com.selrotra.abmcontrol.R

class ModelANTT(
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
    var finalizada: Boolean,
    val idVeiculo: Int,
    val placa: String,
    val veiculoDescricao: String,
    val acao: MutableList<ModelActionANTT>
) {

    /**
     * For example, veiculoDescricao "X" and placa "Y" give "X - Y".
     */
    val vehicle get() = "$veiculoDescricao - $placa"

    /**
     * Only idLog 7 gives viagemRegular. Every other value gives viagemFretada.
     */
    val idTranslateTripType get() = if (idLog == 7) R.string.viagemRegular else R.string.viagemFretada

}
