/*
 * Attaches text listeners to an EditText: one forwards every change at once, the other waits for a
 * pause in typing before forwarding.
 */
package br.com.selrotra.abmcontrol.extension

import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * textTyped and the runnable are shared across keystrokes, so the delegate gets the latest text;
 * Handler() binds to the calling thread's Looper, so call this on the main thread.
 */
fun EditText.debounce(delegate: (String) -> Unit) {
    var textTyped: String = ""
    val runnable = Runnable {
        delegate(textTyped)
    }

    val handler = Handler()
    this.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Each keystroke cancels the pending call, so the delegate fires once, 1000 ms after
            // the last change, and only if the text has at least 3 characters; shortening it below
            // 3 just cancels.
            handler.removeCallbacks(runnable)
            textTyped = s.toString()

            if (s != null && s.length >= 3) {
                handler.postDelayed(runnable, 1000)
            }
        }
    })
}

fun EditText.onChangeText(delegate: (String) -> Unit) {

    this.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(
            s: CharSequence?,
            start: Int,
            before: Int,
            count: Int
        ) {
            delegate(s.toString())
        }
    })
}
