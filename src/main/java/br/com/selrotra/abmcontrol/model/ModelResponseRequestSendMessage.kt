/*
 * Holds a generated timestamp kept as a string, plus an optional image.
 */
package br.com.selrotra.abmcontrol.model

class ModelResponseRequestSendMessage(val timestampGerado: String,
                                      val image: String?)
