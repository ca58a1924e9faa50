/*
 * Asks the user for a free-text reason and passes it to a callback when the confirm button is
 * pressed. Callers configure the dialog through chained setters that only store values. onCreate
 * reads those values once, so the setters must be called before the dialog is first shown. The
 * confirm button starts disabled unless setActivePositiveButton was called, is disabled again when
 * the input starts empty, and then follows the text length against minLength while the user types.
 * Cancel only closes the dialog and never calls the callback.
 */
package br.com.selrotra.abmcontrol.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import br.com.selrotra.abmcontrol.R
import br.com.selrotra.abmcontrol.extension.onChangeText

class DialogStopMotive(context: Context) : Dialog(context) {

    private var callback: ((String) -> Unit)? = null
    private var labelNegativeButton: String? = null
    private var labelPositiveButton: String? = null
    /**
     * Initial enabled state of the confirm button; setupEditText can still turn it off when the
     * input is empty.
     */
    private var activePositiveButton = false
    private var hintInput: String? = null
    private var textInput: String? = null
    /**
     * Null means no length filter is installed on the input.
     */
    private var maxLength: Int? = null
    /**
     * Typed text shorter than this keeps the confirm button disabled.
     */
    private var minLength: Int = 1
    private var message: String? = null
    private var title: String? = null
    private var visibleEditText: Boolean = true


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_stop_motive)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        setupNegativeButton()
        setupPositiveButton()
        // Must run after setupPositiveButton, because its empty-text check overrides the enabled
        // state that method sets.
        setupEditText()
        setupMessage()
        setupTitle()
    }

    fun setMaxLength(maxLength: Int): DialogStopMotive {
        this.maxLength = maxLength
        return this
    }

    fun setMinLength(minLength: Int): DialogStopMotive {
        this.minLength = minLength
        return this
    }

    fun setLabelPositiveButton(title: String): DialogStopMotive {
        labelPositiveButton = title
        return this
    }

    fun setLabelNegativeButton(title: String): DialogStopMotive {
        labelNegativeButton = title
        return this
    }


    fun setCallback(callback: (String) -> Unit): DialogStopMotive {
        this.callback = callback
        return this
    }

    fun setHintInput(hint: String): DialogStopMotive {
        hintInput = hint
        return this
    }

    fun setTextInput(text: String): DialogStopMotive {
        textInput = text
        return this
    }

    fun setMessage(message: String): DialogStopMotive {
        this.message = message
        return this
    }

    /**
     * Overloads Dialog.setTitle with a String parameter and only stores the value. setupTitle
     * writes it into the layout's own title view, since the window title bar is removed.
     */
    fun setTitle(title: String): DialogStopMotive {
        this.title = title
        return this
    }

    fun setActivePositiveButton(): DialogStopMotive {
        activePositiveButton = true
        return this
    }

    fun setInvisibleEdit(): DialogStopMotive{
        visibleEditText = false
        return this
    }

    /**
     * A null title clears the title text view.
     */
    private fun setupTitle(): DialogStopMotive {
        findViewById<TextView>(R.id.dialogStopMotivTitle)?.text = title
        return this
    }

    private fun setupMessage() {
        if (message.isNullOrBlank()) {
            findViewById<TextView>(R.id.dialogStopMotivMessage).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.dialogStopMotivMessage).visibility = View.VISIBLE
            findViewById<TextView>(R.id.dialogStopMotivMessage).text = message
        }

    }

    private fun setupEditText() {
        findViewById<EditText>(R.id.dialogStopMotivEditText).hint = hintInput
        findViewById<EditText>(R.id.dialogStopMotivEditText).visibility =
            if (visibleEditText) View.VISIBLE else View.GONE



        // The preset text is written before the length filter below is installed, so it is not cut
        // to maxLength.
        textInput?.let {
            findViewById<EditText>(R.id.dialogStopMotivEditText).setText(it)
        }

        if (maxLength != null) {
            findViewById<EditText>(R.id.dialogStopMotivEditText).filters = arrayOf(
                InputFilter.LengthFilter(
                    maxLength!!
                )
            )
        }

        // Sets the starting state from the current text, because the change listener is attached
        // only afterwards.
        if (findViewById<EditText>(R.id.dialogStopMotivEditText).text.isNullOrEmpty()) {
            findViewById<Button>(R.id.dialogStopMotivBtnOk).isEnabled = false
            findViewById<Button>(R.id.dialogStopMotivBtnOk).alpha = 0.3f
        }

        findViewById<EditText>(R.id.dialogStopMotivEditText).onChangeText {
            // With minLength 3, typing "ab" (length 2) keeps the button disabled at 30% opacity,
            // while "abc" enables it at full opacity.
            if (it.isEmpty() || it.length < minLength) {
                findViewById<Button>(R.id.dialogStopMotivBtnOk).isEnabled = false
                findViewById<Button>(R.id.dialogStopMotivBtnOk).alpha = 0.3f
                return@onChangeText
            }
            findViewById<Button>(R.id.dialogStopMotivBtnOk).isEnabled = true
            findViewById<Button>(R.id.dialogStopMotivBtnOk).alpha = 1f
        }
    }

    private fun setupPositiveButton() {
        findViewById<Button>(R.id.dialogStopMotivBtnOk).apply {
            alpha = if (activePositiveButton) 1f else 0.3f
            isEnabled = activePositiveButton
            text = labelPositiveButton
            setOnClickListener {
                // Reads the field at click time, so the callback receives exactly the text shown
                // when confirm is pressed.
                val motive = this@DialogStopMotive.findViewById<EditText>(R.id.dialogStopMotivEditText).text.toString()
                callback?.invoke(motive)
                // Dismisses only after the callback returns, so the callback runs while the dialog
                // is still showing.
                dismiss()
            }
        }
    }

    private fun setupNegativeButton() {
        findViewById<Button>(R.id.dialogStopMotivBtnCancel).apply {
            text = labelNegativeButton
            setOnClickListener {
                dismiss()
            }
        }
    }

}
