/*
 * Serializable vehicle record with two sets of identity fields, the ras_-prefixed ones and
 * placa/descricao/id/tipo, plus read-only properties that build display labels from them.
 */
package br.com.selrotra.abmcontrol.model

import java.io.Serializable

class ModelVehicles(
    val ras_vei_id: String,
    val ras_vei_veiculo: String,
    val ras_vei_placa: String,
    val ras_cli_cnpj: String,
    val ras_ins_antt_intput_porta: String?,
    val ras_ras_imei: String?,
    val ras_ant_id: String?,
    val ras_ant_autorizacao_viagem: String?,
    val ras_mot_nome: String?,
    val ras_mot_contato: String?,
    val placa: String,
    val descricao: String,
    val id: String,
    val tipo: String,
    val em_jornada: Boolean = false
) : Serializable {
        val vehicle: String get() { return  ras_vei_placa }
        /**
         * Recomputed on each read: veiculo "Truck" with placa "ABC1234" gives "Truck - ABC1234",
         * and vehicleUtils joins descricao and placa the same way.
         */
        val vehicleWithDescription: String get() { return  "$ras_vei_veiculo - $ras_vei_placa" }
        val utils: String get() { return  placa }
        val vehicleUtils: String get() { return  "$descricao - $placa" }
}
