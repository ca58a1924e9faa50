/*
 * Serializable chat message with origin, type, optional text, timestamp, read flag and image.
 */
package br.com.selrotra.abmcontrol.model

import java.io.Serializable

/**
 * dataLabel defaults to an empty string and, like image, can be reassigned after construction, so
 * a label can be filled in later.
 */
class ModelMessageChat(val origem: Int,
                       val tipo: Int,
                       val texto: String?,
                       val descricaoOrigem: String?,
                       val data: Long?,
                       val lida: Boolean?,
                       var dataLabel: String = "",
                       var image: String?): Serializable
