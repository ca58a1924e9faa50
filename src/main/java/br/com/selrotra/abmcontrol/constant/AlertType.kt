/*
 * Two kinds of alert: success and error, with no other values.
 */
package br.com.selrotra.abmcontrol.constant

enum class AlertType {
    SUCCESS,
    ERROR
}
