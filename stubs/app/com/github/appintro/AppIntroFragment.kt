// Stand-in for the AppIntro library's slide fragment (see AppIntro.kt): shows a title and a
// description, the two values SlideActivity passes to newInstance.
package com.github.appintro

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment

class AppIntroFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER }
        for ((key, size) in listOf(TITLE to 24f, DESCRIPTION to 16f)) {
            layout.addView(TextView(requireContext()).apply {
                text = arguments?.getCharSequence(key)
                textSize = size
                setTextColor(Color.BLACK)
                gravity = Gravity.CENTER
            })
        }
        return layout
    }

    companion object {
        private const val TITLE = "title"
        private const val DESCRIPTION = "description"

        fun newInstance(title: CharSequence? = null, description: CharSequence? = null): AppIntroFragment {
            val fragment = AppIntroFragment()
            fragment.arguments = Bundle().apply {
                putCharSequence(TITLE, title)
                putCharSequence(DESCRIPTION, description)
            }
            return fragment
        }
    }
}
