package br.com.selrotra.abmcontrol.mqtt

import android.app.Activity

import okhttp3.HttpUrl.Companion.toHttpUrl

import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

/**
 * One MQTT connection to the chat broker on port 1883. The system property "abm.server" (a url)
 * points it at another host; without it the app's own host is used.
 */
class MqttService(private val activity: Activity) {

    private val host = System.getProperty("abm.server")?.toHttpUrl()?.host ?: "api.chat-service.example"
    private val client = MqttAsyncClient("tcp://$host:1883", MqttAsyncClient.generateClientId(), MemoryPersistence())
    private var callback: ClientMqttCallback? = null

    /**
     * Replaces any earlier callback. Messages are handed over on the activity's UI thread, since
     * receivers update views.
     */
    fun addCallback(callback: ClientMqttCallback) {
        this.callback = callback
        client.setCallback(object : MqttCallbackExtended {
            override fun connectComplete(reconnect: Boolean, serverURI: String?) {
                callback.connectComplete(reconnect, serverURI)
            }

            override fun messageArrived(topic: String?, message: MqttMessage?) {
                activity.runOnUiThread { callback.messageArrived(topic, message) }
            }

            override fun connectionLost(cause: Throwable?) {
                callback.connectionLost(cause)
            }

            override fun deliveryComplete(token: IMqttDeliveryToken?) {
                callback.deliveryComplete(token)
            }
        })
    }

    /**
     * After a first success, a lost connection is restored by paho on its own.
     */
    fun connect() {
        val options = MqttConnectOptions().apply { isAutomaticReconnect = true }
        client.connect(options, null, object : IMqttActionListener {
            override fun onSuccess(asyncActionToken: IMqttToken?) {
                callback?.onConnectionSuccess(asyncActionToken)
            }

            override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                callback?.onConnectionFailure(asyncActionToken, exception)
            }
        })
    }

    fun subscribe(topic: String, listener: IMqttActionListener) {
        client.subscribe(topic, 1, null, listener)
    }

    fun unsubscribe(topic: String, listener: IMqttActionListener) {
        client.unsubscribe(topic, null, listener)
    }

    fun disconnect() {
        client.disconnect()
    }
}
