package br.com.selrotra.abmcontrol.mqtt

import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended

/**
 * Paho's client events plus the result of MqttService.connect(). messageArrived comes on the UI
 * thread; the others on paho's threads.
 */
interface ClientMqttCallback : MqttCallbackExtended {

    fun onConnectionSuccess(asyncActionToken: IMqttToken?)

    fun onConnectionFailure(asyncActionToken: IMqttToken?, exception: Throwable?)
}
