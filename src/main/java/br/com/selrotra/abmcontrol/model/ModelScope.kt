/*
 * Immutable pair of a numeric scope id and its description text.
 */
package br.com.selrotra.abmcontrol.model

class ModelScope(
        val id: Int,
        val description: String
)
