package br.com.selrotra.abmcontrol.constant

/**
 * The name is the HTTP method: toString() is passed as is to okhttp's Request.Builder.method.
 */
enum class RequestMethod {
    GET,
    POST,
    PUT,
    DELETE
}
