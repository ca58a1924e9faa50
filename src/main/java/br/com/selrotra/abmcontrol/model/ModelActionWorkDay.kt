/*
 * Records one work-day action with its timestamp, start and end flags, an optional code and a
 * free-text stop reason. It is Serializable, so it can go through Java serialization. It also
 * translates its code into a label resource.
 */
package br.com.selrotra.abmcontrol.model

import br.com.selrotra.abmcontrol.R

import java.io.Serializable

class ModelActionWorkDay(
    val idAcao: Int,
    val timestamp: Long,
    val inicio: Boolean,
    val fim: Boolean,
    val id: Int? = null,
    val motivoParada: String?
): Serializable {

    /**
     * Keyed on id, not idAcao. A null id or an unmatched value such as 15 or 16 falls back to
     * workDayDirecao, the same label as code 14.
     */
    val idTranslateMotive
        get() = when (id) {
            7 -> R.string.workDayAbastecer
            3 -> R.string.workDayManutencao
            13 -> R.string.workDayPane
            2 -> R.string.workDayManobra
            4 -> R.string.workDayCarga
            5 -> R.string.workDayDescarga
            6 -> R.string.workDayEspera
            17 -> R.string.workDayEmergencia
            10 -> R.string.workDayTransitoLento
            18 -> R.string.workDayParada
            12 -> R.string.workDayPolicia
            8 -> R.string.workDayRefeicao
            9 -> R.string.workDayDescanso
            11 -> R.string.workDayFimJornada
            14 -> R.string.workDayDirecao
            19 -> R.string.workdayTrocaMotorista
            else -> R.string.workDayDirecao
        }

}
