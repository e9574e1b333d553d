package com.zalrebex.zangi.screens.settings.transfer

import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.screens.BaseCallScreenFragment

/**
 * The confirm step of a credit transfer picked in MessageForwardFragment: shows who receives the
 * amount, on which number. Its confirm menu item (R.id.confirm) is handled by the host activity,
 * which sends the transfer; meanwhile the progress view from [startRecordVideo] is shown.
 */
class ConfirmTransferFragment : BaseCallScreenFragment() {

    /**
     * Null until onCreateView runs.
     */
    private var progress: ProgressBar? = null

    companion object {
        private const val NAME = "confirm_transfer_name"
        private const val AMOUNT = "confirm_transfer_amount"
        private const val NUMBER = "confirm_transfer_number"
        private const val LABEL = "confirm_transfer_label"
        private const val POSITION = "confirm_transfer_position"
        private const val MESSAGE_INFO = "confirm_transfer_message_info"

        @JvmStatic
        fun newInstance(name: String?, amount: String, number: String, label: String, position: Int?, messageInfo: String): ConfirmTransferFragment {
            val fragment = ConfirmTransferFragment()
            val args = Bundle()
            args.putString(NAME, name)
            args.putString(AMOUNT, amount)
            args.putString(NUMBER, number)
            args.putString(LABEL, label)
            // A Bundle cannot hold a null Int, so a missing position is stored as -1 and readers
            // must treat -1 as "none".
            args.putInt(POSITION, position ?: -1)
            args.putString(MESSAGE_INFO, messageInfo)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Without this call onCreateOptionsMenu is never invoked and the confirm item never
        // appears.
        setHasOptionsMenu(true)
        // With no arguments every line falls back to an empty string instead of crashing.
        val args = arguments ?: Bundle()
        val ctx = requireContext()
        val root = FrameLayout(ctx)
        val column = LinearLayout(ctx)
        column.orientation = LinearLayout.VERTICAL
        column.gravity = Gravity.CENTER_HORIZONTAL
        column.setPadding(dpToPx(16), dpToPx(24), dpToPx(16), dpToPx(24))
        val name = args.getString(NAME)
        val number = args.getString(NUMBER) ?: ""
        val label = args.getString(LABEL) ?: ""
        // TextUtils.isEmpty is true for null as well as "", so name!! is reached only with a
        // non-empty name; otherwise the number stands in as the title.
        column.addView(line(ctx, if (TextUtils.isEmpty(name)) number else name!!, 20f))
        // With a label the line reads like "Home: 123"; with an empty label, only the number.
        column.addView(line(ctx, if (label.isEmpty()) number else "$label: $number", 16f))
        column.addView(line(ctx, args.getString(AMOUNT) ?: "", 28f))
        root.addView(column, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        progress = ProgressBar(ctx)
        progress!!.visibility = View.GONE
        // Added after the column so it draws on top of the text, centered; it stays hidden until
        // shown through startRecordVideo.
        root.addView(progress, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        return root
    }

    private fun line(ctx: android.content.Context, text: String, size: Float): TextView {
        val view = TextView(ctx)
        view.text = text
        view.textSize = size
        view.gravity = Gravity.CENTER
        view.setPadding(0, dpToPx(8), 0, dpToPx(8))
        return view
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.add(Menu.NONE, R.id.confirm, Menu.NONE, R.string.confirm).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /** The progress view shown while the transfer request runs. */
    fun startRecordVideo(): View? = progress
}
