/*
 * One titled section of work-day buttons, as built by FactoryIconActionWorkDay.
 */
package br.com.selrotra.abmcontrol.model

class ModelActionListWorkDay(
    val description: String,
    val action: MutableList<ModelActionWorkDayKeyboard>
)
