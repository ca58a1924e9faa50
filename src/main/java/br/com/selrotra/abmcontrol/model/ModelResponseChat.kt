/*
 * Pairs a chat id with its message list, which can be replaced.
 */
package br.com.selrotra.abmcontrol.model

class ModelResponseChat(
    val id: String,
    var mensagens: MutableList<ModelMessageChat>)
