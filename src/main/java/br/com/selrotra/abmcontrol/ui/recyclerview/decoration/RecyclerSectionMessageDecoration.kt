package br.com.selrotra.abmcontrol.ui.recyclerview.decoration

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/**
 * Draws a date label in a band of headerHeight pixels above every row where a section starts. With
 * sticky, the label of the topmost visible row stays pinned at the top of the list.
 */
class RecyclerSectionMessageDecoration(
    private val headerHeight: Int,
    private val sticky: Boolean,
    private val sectionCallback: SectionCallback
) : RecyclerView.ItemDecoration() {

    interface SectionCallback {
        fun isSection(position: Int): Boolean
        fun getSectionHeader(position: Int): String
    }

    /**
     * One view is reused for every label: it is given the text, laid out and drawn onto the
     * canvas, never attached to the list.
     */
    private var headerView: TextView? = null

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position != RecyclerView.NO_POSITION && sectionCallback.isSection(position)) {
            outRect.top = headerHeight
        }
    }

    override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val header = headerView ?: createHeaderView(parent).also { headerView = it }
        var isFirstVisible = true

        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (position == RecyclerView.NO_POSITION) continue

            if (sectionCallback.isSection(position) || (sticky && isFirstVisible)) {
                header.text = sectionCallback.getSectionHeader(position)
                header.measure(
                    View.MeasureSpec.makeMeasureSpec(parent.width, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(headerHeight, View.MeasureSpec.AT_MOST)
                )
                header.layout(0, 0, header.measuredWidth, header.measuredHeight)

                val top = child.top - headerHeight
                val bandTop = if (sticky) maxOf(0, top) else top

                canvas.save()
                canvas.translate(
                    (parent.width - header.width) / 2f,
                    bandTop + (headerHeight - header.height) / 2f
                )
                header.draw(canvas)
                canvas.restore()
            }
            isFirstVisible = false
        }
    }

    private fun createHeaderView(parent: RecyclerView): TextView {
        val density = parent.resources.displayMetrics.density
        return TextView(parent.context).apply {
            // Never attached, so it gets its LayoutParams here: setText after a first layout reads them.
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            gravity = Gravity.CENTER
            textSize = 12f
            setTextColor(Color.DKGRAY)
            setPadding((12 * density).toInt(), (4 * density).toInt(), (12 * density).toInt(), (4 * density).toInt())
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#e9e9e9"))
                cornerRadius = 12 * density
            }
        }
    }
}
