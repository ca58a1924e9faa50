/*
 * Immutable contact record; foto, ddi and numeroCelular default to null when omitted.
 */
package br.com.selrotra.abmcontrol.model

class ModelContact(val id: Int,
                   val hash: String,
                   val nome: String,
                   val foto: String? = null,
                   val ddi: String? = null,
                   val numeroCelular: String? = null)
