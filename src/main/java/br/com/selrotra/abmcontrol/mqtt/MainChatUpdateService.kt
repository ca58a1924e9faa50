/*
 * Watches a per-user MQTT chat topic and reports incoming messages. The constructor reads the
 * stored user's id and builds the topic from it. connect creates an MqttService, registers a
 * callback and then connects. Once the connection succeeds, the callback subscribes to the topic,
 * and each non-null message then triggers the caller's callback. disconnect unsubscribes and
 * closes the connection, but only if connect has already created the service.
 */
package br.com.selrotra.abmcontrol.mqtt

import android.app.Activity
import android.util.Log
import br.com.selrotra.abmcontrol.storage.UserStorage
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttMessage

class MainChatUpdateService(val activity: Activity) {

    private lateinit var mqttService: MqttService
    val idUsuario: String

    init {
        val userStorage = UserStorage(activity)
        val user = userStorage.getUser()

        // The !! throws if no user is stored, so the object cannot be built before a user has been
        // saved.
        idUsuario = user!!.id
    }

    /**
     * This must stay after the init block, because initializers run in declaration order. For id
     * "42" this gives "/chat/42/#", where '#' matches every subtopic under /chat/42.
     */
    private val topic: String = "/chat/$idUsuario/#"

    fun connect(callback: (Boolean) -> Unit) {
        try {
            // Each call to connect creates a new service and replaces the reference held from any
            // earlier call.
            mqttService = MqttService(activity)

            mqttService.addCallback(object : ClientMqttCallback {
                override fun connectComplete(reconnect: Boolean, serverURI: String?) {
                    Log.e("HUSS", "Conexao Completa")
                }

                override fun messageArrived(topic: String?, message: MqttMessage?) {
                    if (message != null) {
                        // Only true is ever passed to the callback; the topic and the message
                        // content are not forwarded.
                        callback(true)
                    }
                }

                override fun connectionLost(cause: Throwable?) {
                    Log.e("HUSS", "Connection Lost $cause")
                }

                override fun deliveryComplete(token: IMqttDeliveryToken?) {
                    Log.e("HUSS", "Delivery Complete $token")
                }

                // The subscription is made from inside the success callback, so the topic is only
                // subscribed once a connection exists.
                override fun onConnectionSuccess(asyncActionToken: IMqttToken?) {
                    // inscreve no topico que recebe as mensagens do servidor
                    mqttService.subscribe(topic, object : IMqttActionListener {
                        override fun onSuccess(asyncActionToken: IMqttToken?) {
                            Log.e("HUSS", "Inscrito no Topico $topic")
                        }

                        override fun onFailure(
                            asyncActionToken: IMqttToken?,
                            exception: Throwable?
                        ) {
                            Log.e("HUSS", "Falha na incricao do Topico $topic")
                        }
                    })
                }

                override fun onConnectionFailure(
                    asyncActionToken: IMqttToken?,
                    exception: Throwable?
                ) {
                    Log.e("HUSS", "On Connection Failure $exception")
                }
            })

            mqttService.connect()
        } catch (e: Exception) {
        }
    }

    fun disconnect() {
        try {
            // Returns early if connect was never called, since reading an uninitialized lateinit
            // property would throw.
            if (!::mqttService.isInitialized) {
            return
            }
            mqttService.unsubscribe(topic, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    Log.e("HUSS", "Sucesso para desconectar do Topico $topic")
                }

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    Log.e("HUSS", "Falha para desconectar do Topico $topic")
                }

            })
            // This runs right after the unsubscribe request, without waiting for its listener to
            // report a result.
            mqttService.disconnect()
        } catch (e: Exception) {
        }
    }
}
