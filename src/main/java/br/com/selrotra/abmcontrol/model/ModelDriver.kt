/*
 * Serializable driver record with a trip flag and an optional driver id.
 */
package br.com.selrotra.abmcontrol.model

import java.io.Serializable

class ModelDriver(val id: Int,
                  val nome: String,
                  val id_motorista: Int?,
                  val emViagem: Boolean): Serializable {
    val codeNome: String
        get() = nome

    /**
     * Uses !!, so reading this throws NullPointerException whenever id_motorista is null; check
     * id_motorista first.
     */
    val codeIdDriver: Int
        get() = id_motorista!!
}
