/*
 * Carries an optional description and an optional image, both nullable and read-only.
 */
package br.com.selrotra.abmcontrol.model

class ModelGroupDescriptionPhoto(
    val descricao: String?,
    val imagem: String?
)
