/*
 * Pairs an ANTT action code with its label and drawable for a button.
 */
package br.com.selrotra.abmcontrol.model

class ModelActionAnttKeyboard(val id: Int, val description: String, val idIcon: Int)
