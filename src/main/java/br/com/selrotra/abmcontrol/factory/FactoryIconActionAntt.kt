/*
 * Builds the fixed set of ANTT trip actions for an icon keyboard, pairing each numeric code with a
 * localized label and a drawable. Codes 0 to 9 match the cases in
 * ModelActionANTT.idTranslateStopMotive, so a stored stop code turns back into the same label.
 * Code 10 reaches that getter's else branch, which gives the same anttOutro label. The list is
 * rebuilt from the given Context on every call, so the labels follow that Context's resources.
 */
package br.com.selrotra.abmcontrol.factory

import android.content.Context

import br.com.selrotra.abmcontrol.R
import br.com.selrotra.abmcontrol.model.ModelActionAnttKeyboard

class FactoryIconActionAntt {
    companion object {
        /**
         * Returns twelve entries in a fixed order. The last entry carries -1, outside the 0 to 10
         * range of the stop codes, with the anttFinalizarViagem label and the ic_finish icon.
         * Callers that match on the id rather than on list position are unaffected if the order
         * changes.
         */
        fun getListActionAntt(context: Context): List<ModelActionAnttKeyboard> {
            return listOf(
                ModelActionAnttKeyboard(
                    0,
                    context.getString(R.string.anttParadaProgramada),
                    R.drawable.ic_stopwatch
                ),
                ModelActionAnttKeyboard(
                    1,
                    context.getString(R.string.anttSolicitacaoPassageiro),
                    R.drawable.ic_passenger_request
                ),
                ModelActionAnttKeyboard(
                    2,
                    context.getString(R.string.anttSolicitacaoMotorista),
                    R.drawable.ic_driver_request
                ),
                ModelActionAnttKeyboard(
                    3,
                    context.getString(R.string.anttSolicitacaoExterna),
                    R.drawable.ic_external_request
                ),
                ModelActionAnttKeyboard(
                    4,
                    context.getString(R.string.anttParadaFiscalizacao),
                    R.drawable.ic_fiscalization
                ),
                ModelActionAnttKeyboard(
                    5,
                    context.getString(R.string.anttAcidenteVia),
                    R.drawable.ic_road_accident
                ),
                ModelActionAnttKeyboard(
                    6,
                    context.getString(R.string.anttAcidenteVeiculo),
                    R.drawable.ic_vehicle_accident
                ),
                ModelActionAnttKeyboard(
                    7,
                    context.getString(R.string.anttAcidentePassageiro),
                    R.drawable.ic_passager_accident
                ),
                ModelActionAnttKeyboard(
                    8,
                    context.getString(R.string.anttDefeitoVeiculo),
                    R.drawable.ic_vehicle_problems
                ),
                ModelActionAnttKeyboard(
                    9,
                    context.getString(R.string.anttTrocaProgramada),
                    R.drawable.ic_swap_vehicle
                ),
                ModelActionAnttKeyboard(
                    10,
                    context.getString(R.string.anttOutro),
                    R.drawable.ic_other
                ),
                ModelActionAnttKeyboard(
                    -1,
                    context.getString(R.string.anttFinalizarViagem),
                    R.drawable.ic_finish
                )
            )
        }
    }
}
