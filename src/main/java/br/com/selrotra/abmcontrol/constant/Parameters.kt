package br.com.selrotra.abmcontrol.constant

/**
 * Intent extra keys for the results of the selection screens. The key is the name, via
 * toString().
 */
enum class Parameters {
    VEHICLE,
    ASSISTENT
}
