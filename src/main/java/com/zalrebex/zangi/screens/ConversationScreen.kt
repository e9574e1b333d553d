/*
 * Builds a chat screen's whole view tree in code and hands out the optional parts on demand. The
 * constructor builds a fixed core: a vertical content column whose weighted background area holds,
 * in drawing order, the wallpaper image, a dimming layer, the message list, a date label and a
 * bottom divider. Every other overlay has a nullable backing field and a getter that builds and
 * attaches it on first read. clear() detaches most of those overlays and nulls their fields, so
 * the next read builds fresh ones. User actions go out through the Delegate, which must be set
 * before any of the clickable parts can be tapped.
 */
package com.zalrebex.zangi.screens

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.bottomPanel.BottomSheet
import com.zalrebex.zangi.core.giphy.GiphyResult
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.hide
import com.zalrebex.zangi.show
import com.zalrebex.zangi.managers.IconCache
import com.zalrebex.zangi.screens.gifs.GifLinearLayout
import com.zalrebex.zangi.screens.widget.VisualizerView
import com.zalrebex.zangi.utils.AppUtils
import com.zalrebex.zangi.utils.ConversationBackgroundImageView
import com.zalrebex.zangi.utils.UIUtils

/**
 * Root RelativeLayout of the screen. The content column fills it, and the search popup, contact
 * filter list and callback progress overlay are added straight to it, so they draw above the whole
 * column. Each GIF long-press from its GifLinearLayout is passed on unchanged to the Delegate.
 */
@SuppressLint(value = ["ViewConstructor"])
class ConversationScreen(context: Context, isLeftHanded: Boolean, isRtL: Boolean) :
    RelativeLayout(context), GifLinearLayout.GifLongPressDelegate {
    /**
     * Outgoing events for the host. Each click listener built below calls it through delegate!!,
     * so a tap while delegate is null throws a NullPointerException; onContactFilterReady is
     * called with ?. and is skipped when no delegate is set.
     */
    interface Delegate {
        fun onScrollButtonClick()
        fun onStoredInfoClick()
        fun onContactFilterReady()
        fun onSearchByContactClick()
        fun onSearchByDateClick()
        fun onDeletedFromGroupClick()
        fun onGifLongPressFromGifLinearLayout(giphyResult: GiphyResult?)
    }

    /**
     * Starts at -1 and is never changed in this class, so any other value must be set by the host.
     */
    var screenId: Int = -1
    var delegate: Delegate? = null
    /**
     * Nullable fields starting with m or _ are caches for the lazy getters below; null means the
     * view is not built or was dropped by clear().
     */
    private var mContactFilterListView: ListView? = null
    lateinit var recyclerView: RecyclerView
    var contentLayout: LinearLayout? = null
    private var backgroundImageView: ConversationBackgroundImageView? = null
    var mScrollButton: ImageView? = null
    private var _searchByContactLayout: LinearLayout? = null
    private var _searchLayout: LinearLayout? = null
    private var searchByDateLayout: LinearLayout? = null
    private var mVisualizerView: VisualizerView? = null
    private var _emptyPersonalConvInfoContainer: RelativeLayout? = null
    private var storedPersonalInfoTv: TextView? = null
    private var _callBackProgressBar: ProgressBar? = null
    private var _callBackProgressLayout: RelativeLayout? = null
    private var storedInfoTv: TextView? = null
    private var _emptyConvInfo: RelativeLayout? = null
    private var mSearchMsgProgressLayout: FrameLayout? = null
    private var conversationBackgroundLayout: RelativeLayout? = null
    private var transparentLayer: View? = null
    var dateFooterView: TextView? = null
    private var _lottieAnimationView: LottieAnimationView? = null
    private var mVisualizerBackground: RelativeLayout? = null
    lateinit var linearLayoutManager: LinearLayoutManager
    private var _gifsLinearLayout: GifLinearLayout? = null
    var mKickBottomLayout: LinearLayout? = null
    /**
     * Copied from the constructor argument and read when the scroll button and lock animation are
     * created, to choose the end or start side; changing it later does not move views already
     * built.
     */
    private var isLeftHanded = false

    /**
     * When isRtL is true nothing is built and the id is not set, so the lateinit recyclerView and
     * linearLayoutManager stay unset and reading them throws UninitializedPropertyAccessException;
     * every lazy getter that adds to conversationBackgroundLayout with !! would also throw.
     */
    init {
        if (!isRtL) {
            this.id = R.id.main_layout
            this.isLeftHanded = isLeftHanded
            this.createScreenConversation()
        }
    }

    /**
     * Checks the backing fields before using the getters, so hiding never creates an info
     * container that did not exist yet.
     */
    fun hideNotStoredInfo() {
        if (_emptyPersonalConvInfoContainer != null) {
            emptyPersonalConvInfoContainer.visibility = GONE
        }
        if (_emptyConvInfo != null) {
            emptyConvInfo.visibility = GONE
        }
    }

    var bottomSheet: BottomSheet? = null
    /**
     * Passing true builds the banner on first use, shows it and hides the bottom sheet; passing
     * false only acts if the banner exists, hiding it and showing the sheet again, so a false call
     * before any true call changes nothing, not even the sheet.
     */
    fun isVisibleKickBottomLayout(isVisible: Boolean) {
        if (isVisible) {
            kickBottomLayout.show()
            bottomSheet?.hide()
        } else {
            if (mKickBottomLayout != null) {
                kickBottomLayout.hide()
                bottomSheet?.show()
            }
        }
    }

    /**
     * Builds the hidden white popup and fills it with the contact row, then the date row, in that
     * order, so contact sits on top; the caller attaches the result to the root.
     */
    private fun createSearchPopup(context: Context): LinearLayout {
        _searchLayout = LinearLayout(context)
        _searchLayout?.id = R.id.search_by_layout
        _searchLayout?.orientation = LinearLayout.VERTICAL
        _searchLayout?.visibility = INVISIBLE
        _searchLayout?.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        _searchLayout?.setBackgroundColor(ContextCompat.getColor(context, R.color.color_white))
        createSearchContact(context)
        createSearchDate(context)
        return _searchLayout!!
    }

    /**
     * Full-screen grey overlay with a centred spinner, added to the background area and starting
     * GONE; the host must make it visible.
     */
    private fun createSearchMsgProgressLayout() {
        mSearchMsgProgressLayout = FrameLayout(context)
        mSearchMsgProgressLayout?.setBackgroundResource(R.color.color_gray_trans)
        val lp = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        mSearchMsgProgressLayout?.layoutParams = lp
        mSearchMsgProgressLayout?.visibility = GONE

        createSearchMsgProgress()
        // Reading the getter here does not recurse: mSearchMsgProgressLayout was set above, so the
        // getter just returns it.
        conversationBackgroundLayout?.addView(searchMsgProgressLayout)
    }

    private lateinit var serachMsgProgress: ProgressBar
    /**
     * Must run after mSearchMsgProgressLayout is assigned, because the spinner is added to it with
     * ?. and would otherwise be left unattached.
     */
    private fun createSearchMsgProgress() {
        serachMsgProgress = ProgressBar(context)
        val flp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
        )
        flp.gravity = Gravity.CENTER
        serachMsgProgress.layoutParams = flp
        mSearchMsgProgressLayout?.addView(serachMsgProgress)
    }

    /**
     * Builds and attaches the overlay on first read; clear() never drops it, so one instance lasts
     * for the life of the screen.
     */
    val searchMsgProgressLayout: FrameLayout
        get() {
            if (mSearchMsgProgressLayout == null) {
                createSearchMsgProgressLayout()
            }
            return mSearchMsgProgressLayout!!
        }

    /**
     * Row with a contact icon and label, width -1 (MATCH_PARENT) and a height from the _38sdp
     * dimension, added to _searchLayout; it therefore must run after _searchLayout is created.
     */
    private fun createSearchContact(context: Context) {
        _searchByContactLayout = LinearLayout(context)
        _searchByContactLayout?.id = R.id.search_by_contact
        val lp = LayoutParams(
            -1,
            resources.getDimension(R.dimen._38sdp).toInt()
        )
        _searchByContactLayout?.layoutParams = lp
        _searchByContactLayout?.gravity = Gravity.CENTER_VERTICAL
        _searchByContactLayout?.background = Drawable.createFromPath("?android:attr/selectableItemBackground")
        // Tapping the row calls the delegate with !!, so a missing delegate at tap time throws.
        _searchByContactLayout?.setOnClickListener { delegate!!.onSearchByContactClick() }
        val iconSearchByContact = ImageView(context)
        val lp1 = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )
        lp1.leftMargin = resources.getDimension(R.dimen._15sdp).toInt()
        iconSearchByContact.layoutParams = lp1
        iconSearchByContact.setImageResource(R.drawable.ic_action_contact)

        _searchByContactLayout?.addView(iconSearchByContact)
        val textSearchByContact = TextView(context)
        val lp2 = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )
        lp2.leftMargin = resources.getDimension(R.dimen._13sdp).toInt()
        textSearchByContact.layoutParams = lp2
        textSearchByContact.text = resources.getString(R.string.search_by_contact)
        textSearchByContact.setTextColor(
            ContextCompat.getColor(
                context,
                R.color.group_search_gray
            )
        )
        textSearchByContact.textSize = 16f
        textSearchByContact.includeFontPadding = false
        _searchByContactLayout?.addView(textSearchByContact)
        _searchLayout?.addView(_searchByContactLayout)
    }

    /**
     * Date row built like the contact row and appended after it in _searchLayout, so the two rows
     * stack in that order inside the vertical popup.
     */
    private fun createSearchDate(context: Context) {
        searchByDateLayout = LinearLayout(context)
        searchByDateLayout?.id = R.id.search_by_date
        searchByDateLayout?.layoutParams = LayoutParams(
            -1,
            resources.getDimension(R.dimen._38sdp).toInt()
        )
        searchByDateLayout?.background = Drawable.createFromPath("?android:attr/selectableItemBackground")
        searchByDateLayout?.gravity = Gravity.CENTER_VERTICAL
        // Same precondition as the contact row: delegate must be set before a tap.
        searchByDateLayout?.setOnClickListener { delegate!!.onSearchByDateClick() }
        val iconSearchByDate = ImageView(context)
        iconSearchByDate.setImageResource(R.drawable.ic_action_date)
        val image_padding = resources.getDimension(R.dimen._15sdp).toInt()
        val image_paddingLeft = resources.getDimension(R.dimen._minus1sdp).toInt()
        // The end padding of the icon is a plain dp conversion, while the other two paddings come
        // from scaled dimension resources.
        val image_paddingRight = dpToPx(16)
        iconSearchByDate.setPadding(
            image_padding,
            image_paddingLeft,
            image_paddingRight,
            iconSearchByDate.paddingBottom
        )
        searchByDateLayout?.addView(iconSearchByDate)
        val textSearchByDate = TextView(context)
        textSearchByDate.text = resources.getString(R.string.search_by_date)
        textSearchByDate.setTextColor(
            ContextCompat.getColor(
                context,
                R.color.group_search_gray
            )
        )
        textSearchByDate.textSize = 16f
        textSearchByDate.includeFontPadding = false
        searchByDateLayout?.addView(textSearchByDate)
        _searchLayout?.addView(searchByDateLayout)
    }

    /**
     * Assembles the weighted area that takes all the column height left over by the other children
     * of contentLayout (kick banner, GIF strip). It needs contentLayout to exist already, which
     * createScreenConversation ensures by creating it first.
     */
    private fun createConversationBackgroundLayout() {
        conversationBackgroundLayout = RelativeLayout(context)
        conversationBackgroundLayout!!.id = R.id.conv_background_layout
        val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        lp.weight = 1f
        conversationBackgroundLayout!!.layoutParams = lp

        // Add order sets drawing order: the wallpaper is at the bottom, the dimming layer covers
        // only the wallpaper, the message list draws above both, and the date label draws above
        // the list. Views added later by the lazy getters draw above all of these.
        createBackgroundImageView()
        createTransparentLayer()
        createRecyclerView()
        createDateFooterView()
        val line = View(context)
        line.setBackgroundColor(ContextCompat.getColor(context, R.color.black_transparency_4))
        // One-pixel-scale divider (1 dp scaled) pinned to the bottom of the background area, above
        // the list because it is added last among the core children.
        val sendMenuTopLineLP = LayoutParams(-1, AppUtils.scaleDpToPx(1))
        sendMenuTopLineLP.addRule(ALIGN_PARENT_BOTTOM)
        line.layoutParams = sendMenuTopLineLP
        conversationBackgroundLayout!!.addView(line)
        contentLayout!!.addView(conversationBackgroundLayout)
    }


    /**
     * Reading it builds the banner once and appends it to contentLayout below the background area;
     * clear() removes it and nulls the field.
     */
    private val kickBottomLayout: LinearLayout
        get() {
            if (mKickBottomLayout == null) {
                createKickBottomLayout()
            }
            return mKickBottomLayout!!
        }

    /**
     * Minimum height is 55 dp scaled; the centred label uses the deleted_from_group text, and
     * tapping anywhere on the banner calls onDeletedFromGroupClick through delegate!!.
     */
    private fun createKickBottomLayout() {
        mKickBottomLayout = LinearLayout(context)
        mKickBottomLayout!!.minimumHeight = AppUtils.scaleDpToPx(55)
        mKickBottomLayout?.setBackgroundColor(
            ContextCompat.getColor(
                context,
                R.color.background_color
            )
        )
        val textParams =
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        textParams.addRule(ALIGN_PARENT_BOTTOM)
        textParams.addRule(CENTER_HORIZONTAL)
        mKickBottomLayout!!.layoutParams = textParams
        mKickBottomLayout!!.gravity = Gravity.CENTER
        mKickBottomLayout!!.show()
        mKickBottomLayout!!.orientation = LinearLayout.HORIZONTAL
        val kickedTxt = TextView(context!!)
        kickedTxt.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        val textParam =
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        kickedTxt.layoutParams = textParam
        kickedTxt.text = context!!.getString(R.string.deleted_from_group)
        mKickBottomLayout!!.setOnClickListener { delegate!!.onDeletedFromGroupClick() }
        mKickBottomLayout!!.addView(kickedTxt)
        // Appending after the background area makes the banner the last child of the column, so
        // the weighted area shrinks to leave room for it.
        contentLayout?.addView(mKickBottomLayout!!)
    }

    /**
     * Full-size wallpaper view; its picture is set later through checkUserBackground.
     */
    private fun createBackgroundImageView() {
        backgroundImageView = ConversationBackgroundImageView(context)
        backgroundImageView!!.id = R.id.background_image
        backgroundImageView!!.contentDescription = resources.getText(R.string.txt_background)
        val param = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        param.addRule(ALIGN_PARENT_RIGHT)
        backgroundImageView!!.layoutParams = param
        conversationBackgroundLayout!!.addView(backgroundImageView)
    }

    /**
     * Does nothing before the core views exist; otherwise the background view itself decides what
     * to draw for the given conversation, including null.
     */
    fun checkUserBackground(conv: Conversation?) {
        backgroundImageView?.setBitmapByConversation(conv)
    }

    /**
     * Detaches and forgets the optional overlays so the next getter call rebuilds them. Each view
     * is removed from the same parent it was added to: the root, the background area or the
     * content column. The core views, the scroll button and the search progress overlay stay in
     * place.
     */
    fun clear() {
        mContactFilterListView?.let {
            removeView(it)
            mContactFilterListView = null
        }
        _searchLayout?.let {
            removeView(it)
            _searchLayout = null
        }
        _emptyPersonalConvInfoContainer?.let {
            conversationBackgroundLayout?.removeView(it)
            _emptyPersonalConvInfoContainer = null
        }
        mInfoNewMessage?.let {
            conversationBackgroundLayout?.removeView(it)
            mInfoNewMessage = null
        }
        _emptyConvInfo?.let {
            conversationBackgroundLayout?.removeView(it)
            _emptyConvInfo = null
        }
        mVisualizerBackground?.let {
            conversationBackgroundLayout?.removeView(it)
            mVisualizerBackground = null
        }
        // The visualizer lives inside mVisualizerBackground, which was just removed, so dropping
        // the reference is enough; the next visualizerView read builds a new background and view.
        if (mVisualizerView != null) {
            mVisualizerView = null
        }
        _gifsLinearLayout?.let {
            contentLayout?.removeView(it)
            _gifsLinearLayout = null
        }
        // The progress bar and its layout are created together by createProgressBar, so a non-null
        // bar means the layout exists and both are cleared at once.
        _callBackProgressBar?.let {
            removeView(_callBackProgressLayout)
            _callBackProgressBar = null
            _callBackProgressLayout = null
        }
        _lottieAnimationView?.let {
            conversationBackgroundLayout!!.removeView(it)
            _lottieAnimationView = null
        }
        mKickBottomLayout?.let {
            contentLayout?.removeView(it)
            mKickBottomLayout = null
        }
    }

    /**
     * Full-size overlay above the wallpaper but below the message list, so showing it dims only
     * the background; it starts hidden and is toggled by showTransparentLayerOnBackground.
     */
    private fun createTransparentLayer() {
        transparentLayer = View(context)
        transparentLayer!!.id = R.id.chat_background_alpha_layer
        transparentLayer!!.setBackgroundColor(
            ContextCompat.getColor(
                context,
                R.color.search_unfocused_items_background_color
            )
        )
        transparentLayer!!.hide()
        val transparentLayerParam =
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        transparentLayer!!.layoutParams = transparentLayerParam
        conversationBackgroundLayout!!.addView(transparentLayer)
    }

    /**
     * Bold white one-line label centred 7 dp below the top of the message area, starting GONE; the
     * host sets its text and visibility through the public dateFooterView field.
     */
    private fun createDateFooterView() {
        dateFooterView = TextView(context)
        dateFooterView!!.id = R.id.group_text

        dateFooterView!!.background = IconCache.instance.timeLayoutBackground
        dateFooterView!!.isSingleLine = true
        dateFooterView!!.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        dateFooterView!!.textSize = 12f
        dateFooterView!!.gravity = Gravity.CENTER
        dateFooterView!!.visibility = GONE
        dateFooterView!!.typeface = Typeface.DEFAULT_BOLD
        val param =
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        param.addRule(CENTER_HORIZONTAL)
        param.topMargin = dpToPx(7)
        dateFooterView!!.layoutParams = param
        conversationBackgroundLayout!!.addView(dateFooterView)
    }

    /**
     * Builds the full-size container, gives it a centred 220 dp scroll view holding the info text,
     * and adds it to the background area above the list.
     */
    private fun createEmptyConvInfo() {
        _emptyConvInfo = RelativeLayout(context)
        val lp1 = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        _emptyConvInfo!!.layoutParams = lp1
        val scrollView = ScrollView(context)
        scrollView.isScrollbarFadingEnabled = false
        val scrollLp = LayoutParams(dpToPx(220), LayoutParams.WRAP_CONTENT)
        scrollLp.addRule(CENTER_IN_PARENT)
        scrollLp.addRule(CENTER_HORIZONTAL)
        scrollView.layoutParams = scrollLp
        createStoredInfoTv(scrollView)
        conversationBackgroundLayout!!.addView(_emptyConvInfo)
    }


    /**
     * Fills the scroll view with the empty-chat text and attaches the scroll view to
     * _emptyConvInfo, so _emptyConvInfo must already be set.
     */
    private fun createStoredInfoTv(scrollView: ScrollView) {
        storedInfoTv = TextView(context)
        storedInfoTv!!.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.empty_chat, 0, 0)
        storedInfoTv!!.setBackgroundResource(R.drawable.empty_screen_info_bubble)
        // On API 21 and above the icon gap is 10 dp; below that it is 8 dp, with an extra 3 dp of
        // bottom padding.
        if (Build.VERSION.SDK_INT >= 21) {
            storedInfoTv!!.compoundDrawablePadding = dpToPx(10)
        } else {
            storedInfoTv!!.compoundDrawablePadding = dpToPx(8)
            storedInfoTv!!.setPadding(0, 0, 0, dpToPx(3))
        }
        val secretLink = resources.getString(R.string.security_link)
        storedInfoTv!!.gravity = Gravity.CENTER_HORIZONTAL
        val storedTxt: String
        // The security_link resource decides the variant: if it is empty, the text comes from
        // stored_info_not_link and no click listener is set; otherwise the text comes from
        // stored_info and a tap calls onStoredInfoClick.
        if (secretLink.isEmpty()) {
            storedTxt = resources.getString(R.string.stored_info_not_link)
        } else {
            storedTxt = resources.getString(R.string.stored_info)
        }
        storedInfoTv!!.text = storedTxt
        storedInfoTv!!.ellipsize = TextUtils.TruncateAt.END
        storedInfoTv!!.setTextColor(
            ContextCompat.getColor(
                context,
                R.color.conversation_empty_screen_tv_color
            )
        )
        storedInfoTv!!.textSize = 15f
        val lpstoredInfo = LayoutParams(dpToPx(220), LayoutParams.WRAP_CONTENT)
        lpstoredInfo.addRule(CENTER_IN_PARENT)
        lpstoredInfo.addRule(CENTER_HORIZONTAL)
        storedInfoTv!!.layoutParams = lpstoredInfo
        if (secretLink.isNotEmpty()) {
            storedInfoTv!!.setOnClickListener { delegate!!.onStoredInfoClick() }
        }
        scrollView.addView(storedInfoTv)
        _emptyConvInfo!!.addView(scrollView)
    }

    /**
     * First read builds and attaches the container and leaves it visible; hideNotStoredInfo hides
     * it without dropping it, and clear() drops it.
     */
    val emptyConvInfo: RelativeLayout
        get() {
            if (_emptyConvInfo == null) {
                createEmptyConvInfo()
            }
            return _emptyConvInfo!!
        }


    /**
     * Same layout as the general empty-chat info, but with the yourself_chat icon and the
     * personal_stored_info text; it has no click action and does not depend on API level.
     */
    private fun createEmptyPerosnalConvInfoContainer(context: Context) {
        _emptyPersonalConvInfoContainer = RelativeLayout(context)
        _emptyPersonalConvInfoContainer?.id = R.id.empty_conv_info_container
        _emptyPersonalConvInfoContainer?.layoutParams =
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

        val scrollView = ScrollView(context)
        scrollView.isScrollbarFadingEnabled = false
        val scrollLp =
            LayoutParams(dpToPx(220), LayoutParams.WRAP_CONTENT)
        scrollLp.addRule(CENTER_IN_PARENT)
        scrollLp.addRule(CENTER_HORIZONTAL)
        scrollView.layoutParams = scrollLp

        storedPersonalInfoTv = TextView(context)
        storedPersonalInfoTv?.id = R.id.stored_info_tv
        storedPersonalInfoTv?.compoundDrawablePadding = dpToPx(10)
        storedPersonalInfoTv?.layoutParams =
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

        storedPersonalInfoTv?.setCompoundDrawablesWithIntrinsicBounds(
            0,
            R.drawable.yourself_chat,
            0,
            0
        )
        storedPersonalInfoTv?.setBackgroundResource(R.drawable.empty_screen_info_bubble)
        storedPersonalInfoTv?.gravity = Gravity.CENTER or Gravity.BOTTOM
        storedPersonalInfoTv?.text = resources.getString(R.string.personal_stored_info)
        storedPersonalInfoTv?.setTextColor(
            ContextCompat.getColor(
                context,
                R.color.conversation_empty_screen_tv_color
            )
        )
        storedPersonalInfoTv?.textSize = 15f
        scrollView.addView(storedPersonalInfoTv)
        _emptyPersonalConvInfoContainer?.addView(scrollView)

        conversationBackgroundLayout!!.addView(_emptyPersonalConvInfoContainer)
    }

    /**
     * Built and attached on first read and visible by default, like emptyConvInfo.
     */
    val emptyPersonalConvInfoContainer: RelativeLayout
        get() {
            if (_emptyPersonalConvInfoContainer == null) {
                createEmptyPerosnalConvInfoContainer(context!!)
            }
            return _emptyPersonalConvInfoContainer!!
        }


    /**
     * Reading it creates the list and adds it to the root. Because the delegate's
     * onContactFilterReady runs inside creation, after the field is set but before the list is
     * attached, the delegate may read this getter again without recursion but will get a list with
     * no parent yet.
     */
    val contactFilterListView: ListView
        get() {
            if (mContactFilterListView == null) {
                addView(createContactFilterListView(context!!))
            }
            return mContactFilterListView!!
        }

    /**
     * Core build run once from init: the white vertical column that fills the root, with the
     * background area as its first child.
     */
    private fun createScreenConversation() {
        contentLayout = LinearLayout(context)
        contentLayout!!.id = R.id.conversation_background
        contentLayout!!.setBackgroundColor(
            ContextCompat.getColor(
                context,
                R.color.color_white
            )
        )
        contentLayout!!.clipChildren = false
        contentLayout!!.gravity = Gravity.TOP
        contentLayout!!.orientation = LinearLayout.VERTICAL
        val param =
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        contentLayout!!.layoutParams = param
        // The background area must be added before the column is attached, so contentLayout holds
        // it at index 0; showGifLayout relies on this when it inserts at index 1.
        createConversationBackgroundLayout()
        addView(contentLayout)
    }

    /**
     * Hidden, white, divider-free list 120 dp tall (converted with AppUtils.dpToPxHalfRounded),
     * pinned left and pushed down by the action bar height so it appears just under the bar.
     */
    private fun createContactFilterListView(context: Context): ListView {
        mContactFilterListView = ListView(context)
        mContactFilterListView!!.id = R.id.contact_filter_list_view
        mContactFilterListView!!.setBackgroundColor(
            ContextCompat.getColor(context, R.color.color_white)
        )
        mContactFilterListView!!.dividerHeight = 0
        mContactFilterListView!!.hide()
        val param = LayoutParams(
            LayoutParams.MATCH_PARENT,
            AppUtils.dpToPxHalfRounded(context.resources, 120f).toInt()
        )

        param.addRule(ALIGN_PARENT_LEFT)
        param.topMargin = UIUtils.getActionBarHeight(context)
        mContactFilterListView!!.layoutParams = param
        delegate?.onContactFilterReady()
        return mContactFilterListView!!
    }

    /**
     * Creates the message list and its layout manager together; both are lateinit and are only set
     * along this path from init.
     */
    private fun createRecyclerView() {
        recyclerView = RecyclerView(context)
        val listViewParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        recyclerView.layoutParams = listViewParams
        linearLayoutManager = LinearLayoutManager(recyclerView.context)
        // Items stack from the bottom, so a short conversation sits next to the input area and the
        // newest message is at the bottom edge.
        linearLayoutManager.stackFromEnd = true
        recyclerView.layoutManager = linearLayoutManager
        // Turning off clipToPadding with the 16 dp bottom padding keeps a gap under the last
        // message while still letting items scroll through that gap.
        recyclerView.clipToPadding = false
        recyclerView.setPadding(0, 0, 0, dpToPx(16))
        // A null item animator turns off the default add, remove and change animations of the
        // list.
        recyclerView.itemAnimator = null
        conversationBackgroundLayout?.addView(recyclerView)
    }

    /**
     * Built on first read: a white label with the new_unread_messages text, centred at the bottom
     * of the message area and raised by conversation_new_info_bottom_margin. It is added after the
     * core views, so it draws above the list.
     */
    val infoNewMessage: TextView
        get() {
            if (mInfoNewMessage == null) {
                mInfoNewMessage = TextView(context)
                mInfoNewMessage!!.id = R.id.info_new_message
                mInfoNewMessage!!.text = context!!.resources.getString(R.string.new_unread_messages)
                mInfoNewMessage!!.setBackgroundResource(R.drawable.unread_message_layout_background)
                mInfoNewMessage!!.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.color_white
                    )
                )
                mInfoNewMessage!!.gravity = Gravity.CENTER
                mInfoNewMessage!!.textSize = 14f
                val param =
                    LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                param.addRule(ALIGN_PARENT_BOTTOM)
                param.addRule(CENTER_HORIZONTAL)
                // Margin value shared with the scroll button's side margin.
                param.rightMargin = context!!.resources.getDimension(R.dimen.conversation_scroll_button_start_end_padding)
                    .toInt()
                param.bottomMargin = context!!.resources
                    .getDimension(R.dimen.conversation_new_info_bottom_margin).toInt()
                mInfoNewMessage!!.layoutParams = param
                conversationBackgroundLayout!!.addView(mInfoNewMessage)
            }
            return mInfoNewMessage!!
        }
    var mInfoNewMessage: TextView? = null


    /**
     * Same removal as the first step of clear(), without touching the other overlays; the next
     * contactFilterListView read builds a new list and notifies the delegate again.
     */
    fun destroyOldContactFilterListView() {
        if (mContactFilterListView != null) {
            this.removeView(mContactFilterListView)
            mContactFilterListView = null
        }
    }

    /**
     * Builds a hidden grey full-size layout with a 200 by 7 dp bar centred in it (range 0 to 100,
     * starting at 0) and stores both in their fields. It does not attach the layout, and calling
     * it again replaces both references without removing an earlier layout.
     */
    fun createProgressBar(context: Context): RelativeLayout {
        _callBackProgressLayout = RelativeLayout(context)
        _callBackProgressLayout?.id = R.id.progress_layout
        _callBackProgressLayout?.setBackgroundColor(ContextCompat.getColor(context, R.color.color_gray_trans))
        _callBackProgressLayout?.visibility = GONE
        val callBackProgressLayoutLp = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        _callBackProgressLayout?.layoutParams = callBackProgressLayoutLp
        _callBackProgressBar = ProgressBar(context).apply { id = R.id.progressBar1 }
        val param = LayoutParams(dpToPx(200), dpToPx(7))
        param.addRule(CENTER_VERTICAL)
        param.addRule(CENTER_HORIZONTAL)
        _callBackProgressBar?.layoutParams = param
        _callBackProgressBar?.max = 100
        _callBackProgressBar?.progress = 0
        _callBackProgressLayout?.addView(_callBackProgressBar)
        return _callBackProgressLayout!!
    }


    /**
     * Either this getter or callBackProgressLayout creates the pair and adds the layout to the
     * root on first use, so reading both gives the bar and its own parent.
     */
    val callBackProgressBar: ProgressBar
        get() {
            if (_callBackProgressBar == null) {
                addView(createProgressBar(context!!))
            }
            return _callBackProgressBar!!
        }
    val callBackProgressLayout: RelativeLayout
        get() {
            if (_callBackProgressLayout == null) {
                addView(createProgressBar(context!!))
            }
            return _callBackProgressLayout!!
        }

    /**
     * Built once, hidden, and never dropped by clear(); its size and margins come from dimension
     * resources, and a tap calls onScrollButtonClick through delegate!!.
     */
    val scrollButton: ImageView
        get() {
            if (mScrollButton == null) {
                mScrollButton = ImageView(context)
                mScrollButton!!.setBackgroundResource(R.drawable.scroll_btn)
                mScrollButton!!.hide()
                val size =
                    context!!.resources.getDimension(R.dimen.conversation_scroll_button_width_height).toInt()
                val param = LayoutParams(size, size)
                param.addRule(ALIGN_PARENT_BOTTOM)
                // Right-handed puts the button at the end side and left-handed at the start side;
                // on API 17 and above these follow layout direction, so in a right-to-left layout
                // the end side is the left. Below API 17 the fixed right or left rules are used.
                if (!isLeftHanded) {
                    if (Build.VERSION.SDK_INT >= 17) {
                        param.addRule(ALIGN_PARENT_END)
                        param.marginEnd =
                            context!!.resources.getDimension(R.dimen.conversation_scroll_button_start_end_padding)
                                .toInt()
                    } else {
                        param.addRule(ALIGN_PARENT_RIGHT)
                        param.rightMargin =
                            context!!.resources.getDimension(R.dimen.conversation_scroll_button_start_end_padding)
                                .toInt()
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= 17) {
                        param.addRule(ALIGN_PARENT_START)
                        param.marginStart =
                            context!!.resources.getDimension(R.dimen.conversation_scroll_button_start_end_padding)
                                .toInt()
                    } else {
                        param.addRule(ALIGN_PARENT_LEFT)
                        param.leftMargin =
                            context!!.resources.getDimension(R.dimen.conversation_scroll_button_start_end_padding)
                                .toInt()
                    }
                }
                param.bottomMargin = context!!.resources
                    .getDimension(R.dimen.conversation_scroll_bottom_padding).toInt()
                mScrollButton!!.layoutParams = param
                mScrollButton!!.setOnClickListener { delegate!!.onScrollButtonClick() }

                conversationBackgroundLayout!!.addView(mScrollButton)
            }
            return mScrollButton!!
        }

    /**
     * Hidden voice_bubble panel centred at the bottom of the message area; the host must show it
     * for the visualizer inside it to be seen.
     */
    val visualizerBackground: RelativeLayout
        get() {
            if (mVisualizerBackground == null) {
                mVisualizerBackground = RelativeLayout(context!!)
                mVisualizerBackground!!.setBackgroundResource(R.drawable.voice_bubble)
                mVisualizerBackground!!.hide()
                val width = context!!.resources
                    .getDimension(R.dimen.conversation_visualizer_background_width).toInt()
                val height = context!!.resources
                    .getDimension(R.dimen.conversation_visualizer_background_height).toInt()
                val param = LayoutParams(width, height)
                param.addRule(ALIGN_PARENT_BOTTOM)
                param.addRule(CENTER_HORIZONTAL)
                mVisualizerBackground!!.layoutParams = param
                conversationBackgroundLayout!!.addView(mVisualizerBackground)
            }
            return mVisualizerBackground!!
        }

    /**
     * Reading this also forces visualizerBackground into existence, because the view is added to
     * that panel. The view is set to visible, but it stays off screen while the panel is hidden.
     */
    @get:SuppressLint("ResourceType")
    val visualizerView: VisualizerView
        get() {
            if (mVisualizerView == null) {
                mVisualizerView = VisualizerView(context!!)
                mVisualizerView!!.id = R.id.conversation_screen_visualizer_view
                mVisualizerView!!.show()
                val width =
                    context!!.resources.getDimension(R.dimen.conversation_visualizer_width)
                        .toInt()
                val height =
                    context!!.resources.getDimension(R.dimen.conversation_visualizer_height)
                        .toInt()
                val param = LayoutParams(width, height)
                param.addRule(ALIGN_PARENT_TOP)
                param.addRule(CENTER_HORIZONTAL)
                param.leftMargin =
                    context!!.resources.getDimension(R.dimen.conversation_visualizer_start_end_padding)
                        .toInt()
                param.rightMargin =
                    context!!.resources.getDimension(R.dimen.conversation_visualizer_start_end_padding)
                        .toInt()
                mVisualizerView!!.layoutParams = param
                // The view is centred near the top of the panel, with equal start and end margins
                // from conversation_visualizer_start_end_padding.
                visualizerBackground.addView(mVisualizerView)
            }
            return mVisualizerView!!
        }


    /**
     * Both search getters test only _searchLayout, because createSearchPopup builds the popup with
     * both rows at once, so either one gives the contact row a parent.
     */
    val searchByContactLayout: LinearLayout
        get() {
            if (_searchLayout == null) {
                addView(createSearchPopup(context!!))
            }
            return _searchByContactLayout!!
        }
    val searchLayout: LinearLayout
        get() {
            if (_searchLayout == null) {
                addView(createSearchPopup(context!!))
            }
            return _searchLayout!!
        }

    /**
     * Only toggles visibility of the dimming layer built in the constructor; before the core views
     * exist it does nothing.
     */
    fun showTransparentLayerOnBackground(isShow: Boolean) {
        if (isShow) {
            transparentLayer?.show()
        } else {
            transparentLayer?.hide()
        }
    }

    /**
     * Hidden lock animation 44 dp wide, 4 dp above the bottom of the message area, on the same
     * side as the scroll button (the isLeftHanded and API 17 rules work the same way). It is built
     * once and dropped by clear().
     */
    val lottieAnimationView: LottieAnimationView
        get() {
            if (_lottieAnimationView == null) {
                _lottieAnimationView = LottieAnimationView(context)
                _lottieAnimationView!!.setAnimation(R.raw.lock)
                _lottieAnimationView!!.hide()
                var layoutParams = RelativeLayout.LayoutParams(
                    dpToPx(44), ViewGroup.LayoutParams.WRAP_CONTENT
                )
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                layoutParams.bottomMargin = dpToPx(4)
                if (!isLeftHanded) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END)
                        layoutParams.marginEnd = context!!.resources
                            .getDimension(R.dimen.conversation_scroll_button_start_end_padding).toInt()
                    } else {
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                        layoutParams.rightMargin = context!!.resources
                            .getDimension(R.dimen.conversation_scroll_button_start_end_padding).toInt()
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START)
                        layoutParams.marginStart = context!!.resources
                            .getDimension(R.dimen.conversation_scroll_button_start_end_padding).toInt()
                    } else {
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                        layoutParams.leftMargin = context!!.resources
                            .getDimension(R.dimen.conversation_scroll_button_start_end_padding).toInt()
                    }
                }
                _lottieAnimationView!!.layoutParams = layoutParams
                conversationBackgroundLayout!!.addView(_lottieAnimationView!!)
            }
            return _lottieAnimationView!!
        }


    /**
     * Detaches the strip but keeps the instance, so a later showGifLayout attaches the same one
     * again; only clear() drops it.
     */
    fun removeGifLayout() {
        if (_gifsLinearLayout != null) {
            contentLayout?.removeView(gifsLinearLayout)
        }
    }

    /**
     * Creating the strip does not attach it; it is a full-width strip 100 dp tall (scaled), with
     * this screen as its long-press delegate.
     */
    val gifsLinearLayout: GifLinearLayout
        get() {
            if (_gifsLinearLayout == null) {
                _gifsLinearLayout = GifLinearLayout(context)
                _gifsLinearLayout?.delegate = this
                // The tag is set to 0 here and not read anywhere in this class.
                _gifsLinearLayout?.tag = 0
                val gifsLinearLayoutLP = LinearLayout.LayoutParams(-1, AppUtils.scaleDpToPx(100))
                _gifsLinearLayout?.layoutParams = gifsLinearLayoutLP
            }
            return _gifsLinearLayout!!
        }

    /**
     * Adds the strip only when it has no parent, so repeated calls do not add it twice. Index 1
     * puts it right after the background area and before the kick banner if that banner is
     * present.
     */
    fun showGifLayout() {
        if (gifsLinearLayout.parent == null) {
            contentLayout?.addView(gifsLinearLayout, 1)
        }
    }

    /**
     * Passes the result straight to the host; with no delegate set, the long-press does nothing.
     */
    override fun onGifLongPressFromGifLinearLayout(giphyResult: GiphyResult?) {
        delegate?.onGifLongPressFromGifLinearLayout(giphyResult)
    }

    enum class BackgroundType {
        NO_BG, DEF_BG, CUSTOM_BG
    }
}
