/*
 * Holds one serializable assistant entry whose selection flag and count can change after it is
 * built.
 */
package br.com.selrotra.abmcontrol.model

import java.io.Serializable

class ModelAssistent(val id: Int,
                     val nome: String,
                     val ddi: Int?,
                     val telephoneNumber: Int?,
                     var selecionado: Boolean,
                     var countAssistent: Int): Serializable {
    /**
     * Read-only alias that returns nome unchanged.
     */
    val data: String
        get() = nome
}
