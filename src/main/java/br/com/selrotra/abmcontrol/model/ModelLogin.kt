/*
 * Holds a username and password pair, both read-only once constructed.
 */
package br.com.selrotra.abmcontrol.model

class ModelLogin(
    val usuario: String,
    val senha: String)
