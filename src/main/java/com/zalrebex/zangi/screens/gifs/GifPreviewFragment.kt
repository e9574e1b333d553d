/*
 * Shows a dimmed full-screen preview of one GIF and opens a bottom-sheet menu of actions for it.
 * onCreateView reads the GiphyResult from the arguments, and buildContentView lays out the image
 * and builds and shows the menu. The image loads with Glide from a local file when one exists,
 * otherwise from its URL. Menu item order is mirrored in stringResources, so performMenuAction
 * maps a tapped index back to a string resource to choose the action. The back key or a tap closes
 * the preview, and onDestroy notifies the optional CloseListener.
 */
package com.zalrebex.zangi.screens.gifs

import android.content.Context
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.adapter.BottomSheetAdapter
import com.zalrebex.zangi.adapter.BottomSheetAdapter.SheetItem
import com.zalrebex.zangi.callbacks.IntSelectionListener
import com.zalrebex.zangi.core.giphy.GiphyResult
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.Giphy
import com.zalrebex.zangi.core.utils.ImageFileUtils
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.screens.ChatScreenManager
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.contacts.CallTypeBottomSheet
import com.bumptech.glide.Glide
import java.io.File

class GifPreviewFragment : BaseCallScreenFragment() {
    private var giphyResult: GiphyResult? = null
    /**
     * Captured once, when the fragment is constructed, from the messaging service's current
     * conversation. The send action dereferences it with !!.
     */
    private val conversation: Conversation? = Engine.getInstance().messagingService.currentConversation
    private var activity: AppCompatActivity? = null
    private var bottomSheet: CallTypeBottomSheet? = null
    private var closeListener: CloseListener? = null
    /**
     * Runs parallel to the adapter's item list: entry i holds the label of menu item i. It is
     * filled in buildContentView, so performMenuAction depends on the view having been built
     * first.
     */
    private lateinit var stringResources :ArrayList<Int>

    // Converts dp to pixels using the horizontal dpi of the screen
    private fun dpToPx(dip: Int, context: Context): Int {
        val r = context.resources
        // Uses the physical horizontal dpi rather than the density bucket. For example, with xdpi
        // 320 and DENSITY_DEFAULT 160, 320 dp gives 320 * 2.0 = 640 px.
        return Math.round(dip * (r.displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT))
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The cast requires a GiphyResult under "giphyResult" in the arguments. Whatever was
        // passed to setGiphyResult earlier is replaced here.
        giphyResult = arguments?.get("giphyResult") as GiphyResult
        return buildContentView()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The listener fires when the fragment is destroyed, not when its view is torn down.
        closeListener?.onClose()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view must hold focus for the key listener below to receive the back key.
        view.isFocusableInTouchMode = true
        view.requestFocus()
        view.setOnKeyListener(object: View.OnKeyListener{
            override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // The fragment is removed first, and then the activity's own back handling
                        // runs.
                        getActivity()?.supportFragmentManager?.beginTransaction()?.remove(this@GifPreviewFragment)?.commit()
                        getActivity()?.onBackPressed()
                    }

                    // Every key-down is consumed, not only back. Key-up events fall through and
                    // return false.
                    return true
                }

                return false
            }
        })

        view.isClickable = true
        view.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                getActivity()?.supportFragmentManager?.beginTransaction()?.remove(this@GifPreviewFragment)?.commit()
                getActivity()?.onBackPressed()
            }
        })
    }

    fun setGiphyResult(giphyResult: GiphyResult?) {
        // This value only lasts until onCreateView reads the arguments.
        this.giphyResult = giphyResult
    }

    fun setCloseListener(closeListener: CloseListener?) {
        this.closeListener = closeListener
    }

    interface CloseListener {
        fun onClose()
    }

    private fun buildContentView(): View {
        val mainLayout = LinearLayout(context)
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        // The context fallback only matters for the colour lookup. The layout itself was created
        // with the fragment's context.
        mainLayout.setBackgroundColor(ContextCompat.getColor(context ?: MainApplication.getMainContext(), R.color.parcent_80_black_transparent_color))
        mainLayout.layoutParams = params
        mainLayout.isClickable = true
        mainLayout.gravity = Gravity.CENTER

        val imageView = ImageView(context)
        // Height is fixed at 320 dp, for example 640 px on a 320 xdpi screen. The width wraps the
        // GIF, which FIT_CENTER scales to fit.
        val layoutParamsGifView = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dpToPx(320, context!!))

        layoutParamsGifView.gravity = Gravity.CENTER
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        imageView.isClickable = true

        // Without an id nothing is loaded, but the empty image view is still added.
        if (giphyResult != null && giphyResult!!.id != null) {
            var path = ImageFileUtils.getGifFile(giphyResult?.id!!)?.absolutePath
            // A cached GIF file takes precedence. The remote URL is used only when no file path
            // exists on disk.
            if (path != null && File(path).exists()){
                Glide.with(context!!)
                    .asGif()
                    .load(File(path))
                    .into(imageView)
            }else {
                Glide.with(context!!)
                    .asGif()
                    .load(giphyResult?.urlGif)
                    .into(imageView)
            }
        }

        imageView.layoutParams = layoutParamsGifView
        mainLayout.addView(imageView)

        activity = getActivity() as AppCompatActivity?
        var itemsData = ArrayList<SheetItem> ()
        stringResources = ArrayList<Int> ()
        // Whether the transport service already knows this GIF decides the second menu item:
        // delete if found, save if not.
        val giphy: Giphy? = Engine.getInstance().transportService.getGiphy(giphyResult?.id)

        // Index 0 is always send. Index 1 is either delete or save, so valid positions are 0 and
        // 1.
        stringResources.add(0, R.string.send_gif)
        itemsData.add(0, SheetItem(R.drawable.ic_action_send, R.string.send_gif))

        if (giphy != null) {
            stringResources.add(1, R.string.delete_gif)
            itemsData.add(1,  SheetItem(R.drawable.ic_action_delete, R.string.delete_gif))
        } else {
            stringResources.add(1, R.string.save_gif)
            itemsData.add(1, SheetItem(R.drawable.ic_action_save, R.string.save_gif))
        }

        var adapter = BottomSheetAdapter(context, itemsData)

        bottomSheet = CallTypeBottomSheet()
        var bundle = Bundle()
        bundle.putBoolean("DimAmountMinValue", true)
        bottomSheet?.setArguments(bundle)
        bottomSheet?.setItemClickListener(object : IntSelectionListener{
            override fun onIndexChanged(index: Int) {
                performMenuAction(index)
            }
        })
        bottomSheet?.setAdapter(adapter)
        activity?.let {
            if (!it.isFinishing) {
                // The sheet is shown only while the activity is not finishing. The empty tag is
                // passed as-is.
                bottomSheet?.show(it.supportFragmentManager, "")
            }
        }

        return mainLayout
    }

    private fun performMenuAction(position: Int) {


        // The action is chosen by the label at the tapped index rather than by the index itself.
        when(stringResources[position]){
            (R.string.delete_gif)->{
                Logger.warning("GIPHY ", "bottom menu clic ->     delete_gif ")
                Engine.getInstance().messagingService.removeListener(giphyResult)

            }

            (R.string.save_gif)->{
                Logger.warning("GIPHY ", "bottom menu click ->     save_gif ")
                Engine.getInstance().messagingService.handleEvent(giphyResult)
            }

            (R.string.send_gif)->{
                val giphy = Engine.getInstance().transportService.getGiphy(giphyResult?.id)

                if (giphy == null){
                    Logger.warning("GIPHY ", "bottom menu clic ->     send_gif     ->   giphyResult?.id == null" )
                }else{
                    Logger.warning("GIPHY ", "bottom menu clic ->     send_gif     ->   giphyResult?.id != null" )
                }

                // The fourth argument is true when the transport service had no stored GIF for
                // this id.
                Engine.getInstance().messagingService.handleEvent(
                    giphyResult,
                    conversation!!.conversationJid,
                    conversation!!.isGroup,
                    giphy == null,
                    ChatScreenManager.currentMessage)
                // The chat screen's activity reference is cleared after a send.
                ChatScreenManager.activityRef = null

            }
        }

                // Every action, whichever branch ran, ends by triggering back navigation, which
                // closes the preview.
                getActivity()!!.onBackPressed()


    }
}
