/*
 * Response envelope: a status flag plus optional JSON data, message, tag and total.
 */
package br.com.selrotra.abmcontrol.model

import org.json.JSONObject

class ModelResponseRequest(val status: Boolean,
                           val data: JSONObject?,
                           val msg: String?,
                           val tag: String?,
                           val total: Int?)
