/*
 * Builds its whole view in code, a black vertical column with the title on top and the image
 * below. The url, title and type travel only in the fragment arguments set by newInstance, and
 * onCreateView reads them back from there. Picasso loads the url. Without one, type picks a
 * placeholder.
 */
package br.com.selrotra.abmcontrol.ui.dialog

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import br.com.selrotra.abmcontrol.R

import com.squareup.picasso.Picasso

/**
 * Full-screen viewer for one image loaded from its url, with its title above it. Back closes it.
 */
class DialogImageView : DialogFragment() {

    companion object {
        private const val KEY_URL = "url"
        private const val KEY_TITLE = "title"
        private const val KEY_TYPE = "type"

        /**
         * type follows ModelChatMain.tipo: 0 is a contact and any other value a group. It only
         * picks the placeholder shown when url is null or blank.
         */
        fun newInstance(url: String?, title: String?, type: Int) = DialogImageView().apply {
            // Arguments are restored by the fragment manager when it recreates the dialog, which
            // constructor values would not be.
            arguments = Bundle().apply {
                putString(KEY_URL, url)
                putString(KEY_TITLE, title)
                putInt(KEY_TYPE, type)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // 16 dp in pixels; at density 2.625 this is 42.
        val padding = (16 * resources.displayMetrics.density).toInt()

        val title = TextView(requireContext()).apply {
            text = arguments?.getString(KEY_TITLE)
            textSize = 18f
            setTextColor(Color.WHITE)
            setPadding(padding, padding, padding, padding)
        }

        val image = ImageView(requireContext()).apply {
            // Height 0 with weight 1 gives the image all the height left below the title.
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        val url = arguments?.getString(KEY_URL)
        // Blank text counts as no url. Without a url, missing arguments make the type check false,
        // so the group placeholder shows.
        if (!url.isNullOrBlank()) {
            Picasso.get().load(url).into(image)
        } else if (arguments?.getInt(KEY_TYPE) == 0) {
            image.setImageResource(R.drawable.ic_contact_default_grey)
        } else {
            image.setImageResource(R.drawable.ic_group_default_grey)
        }

        return LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.BLACK)
            addView(title)
            addView(image)
        }
    }
}
