/*
 * Keeps token data in private snake_case fields and exposes them through camelCase properties;
 * only expiresIn and scope can change after construction, and refresh_token is readable under both
 * names.
 */
package br.com.selrotra.abmcontrol.model

class ModelToken(private val access_token: String,
                 private var expires_in: Long,
                 private val token_type: String,
                 var scope: String,
                 val refresh_token: String) {

    val accessToken: String
        get() = access_token

    /**
     * The setter writes straight to expires_in, so the getter and the setter share that one field.
     */
    var expiresIn: Long
        get() = expires_in
        set(expiresIn) {
            this.expires_in = expiresIn
        }

    val tokenType: String
        get() = token_type

    val refreshToken: String
        get() = refresh_token

    /**
     * Is false only when both tokens are null, which their non-null types rule out unless the
     * object is filled without running the constructor.
     */
    val isAuthenticate: Boolean
        get() = !(access_token == null && refresh_token == null)

}
