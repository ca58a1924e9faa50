/*
 * Subscribes the current user to one chat MQTT topic and passes each incoming message, parsed from
 * JSON into ModelMessageChat, to a function the caller supplies. connect() creates an MqttService,
 * registers the callbacks and subscribes only after the connection succeeds. disconnect()
 * unsubscribes from the same topic and closes the connection, but acts only if connect() has
 * already created the service. Both methods swallow any exception.
 */
package br.com.selrotra.abmcontrol.mqtt

import android.app.Activity
import android.util.Log

import br.com.selrotra.abmcontrol.model.ModelMessageChat
import br.com.selrotra.abmcontrol.storage.UserStorage

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttMessage

class NewChatUpdateService(val activity: Activity, val subtopic: String) {

    private lateinit var mqttService : MqttService
    /**
     * Read at construction; the !! throws if no user is stored, so the object cannot be built
     * without one.
     */
    val idUsuario = UserStorage(activity).getUser()!!.id
    /**
     * For example, user id 7 and subtopic "room" give "/chat/7/room"; disconnect() unsubscribes
     * from this same value.
     */
    val topic = "/chat/"+idUsuario+"/"+subtopic

    fun connect(callback: (model: ModelMessageChat) ->Unit){
        try {
            // Each call builds a new MqttService and overwrites the field that disconnect() later
            // uses.
            mqttService = MqttService(activity)
            mqttService.addCallback(object : ClientMqttCallback{
                override fun connectionLost(cause: Throwable?) {
                    Log.e("HUSS", "Connection Lost "+cause)
                }

                override fun messageArrived(topic: String?, message: MqttMessage?) {
                    Log.e("HUSS", "MEnsagem recebida")
                    message?.let {
                        // The payload's string form is parsed as JSON; this runs later in the MQTT
                        // callback, outside connect()'s try, so a parse error is not caught there.
                        val data: ModelMessageChat = Gson().fromJson<ModelMessageChat>(
                            it.toString(),
                            object : TypeToken<ModelMessageChat>() {}.type
                        )
                        callback(data)
                    }
                }

                override fun deliveryComplete(token: IMqttDeliveryToken?) {
                    Log.e("HUSS", "Delivery Complete "+token)
                }

                override fun onConnectionSuccess(asyncActionToken: IMqttToken?) {
                    // Subscribing waits for the connection-success callback, so it is never
                    // attempted on an unconnected client.
                    mqttService.subscribe(topic, object : IMqttActionListener{
                        override fun onSuccess(asyncActionToken: IMqttToken?) {
                            Log.e("HUSS", "Inscrito no Topico "+topic)
                        }

                        override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                            Log.e("HUSS", "Falha na incricao do Topico "+topic)
                        }

                    })
                }

                override fun onConnectionFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    Log.e("HUSS", "On Connection Failure "+exception)
                }

                override fun connectComplete(reconnect: Boolean, serverURI: String?) {
                    Log.e("HUSS", "Conexao Completa")
                }

            })
            // Called after addCallback so the connection events reach the listener registered
            // above.
            mqttService.connect()

        } catch (e: Exception) {

        }
    }

    fun disconnect(){
        try {
            // Only when connect() has created the service
            if (this::mqttService.isInitialized) {
                mqttService.let {
                    it.unsubscribe(topic, object : IMqttActionListener{
                        override fun onSuccess(asyncActionToken: IMqttToken?) {
                            Log.e("HUSS", "Sucesso para desconectar do Topico "+topic)
                        }

                        override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                            Log.e("HUSS", "Falha para desconectar do Topico "+topic)
                        }

                    })
                    // Issued right after unsubscribe, without waiting for that listener to report.
                    it.disconnect()

                }
            }
        } catch (e: Exception) {

        }
    }
}
