/*
 * Records one action within an ANTT trip: its timestamp, start and end flags and an optional
 * stop-reason code. It also maps that code to a string resource.
 */
package br.com.selrotra.abmcontrol.model

import br.com.selrotra.abmcontrol.R

class ModelActionANTT(
    val idAcao: Int,
    val timestamp: Long,
    val inicio: Boolean,
    val fim: Boolean,
    val codigoMotivoParada: Int?
) {

    /**
     * Matches the codes 0 to 9 of FactoryIconActionAntt. Null, 10, -1 and any other value all give
     * anttOutro, so the getter always returns a resource.
     */
    val idTranslateStopMotive
        get() = when (codigoMotivoParada) {
            0 -> R.string.anttParadaProgramada
            1 -> R.string.anttSolicitacaoPassageiro
            2 -> R.string.anttSolicitacaoMotorista
            3 -> R.string.anttSolicitacaoExterna
            4 -> R.string.anttParadaFiscalizacao
            5 -> R.string.anttAcidenteVia
            6 -> R.string.anttAcidenteVeiculo
            7 -> R.string.anttAcidentePassageiro
            8 -> R.string.anttDefeitoVeiculo
            9 -> R.string.anttTrocaProgramada
            else -> R.string.anttOutro
        }

}
