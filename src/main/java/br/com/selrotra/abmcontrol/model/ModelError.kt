/*
 * Serializable pair of an error code and its description; dataError returns error.
 */
package br.com.selrotra.abmcontrol.model

import java.io.Serializable

class ModelError(
    val error: String,
    val error_description: String
) : Serializable {
    val dataError: String
        get() = error
}
