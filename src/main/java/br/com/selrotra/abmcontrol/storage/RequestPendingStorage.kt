/*
 * Persists a queue of pending network requests under one key. Gson writes the whole list, and
 * org.json reads it back into the four request classes. Each change reads the full list, alters
 * it, and commits it back. getFirstItem only looks at the head, and removeFirstItem must be called
 * to drop it. addFirstRequestList puts a request back in front, and addRequestList appends at the
 * end.
 */
package br.com.selrotra.abmcontrol.storage

import android.content.Context
import android.util.Log
import br.com.selrotra.abmcontrol.constant.RequestType
import br.com.selrotra.abmcontrol.model.ModelRequest
import br.com.selrotra.abmcontrol.network.request.RequestPostEndTripAntt
import br.com.selrotra.abmcontrol.network.request.RequestPostEndTripWorkDay
import br.com.selrotra.abmcontrol.network.request.RequestPostSendStopTripAntt
import br.com.selrotra.abmcontrol.network.request.RequestPostStopTripWorkDay
import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONObject

class RequestPendingStorage(val context: Context) : PreferencesStorage(context) {

    private val keyRequestPending = "requestPending"

    /**
     * Rebuilds typed requests from the JSON that Gson wrote. Each object's type field picks the
     * class, and the field names read below must match the property names Gson wrote for those
     * classes. An object whose type matches none of the four is skipped, so the next save drops it
     * for good. A missing field throws JSONException, except the coordinates: Gson leaves a null one
     * out, and it is read back as null.
     */
    private fun getListRequestPending(): MutableList<ModelRequest> {
        val json = getPreferences().getString(keyRequestPending, "[]")

        val listRequest = mutableListOf<ModelRequest>()

        // With no saved key, the "[]" default parses to an empty array, and an empty list is
        // returned.
        val jsonArray = JSONArray(json)

        if (jsonArray.length() > 0) {
            for (i in 0 until jsonArray.length()) {
                // Each element is turned back into text and parsed again as a standalone
                // JSONObject before its fields are read.
                val item = jsonArray.get(i).toString()
                val jsonObject = JSONObject(item)

                val type = jsonObject.getString("type")

                // The stored type string is compared with the toString form of each RequestType
                // constant. The first match decides how the object is read.
                if (type == RequestType.ANTT_SEND_STOP.toString()) {
                    val idTrip = jsonObject.getString("idTrip")
                    val timestamp = jsonObject.getLong("timestampGenerated")
                    val id = jsonObject.getInt("idStopMotive")

                    listRequest.add(RequestPostSendStopTripAntt(idTrip, timestamp, id))
                } else if (type == RequestType.ANTT_END_TRIP.toString()) {
                    val idTrip = jsonObject.getString("idTrip")
                    val timestampAtual = jsonObject.getLong("timestampGenerated")

                    listRequest.add(RequestPostEndTripAntt(idTrip, timestampAtual))
                } else if (type == RequestType.WORK_DAY_SEND_STOP.toString()) {
                    val idTrip = jsonObject.getString("idTrip")
                    // The action id comes from the field named "id", while the ANTT stop reads its
                    // id from "idStopMotive".
                    val idAction = jsonObject.getInt("id")
                    val latitude = jsonObject.optString("latitude", null)
                    val longitude = jsonObject.optString("longitude", null)
                    // The work-day types read "timestamp", while the ANTT types read
                    // "timestampGenerated", matching the property names in each class.
                    val timestamp = jsonObject.getLong("timestamp")
                    val motivo = jsonObject.getString("motivo")

                    val request = RequestPostStopTripWorkDay(idTrip, idAction, latitude, longitude, timestamp, motivo)
                    listRequest.add(request)
                    Log.e("BRAVO", "acao ${request.id}")
                } else if (type == RequestType.WORK_DAY_END_TRIP.toString()) {
                    val idTrip = jsonObject.getString("idTrip")
                    val timestamp = jsonObject.getLong("timestamp")
                    val latitude = jsonObject.optString("latitude", null)
                    val longitude = jsonObject.optString("longitude", null)

                    listRequest.add(RequestPostEndTripWorkDay(idTrip, timestamp, latitude, longitude))
                }
            }
        }

        return listRequest
    }

    fun saveListRequest(listRequest: MutableList<ModelRequest>) {
        // The whole list replaces the stored value. The objects must be Gson-written with the
        // fields getListRequestPending reads, or they are lost or throw on the next read.
        val json = Gson().toJson(listRequest)

        val editor = getEditor()
        editor.putString(keyRequestPending, json)
        editor.commit()
    }

    fun getFirstItem(): ModelRequest? {
        // Each call reparses the full stored list. It returns the head, or null when nothing is
        // recognized or stored.
        return getListRequestPending().let {
            if (it.size > 0) {
                it[0]
            } else {
                null
            }
        }
    }

    fun removeFirstItem() {
        val listRequestPending = getListRequestPending()

        // On an empty queue nothing is written. Otherwise the shortened list, possibly "[]",
        // replaces the old one.
        if (listRequestPending.size > 0) {
            listRequestPending.removeAt(0)

            saveListRequest(listRequestPending)
        }
    }

    fun addRequestList(request: ModelRequest) {
        val listRequest = getListRequestPending()

        listRequest.add(request)

        saveListRequest(listRequest)
    }

    fun addFirstRequestList(request: ModelRequest) {
        val listRequest = getListRequestPending()

        // Index 0 makes this request the next one getFirstItem returns, ahead of everything
        // already queued.
        listRequest.add(0, request)

        saveListRequest(listRequest)
    }

    fun hasRequestPending(): Boolean {
        // Only the raw string is checked, without parsing. A removed key gives null, and a list
        // saved empty is exactly "[]", so both count as no pending requests.
        val json = getPreferences().getString(keyRequestPending, null)

        return json != null && json != "[]"
    }

    fun quantityRequestPending(): Int {
        // The count covers only entries whose type getListRequestPending recognizes.
        return getListRequestPending().size
    }

    fun deleteRequestsPending() {
        val editor = getEditor()
        // After removal, hasRequestPending is false and every read yields an empty list.
        editor.remove(keyRequestPending)
        editor.commit()
    }

}
