/*
 * Custom ConstraintLayout shown in place of an empty list. It inflates its own layout into itself,
 * then fills the expression and message text views from the EmptyList XML attributes when an
 * attribute set is given.
 */
package br.com.selrotra.abmcontrol.ui.component

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import br.com.selrotra.abmcontrol.R

class EmptyList @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attributeSet, defStyleAttr) {

    init {
        // With attachToRoot true, this view becomes the parent of the inflated content, so the
        // findViewById calls below find its children.
        LayoutInflater.from(context).inflate(R.layout.component_empty_list, this, true)

        // When built from code without attributes, both text views keep whatever the layout gives
        // them.
        attributeSet?.let { set ->
            val attribute = context.obtainStyledAttributes(set, R.styleable.EmptyList, 0, 0)

            val emojiEmpty = findViewById<TextView>(R.id.emptyListExpression)
            emojiEmpty.text = attribute.getString(R.styleable.EmptyList_emptyMessageExpression)

            val message = findViewById<TextView>(R.id.emptyListMessage)
            message.text = attribute.getString(R.styleable.EmptyList_emptyMessage)
            // The TypedArray is recycled only after both strings have been read.
            attribute.recycle()
        }
    }
}
