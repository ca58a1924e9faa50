/*
 * Groups work-day action codes into five titled sections for an icon keyboard. Each section is a
 * ModelActionListWorkDay holding a heading and a mutable list of ModelActionWorkDayKeyboard
 * buttons. Every code offered here has the same label in ModelActionWorkDay.idTranslateMotive, so
 * a recorded id turns back into the label that was on its button. Codes 14 and 19 have labels
 * there but no button here.
 */
package br.com.selrotra.abmcontrol.factory

import android.content.Context

import br.com.selrotra.abmcontrol.R
import br.com.selrotra.abmcontrol.model.ModelActionListWorkDay
import br.com.selrotra.abmcontrol.model.ModelActionWorkDayKeyboard

class FactoryIconActionWorkDay {

    companion object {

        /**
         * Creates new lists on each call, so a caller may add or remove buttons without affecting
         * later calls. Codes within a section are not sorted: the vehicle section holds 2, 3, 7
         * and 13.
         */
        fun getActionListWorkDay(context: Context): MutableList<ModelActionListWorkDay> {

            // The heading reuses the workDayCarga string, which is also the label of the section's
            // first button, code 4.
            val cargaDescricao = context.getString(R.string.workDayCarga)
            val cargaAcao = mutableListOf(
                ModelActionWorkDayKeyboard(
                    4,
                    context.getString(R.string.workDayCarga),
                    R.drawable.ic_carga
                ),
                ModelActionWorkDayKeyboard(
                    5,
                    context.getString(R.string.workDayDescarga),
                    R.drawable.ic_descarga
                ),
                ModelActionWorkDayKeyboard(
                    6,
                    context.getString(R.string.workDayEspera),
                    R.drawable.ic_espera
                )
            )

            // Personal section holds codes 8 and 9 only.
            val pessoalDescricao = context.getString(R.string.workDayPessoal)
            val pessoalAcao = mutableListOf(
                ModelActionWorkDayKeyboard(
                    8,
                    context.getString(R.string.workDayRefeicao),
                    R.drawable.ic_refeicao
                ),
                ModelActionWorkDayKeyboard(
                    9,
                    context.getString(R.string.workDayDescanso),
                    R.drawable.ic_descanso
                )
            )

            val transitoDescricao = context.getString(R.string.workDayTransito)
            // Code 12 reuses ic_fiscalization, the same drawable as ANTT code 4 in
            // FactoryIconActionAntt. Codes 11, 13 and 16 are skipped between 10 and 17 because
            // they belong to other sections or have no button.
            val transitoAcao = mutableListOf(
                ModelActionWorkDayKeyboard(
                    10,
                    context.getString(R.string.workDayTransitoLento),
                    R.drawable.ic_transito_lento
                ),
                ModelActionWorkDayKeyboard(
                    12,
                    context.getString(R.string.workDayPolicia),
                    R.drawable.ic_fiscalization
                ),
                ModelActionWorkDayKeyboard(
                    17,
                    context.getString(R.string.workDayEmergencia),
                    R.drawable.ic_emergencia
                ), ModelActionWorkDayKeyboard(
                    18,
                    context.getString(R.string.workDayParada),
                    R.drawable.ic_stop
                )
            )

            val veiculoDescricao = context.getString(R.string.workDayVeiculos)
            // Code 13 shares ic_vehicle_problems with ANTT code 8, so the two keyboards show the
            // same icon for these actions.
            val veiculoAcao = mutableListOf(
                ModelActionWorkDayKeyboard(
                    2,
                    context.getString(R.string.workDayManobra),
                    R.drawable.ic_manobras
                ),
                ModelActionWorkDayKeyboard(
                    3,
                    context.getString(R.string.workDayManutencao),
                    R.drawable.ic_manutencao
                ),
                ModelActionWorkDayKeyboard(
                    7,
                    context.getString(R.string.workDayAbastecer),
                    R.drawable.ic_gasolina
                ),
                ModelActionWorkDayKeyboard(
                    13,
                    context.getString(R.string.workDayPane),
                    R.drawable.ic_vehicle_problems
                )
            )

            val viagemDescricao = context.getString(R.string.workDayViagem)
            // Holds a single button, code 11, using ic_finish, the same icon as the ANTT entry -1.
            val viagemAcao = mutableListOf(
                ModelActionWorkDayKeyboard(
                    11,
                    context.getString(R.string.workDayFimJornada),
                    R.drawable.ic_finish
                )
            )

            // Sections are returned in this order: load, personal, traffic, vehicle, trip.
            return mutableListOf(
                ModelActionListWorkDay(cargaDescricao, cargaAcao),
                ModelActionListWorkDay(pessoalDescricao, pessoalAcao),
                ModelActionListWorkDay(transitoDescricao, transitoAcao),
                ModelActionListWorkDay(veiculoDescricao, veiculoAcao),
                ModelActionListWorkDay(viagemDescricao, viagemAcao)
            )
        }

    }

}
