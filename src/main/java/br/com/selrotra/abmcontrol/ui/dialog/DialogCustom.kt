/*
 * Configurable dialog with a title, an optional message, an optional text input and two buttons.
 * Chained setters store settings in fields, and onCreate applies them to the views, so setters
 * must run before the dialog is first shown. The OK button starts disabled unless
 * setActivePositiveButton was called, and typing enables it once the text reaches minLength.
 * Pressing OK passes the input text to the callback and dismisses the dialog, while Cancel only
 * dismisses.
 */
package br.com.selrotra.abmcontrol.ui.dialog

import android.content.Context
import android.os.Bundle
import android.text.InputFilter
import android.app.Dialog
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import br.com.selrotra.abmcontrol.R
import br.com.selrotra.abmcontrol.extension.onChangeText

/**
 * Classe para abrir dialog customizado, constando edittext e 2 botôes.
 */
class DialogCustom(
    context: Context
) : Dialog(context) {

    /**
     * Sets only the OK button's starting state; after that, the text listener in setupEditText
     * decides it.
     */
    private var activePositiveButton = false
    /**
     * Null means no length filter is installed on the input.
     */
    private var maxLength: Int? = null
    private var visibleEditText = true
    /**
     * With the default of 3, typing "ab" keeps OK disabled and "abc" enables it.
     */
    private var minLength = 3
    /**
     * Null labels are still assigned as button text, replacing whatever text the layout gave the
     * buttons.
     */
    private var labelPositiveButton: String? = null
    private var labelNegativeButton: String? = null
    private var callback: ((value: String) -> Unit)? = null
    private var hintInput: String? = null
    private var textInput: String? = null
    private var title: String? = null
    private var message: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_custom)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        setupNegativeButton()
        // Runs before setupEditText, so OK's first state comes from activePositiveButton and not
        // from the length of any preset text.
        setupPositiveButton()
        setupEditText()
        setupMessage()
        setupTitle()
    }

    /**
     * Define o tamanho máximo dos caratere do campo.
     */
    fun setMaxLength(maxLength: Int): DialogCustom = apply { this.maxLength = maxLength }

    /**
     * Define o tamanho mínimo do caratee do campo para habilitar o botão.
     */
    fun setMinLength(minLength: Int): DialogCustom = apply { this.minLength = minLength }

    /**
     * Texto do botão positivo.
     */
    fun setLabelPositiveButton(title: String): DialogCustom = apply { labelPositiveButton = title }

    /**
     * Texto do botão negativo.
     */
    fun setLabelNegativeButton(title: String): DialogCustom = apply { labelNegativeButton = title }

    /**
     * Método de reposta "callback" do botão positivo emitindo o conteúdo do EditText por parâmetro
     */
    fun setCallback(callback: (value: String) -> Unit): DialogCustom = apply { this.callback = callback }

    /**
     * Define o texto "HINT" do EditText.
     */
    fun setHintInput(hint: String): DialogCustom = apply { hintInput = hint }

    /**
     * Define o texto "TEXT" do EditText.
     */
    fun setTextInput(text: String): DialogCustom = apply { textInput = text }

    /**
     * Define a Messagem/"label" do dialog.
     * Campo de texto abaixo do título do dialog
     */
    fun setMessage(message: String): DialogCustom = apply { this.message = message }

    /**
     * Define o título do dialog.
     */
    fun setTitle(title: String): DialogCustom = apply { this.title = title }

    /**
     * Ativa o button positivo
     */
    fun setActivePositiveButton(): DialogCustom = apply { activePositiveButton = true }

    /**
     * Esconde o EditText.
     */
    fun setInvisibleEdit(): DialogCustom = apply { visibleEditText = false }

    /**
     * Define o TITULO do dialog
     */
    private fun setupTitle(): DialogCustom = apply { findViewById<TextView>(R.id.dialogCustomTitle)?.text = title }

    private fun setupMessage() {
        // A null or blank message hides the view entirely with GONE.
        if (message.isNullOrBlank()) {
            findViewById<TextView>(R.id.dialogCustonMessage).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.dialogCustonMessage).apply {
                visibility = View.VISIBLE
                text = message
            }
        }
    }

    private fun setupEditText() = findViewById<EditText>(R.id.dialogCustomEditText).apply {
        hint = hintInput
        // When the input is hidden, no typing can happen, so OK stays in whatever state
        // activePositiveButton gave it.
        visibility = if (visibleEditText) View.VISIBLE else View.GONE
        textInput?.let { setText(it) }
        // Replaces any filters from the layout; with maxLength 10, input is cut off after ten
        // characters.
        maxLength?.let { filters = arrayOf<InputFilter>(InputFilter.LengthFilter(it)) }
        onChangeText { text ->
            if (text.isNotEmpty() && text.length >= minLength) {
                this@DialogCustom.findViewById<Button>(R.id.dialogCustomBtnOk).apply {
                    isEnabled = true
                    alpha = 1f
                }
            } else {
                this@DialogCustom.findViewById<Button>(R.id.dialogCustomBtnOk).apply {
                    isEnabled = false
                    // Disabled look is 30% alpha, matching the starting state set in
                    // setupPositiveButton.
                    alpha = .3f
                }
            }
        }
    }

    private fun setupPositiveButton() {
        findViewById<Button>(R.id.dialogCustomBtnOk).apply {
            alpha = if (activePositiveButton) 1f else .3f
            isEnabled = activePositiveButton
            text = labelPositiveButton
            setOnClickListener {
                // Reads the input at click time, even when it is hidden, so a hidden input passes
                // its preset text if one was set.
                val valueEditText = this@DialogCustom.findViewById<EditText>(R.id.dialogCustomEditText).text.toString()
                callback?.invoke(valueEditText)
                dismiss()
            }
        }
    }

    private fun setupNegativeButton() {
        findViewById<Button>(R.id.dialogCustomBtnCancel).apply {
            text = labelNegativeButton
            // Cancel never calls the callback.
            setOnClickListener { dismiss() }
        }
    }
}
