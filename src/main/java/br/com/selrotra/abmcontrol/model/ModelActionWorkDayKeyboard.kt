/*
 * One work-day button. Every field is nullable, and description and idIcon default to null.
 */
package br.com.selrotra.abmcontrol.model

class ModelActionWorkDayKeyboard(
    val id: Int?,
    val description: String? = null,
    val idIcon: Int? = null
)
