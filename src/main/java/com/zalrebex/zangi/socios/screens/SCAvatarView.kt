package com.zalrebex.zangi.socios.screens

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.core.utils.ImageFileUtils
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.UserProfileHelper
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.dpToPxFloat
import com.zalrebex.zangi.screens.utils.ContactAvatarLoader
import com.zalrebex.zangi.screens.utils.ImageLoader
import com.zalrebex.zangi.socios.components.ZButton
import com.zalrebex.zangi.socios.components.ZButtonWithShadow
import com.zalrebex.zangi.socios.components.ZFont
import com.zalrebex.zangi.socios.components.ZLabel
import com.zalrebex.zangi.socios.components.ZView
import com.zalrebex.zangi.socios.components.SociosFonts
import com.zalrebex.zangi.socios.fragments.ProfileDelegate
import com.zalrebex.zangi.socios.utils.BlurUtils
import com.zalrebex.zangi.socios.utils.DescriptionFormatter
import com.zalrebex.zangi.utils.SwitchableLinkMovementMethod
import java.io.File
import java.lang.ref.WeakReference

/**
 * The init block comes after every property declaration, so all fields, profileName and the
 * margins among them, hold their values before createUI runs.
 */
class SCAvatarView(context: Context) : ZView(context) {

    /**
     * Weak, so the view does not keep its delegate alive. A tap on messageButton does nothing when
     * this is null or the referent has been cleared.
     */
    private var delegate : WeakReference<ProfileDelegate>? = null

    lateinit var profileImageView: ImageView

    lateinit var profileNameLabel: ZLabel

    lateinit var profileDescriptionLabel: TextView

    lateinit var readMoreButton: ZButton

    lateinit var messageButton: ZButtonWithShadow

    lateinit var subtractButton: ZButton

    lateinit var inviteButton: ZButton

    lateinit var editAvatarLabel: ZLabel

    lateinit var onlineStatusView: ZView

    /**
     * Decides the read-more button's text after collapsing: sc_edit while true, the read-more text
     * otherwise.
     */
    private var isEditMode = false

    /**
     * Loads the avatar by number into profileImageView. configureSetup turns its memory cache off,
     * and the observers drop cached entries before reloading.
     */
    private var avatarInitialLoader = ContactAvatarLoader(MainApplication.getMainContext(), R.drawable.ic_default_contact_avatar)

    /**
     * The same instance stays on the description label in both states: enabled while expanded,
     * attached but disabled while collapsed.
     */
    private val movementMethod: SwitchableLinkMovementMethod

    private var profileName: String = ""

    /**
     * Holds the trimmed plain text. The label shows a linkified copy, and the empty check in
     * changeReadMoreButtonVisibility reads this field, not the label.
     */
    private var profileDescription: String = ""

    private val profileNameLabelTopMArgin = dpToPxFloat(15f)

    private val profileDescriptionTopMargin = dpToPxFloat(7f)

    private var readMoreButtonTopMargin = dpToPxFloat(10f)

    private val inviteButtonWidth = dpToPxFloat(90f)

    private val inviteButtonHeight = dpToPxFloat(32f)

    private val onlineStatusViewHeightWidth = dpToPxFloat(16f)
    /**
     * Copies avatarSize once at construction, so a later change to avatarSize affects only views
     * made after it.
     */
    private val profileImageViewHeightWidth = avatarSize

    private val editAvatarLabelWidth = dpToPxFloat(50f)

    private val editAvatarLabelHeight = dpToPxFloat(25f)

    /**
     * Pixel height given to the description slot: 25 dp when collapsed, or a count of 25 dp lines
     * plus one extra 25 dp line when expanded. The description Rect and setMeasure read it on
     * every layout.
     */
    private var profileDescriptionHeight = dpToPx(25)

    /**
     * Width limit used to measure both the name and the description. The read-more checks also
     * measure at four times this value.
     */
    private var profileDescriptionWidth = dpToPx(300)

    /**
     * True means the next read-more tap expands the description. The tap handler flips it after
     * each call, and the delayed runnable in changeDescriptionLabelUI checks it.
     */
    private var isChangeUI = true

    /**
     * Set by configureSetup. PROFILE_CHANGED events for any other number are ignored.
     */
    private var usersNumber = ""

    companion object {
        const val TAG = "SCAvatarView"
        /**
         * Kept in the companion object, so one value serves every instance. It is read on each
         * layout, so setTopMargin moves existing views the next time they lay out.
         */
        private var TOP_MARGIN = dpToPxFloat(60f)

        fun setTopMargin(topMargin: Float) {
            TOP_MARGIN = topMargin
        }

        /** The avatar's side for views made from now on; screens set it before making one. */
        var avatarSize = dpToPxFloat(85f)
    }

    fun getProfileName(): String {
        return profileName;
    }

    fun setProfileName(profileName: String) {
        this.profileName = profileName
    }

    /**
     * Later frames read frames or bounds that earlier lines in this method just set, so reordering
     * these assignments shifts children by stale positions.
     */
    override fun setFrames(animated: Boolean) {
        super.setFrames(animated)

        val profileImageViewFrame = setupProfileImageViewFrame()
        profileImageView.layout(
            profileImageViewFrame.left,
            profileImageViewFrame.top,
            profileImageViewFrame.rightInt,
            profileImageViewFrame.bottomInt
        )
        profileNameLabel.frame = setupProfileNameLabelFrame()
        // Must follow the name label's frame assignment, because the description Rect takes its
        // top from profileNameLabel.frame.
        profileDescriptionLabel.layout(
            setupProfileDescriptionLabelFrame().left,
            setupProfileDescriptionLabelFrame().top,
            setupProfileDescriptionLabelFrame().right,
            setupProfileDescriptionLabelFrame().bottom
        )
        // The message frame is built from setupReadMoreButtonFrame, which reads
        // profileDescriptionLabel.bottom, so the description has to be laid out first.
        messageButton.frame = getMessageButtonFrame()
        // Reads messageButton.frame, so it must follow the message button's assignment.
        subtractButton.frame = getSubtractButtonFrame()
        readMoreButton.frame = setupReadMoreButtonFrame()
        // Reads readMoreButton.frame, which the line above sets.
        inviteButton.frame = setupInviteButtonFrame()
        editAvatarLabel.frame = setupEditAvatarLabelFrame()
        onlineStatusView.frame = setupOnlineStatusViewFrame()
    }

    override fun setMeasure() {
        super.setMeasure()
        val profileImageViewFrame = setupProfileImageViewFrame()
        profileImageView.measure(
            profileImageViewFrame.getSize().width.toInt(),
            profileImageViewFrame.getSize().height.toInt()
        )
        profileNameLabel.measure(setupProfileNameLabelFrame())
        // Width is the description's measured text width at the profileDescriptionWidth limit.
        // Height is the current profileDescriptionHeight, so an expand or collapse changes the
        // measured slot.
        profileDescriptionLabel.measure(
            ZLabel.measureTextView(profileDescriptionLabel, this.profileDescriptionWidth).width.toInt(),
            profileDescriptionHeight
        )

        messageButton.measure(getMessageButtonFrame())
        subtractButton.measure(getSubtractButtonFrame())
        readMoreButton.measure(setupReadMoreButtonFrame())
        inviteButton.measure(setupInviteButtonFrame())
        editAvatarLabel.measure(setupEditAvatarLabelFrame())
        onlineStatusView.measure(setupOnlineStatusViewFrame())
    }

    /**
     * Expands when isMoreAction is true and collapses otherwise. Either way it sets
     * profileDescriptionHeight and the button text, then requests layout so the new height reaches
     * setMeasure and setFrames.
     */
    private fun changeDescriptionLabelUI(isMoreAction: Boolean) {
        if (isMoreAction) {
            profileDescriptionLabel.setSingleLine(false)
            profileDescriptionLabel.setEms(17)
            movementMethod.setEnabled(true)
            profileDescriptionLabel.setMovementMethod(movementMethod)
            profileDescriptionLabel.requestLayout()
            // Two and three lines map straight to a height. Any other count, zero included, falls
            // through to the estimate in the else branch.
            val linesCount = profileDescriptionLabel.lineCount
            profileDescriptionHeight = when (linesCount) {
                3 -> {
                    readMoreButton.text = context.getString(R.string.sc_read_less_text)
                    // Three lines plus one spare line: 25 dp × 3 + 25 dp = 100 dp in pixels.
                    dpToPx(25) * 3 + dpToPx(25)
                }
                2 -> {
                    readMoreButton.text = context.getString(R.string.sc_read_less_text)
                    dpToPx(25) * 2 + dpToPx(25)
                }
                else -> {
                    // Also updates the button's visibility. When no read-more is needed, the
                    // height stays at one 25 dp line.
                    if (changeReadMoreButtonVisibility()) {
                        readMoreButton.text = context.getString(R.string.sc_read_less_text)
                        val endLinesCount = getEndLineCount()
                        // Estimates the wrapped line count as the text width, measured at four
                        // times the limit, divided by the limit minus 1 dp, truncated. Example:
                        // 1500 px of text, a 600 px limit and 1 dp = 2 px give 1500 / 598 = 2.5,
                        // so the estimate is 2.
                        val lineCount = (ZLabel
                            .measureTextView(profileDescriptionLabel, this.profileDescriptionWidth * 4).width / (profileDescriptionWidth - dpToPx(
                            1)
                                )).toInt()
                        val colc =
                            if (lineCount == 0) {
                                // The text fits on one line width, so the height comes from
                                // newline count: 2 newlines give 2 × 25 + 25 = 75 dp. Counts above
                                // 3 fall back to that same 75 dp.
                                if (endLinesCount <= 3) {
                                    dpToPx(25) * endLinesCount + dpToPx(25)
                                } else dpToPx(25) * 2 + dpToPx(25)
                            } else {
                                // Repeats the ratio from lineCount. Height is that ratio
                                // truncated, times 25 dp, plus 25 dp, with no upper cap, and
                                // newlines are not counted in this branch.
                                val ive = ZLabel
                                    .measureTextView(profileDescriptionLabel, this.profileDescriptionWidth * 4).width / (profileDescriptionWidth - dpToPx(
                                    1)
                                    )
                                dpToPx(25) * ive.toInt() + dpToPx(25)
                            }
                        colc
                    } else dpToPx(25)
                }
            }
        } else {
            // The link movement method is removed at once and reattached disabled one second
            // later, and only if isChangeUI is still true, meaning the user has not expanded again
            // within that second.
            profileDescriptionLabel.setMovementMethod(null)
            handler.postDelayed(Runnable {
                if (isChangeUI) {
                    movementMethod.setEnabled(false)
                    profileDescriptionLabel.setMovementMethod(movementMethod)
                }
            }, 1000)
            profileDescriptionLabel.setMaxLines(1)
            profileDescriptionLabel.setSingleLine(true)
            profileDescriptionHeight = dpToPx(25)
            // Collapsing while in edit mode shows sc_edit instead of the read-more text.
            if (isEditMode) {
                readMoreButton.text = context.getString(R.string.sc_edit)
            } else {
                readMoreButton.text = context.getString(R.string.sc_read_more_under_line_text)
            }
        }
        profileDescriptionLabel.requestLayout()
        // Lays out the whole header again, because the children below the description move with
        // its new height.
        this.requestLayout()
    }

    /**
     * The button is shown only when the description is non-empty and either contains a newline or
     * measures wider than one line. Example with a 598 px divisor: 700 px gives 1.17 > 1 and the
     * button shows, while 500 px hides it (GONE). The result is returned.
     */
    private fun changeReadMoreButtonVisibility(): Boolean {
        val endLinesCount = getEndLineCount()
        // The text is measured only when there are no explicit line breaks
        val isVisible = !TextUtils.isEmpty(profileDescription)
                && (endLinesCount > 0 || ZLabel
            .measureTextView(profileDescriptionLabel, this.profileDescriptionWidth * 4).width /
                (profileDescriptionWidth - dpToPx(1)) > 1)
        if (isVisible) {
            readMoreButton.setVisibility(View.VISIBLE)
        } else {
            readMoreButton.setVisibility(View.GONE)
        }
        return isVisible
    }

    /**
     * Counts '\n' characters in the label's displayed text, not in profileDescription. Empty text
     * gives 0.
     */
    private fun getEndLineCount(): Int {
        var count = 0
        for (ch in profileDescriptionLabel.text) {
            if (ch == '\n') {
                count ++
            }
        }
        return count
    }

    /**
     * A square of the avatar side, centred horizontally and placed TOP_MARGIN from the top.
     * Example: a 1080 px wide view and a 255 px side give x = (1080 − 255) / 2 = 412.5.
     */
    fun setupProfileImageViewFrame(): Frame {
        val frame = Frame.empty()
        frame.getSize().width = profileImageViewHeightWidth
        frame.getSize().height = profileImageViewHeightWidth
        frame.getOrigin().x = (this.frame.getSize().width - frame.getSize().width) / 2
        frame.getOrigin().y = TOP_MARGIN
        return frame
    }

    /**
     * Measured with the description width as its limit, placed 15 dp below the avatar's bottom,
     * and centred horizontally.
     */
    fun setupProfileNameLabelFrame(): Frame {
        var frame = Frame.empty()
        frame = ZLabel.measureLayout(profileNameLabel, profileDescriptionWidth)
        frame.getOrigin().y = (setupProfileImageViewFrame().bottom
                + profileNameLabelTopMArgin)
        frame.getOrigin().x = (this.frame.getSize().width - frame.getSize().width) / 2
        return frame
    }

    /**
     * Returns an integer Rect: centred on the measured text width, 7 dp below the name label's
     * current frame, and profileDescriptionHeight tall.
     */
    fun setupProfileDescriptionLabelFrame(): Rect {
        val frame = ZLabel.measureTextView(profileDescriptionLabel, profileDescriptionWidth)
        val r = Rect()
        r.left = ((this.frame.getSize().width - frame.width) / 2).toInt()
        r.top = (profileNameLabel.frame.bottom
                + profileDescriptionTopMargin).toInt()
        r.right = (r.left + frame.width).toInt()
        r.bottom = r.top + profileDescriptionHeight
        return r
    }

    /**
     * Measured with a 250 dp limit. The top uses the description view's last laid-out bottom, so
     * the result depends on the description having been laid out before.
     */
    fun setupReadMoreButtonFrame(): Frame {
        var frame = Frame.empty()
        frame = ZLabel.measureLayout(readMoreButton, dpToPx(250))
        val top = profileDescriptionLabel.bottom + readMoreButtonTopMargin
        frame.getOrigin().y = top
        frame.getOrigin().x = (this.frame.getSize().width - frame.getSize().width) / 2
        return frame
    }

    /**
     * A fixed 90 × 32 dp box, centred, 26 dp below a freshly computed read-more frame.
     */
    fun getMessageButtonFrame(): Frame {
        val frame = Frame.create()
        frame.getSize().width = dpToPxFloat(90f)
        frame.getSize().height = dpToPxFloat(32f)
        frame.getOrigin().x = (this.frame.width - frame.getSize().width) / 2
        frame.getOrigin().y = (setupReadMoreButtonFrame().bottom
                + dpToPxFloat(26f))
        return frame
    }

    /**
     * A 32 dp square placed 10 dp to the right of the message button's current frame and level
     * with its top.
     */
    fun getSubtractButtonFrame(): Frame {
        val frame = Frame.create()
        frame.getSize().width = dpToPxFloat(32f)
        frame.getSize().height = dpToPxFloat(32f)
        frame.getOrigin().x = messageButton.frame.right + dpToPxFloat(10f)
        frame.getOrigin().y = messageButton.frame.getOrigin().y
        return frame
    }

    /**
     * The order of addView sets the drawing order, so the edit label and the online dot, added
     * last, are drawn over the avatar image.
     */
    fun createUI() {
        createProfileImageView()
        createProfileNameLabel()
        createProfileDescriptionLabel()
        createReadMoreButton()
        createMessageButton()
        createSubtractButton()
        createInviteButton()
        createEditAvatarLabel()
        createOnlineStatusView()
    }

    /**
     * movementMethod is assigned before createUI because the description label attaches it.
     * addObserver only registers callbacks, and those touch child views that createUI builds right
     * after.
     */
    init {
        this.movementMethod = SwitchableLinkMovementMethod()
        addObserver()
        createUI()
    }

    fun getProfileDescription(): String {
        return profileDescription
    }

    fun setProfileDescription(profileDescription: String) {
        this.profileDescription = profileDescription
    }

    fun createProfileImageView() {
        profileImageView = ImageView(context)
        addView(profileImageView)
    }

    /**
     * At construction profileName is still empty, so the label starts blank until configureSetup
     * or a caller sets the text.
     */
    fun createProfileNameLabel() {
        profileNameLabel = ZLabel(context)
        profileNameLabel.text = profileName
        profileNameLabel.zFont = (
            ZFont(
                SociosFonts.getExtraBoldFontId(),
                dpToPxFloat(18f)
            )
        )
        profileNameLabel.textColor = ContextCompat.getColor(context, R.color.sc_whitecolor)
        profileNameLabel.zBackgroundColor = ContextCompat.getColor(context, R.color.sc_clearcolor)
        addView(profileNameLabel)
    }

    /**
     * Starts collapsed: one line, 14 dip, with the link movement method attached but disabled,
     * matching isChangeUI = true.
     */
    fun createProfileDescriptionLabel() {
        profileDescriptionLabel = TextView(context)
        profileDescriptionLabel.setText(profileDescription)
        profileDescriptionLabel.setMaxLines(1)
        profileDescriptionLabel.setEms(17)
        profileDescriptionLabel.setSingleLine(true)
        val typeFace = ResourcesCompat.getFont(
            context,
            SociosFonts.getRegularFontId()
        )
        profileDescriptionLabel.setTypeface(typeFace)
        profileDescriptionLabel.setTextSize(
            TypedValue.COMPLEX_UNIT_DIP,
            14f
        )
        profileDescriptionLabel.setTextColor(
            ContextCompat.getColor(
                context,
                R.color.sc_whitecolor
            )
        )
        profileDescriptionLabel.setBackgroundColor(
            ContextCompat.getColor(
                context,
                R.color.sc_clearcolor
            )
        )

        movementMethod.setEnabled(false)
        profileDescriptionLabel.setMovementMethod(movementMethod)
        addView(profileDescriptionLabel)
    }

    fun createReadMoreButton() {
        readMoreButton = ZButton(context)
        readMoreButton.text = (
            context.getString(R.string.sc_read_more_under_line_text)
        )
        readMoreButton.zFont = (
            ZFont(
                SociosFonts.getExtraBoldFontId(),
                dpToPxFloat(14f)
            )
        )
        readMoreButton.textColor = ContextCompat.getColor(context, R.color.sc_whitecolor)
        readMoreButton.zBackgroundColor = ContextCompat.getColor(context, R.color.sc_clearcolor)
        readMoreButton.setUnderLineHidden(true)
        // Passes the current isChangeUI and then flips it, so the first tap expands, the next
        // collapses, and so on.
        readMoreButton.addTarget {
            changeDescriptionLabelUI(isChangeUI)
            isChangeUI = !isChangeUI
        }
        addView(readMoreButton)
    }

    /**
     * Hidden by default. A tap forwards to the delegate's onMessageClick.
     */
    fun createMessageButton() {
        messageButton = ZButtonWithShadow(context)
        messageButton.visibility = View.GONE
        messageButton.text = (
            context?.resources?.getString(R.string.sc_message_title_text) ?: ""
        )
        messageButton.zFont = (
            ZFont(
                SociosFonts.getRegularFontId(),
                dpToPxFloat(12f)
            )
        )
        messageButton.setOnClickListener(View.OnClickListener {
            delegate?.get()?.onMessageClick()
        })
        addView(messageButton)
    }

    /**
     * Hidden by default, and no click handler is set here.
     */
    fun createSubtractButton() {
        subtractButton = ZButton(context)
        subtractButton.visibility = View.GONE
        subtractButton.zFont = (
            ZFont(
                SociosFonts.getRegularFontId(),
                dpToPxFloat(12f)
            )
        )
        subtractButton.zImageId = R.drawable.ic_sc_single_neutral_actions_subtract_small_white
        subtractButton.background =
            ContextCompat.getDrawable(context, R.drawable.sc_gold_circle_back)
        addView(subtractButton)
    }

    /**
     * Visible from the start with no text. setupInviteButton supplies the title, a different
     * background and the hidden state.
     */
    fun createInviteButton() {
        inviteButton = ZButton(context)
        inviteButton.zFont = (
            ZFont(
                SociosFonts.getRegularFontId(),
                dpToPxFloat(14f)
            )
        )
        inviteButton.textColor = ContextCompat.getColor(context, R.color.sc_whitecolor)
        inviteButton.background = ContextCompat.getDrawable(context, R.drawable.sc_brown_back)
        inviteButton.setUnderLineHidden(false)
        addView(inviteButton)
    }

    /**
     * Shown only in edit mode. A tap opens the change-account screen through the shared listener
     * object.
     */
    fun createEditAvatarLabel() {
        editAvatarLabel = ZLabel(context!!)
        editAvatarLabel.text = context!!.resources.getString(R.string.edit)
        editAvatarLabel.zFont = (
            ZFont(
                SociosFonts.getExtraBoldFontId(),
                dpToPxFloat(18f)
            )
        )
        editAvatarLabel.setVisibility(View.GONE)
        editAvatarLabel.gravity = Gravity.CENTER
        editAvatarLabel.textColor = (
            ContextCompat.getColor(
                context!!,
                R.color.sc_whitecolor
            )
        )
        editAvatarLabel.zBackgroundColor = (
            ContextCompat.getColor(
                context!!,
                R.color.sc_clearcolor
            )
        )
        editAvatarLabel.setOnClickListener(ChangeAccountClickListener)
        addView(editAvatarLabel)
    }

    fun createOnlineStatusView() {
        onlineStatusView = ZView(context)
        onlineStatusView.visibility = View.GONE
        onlineStatusView.background =
            ContextCompat.getDrawable(context, R.drawable.sc_online_status_back)
        addView(onlineStatusView)
    }

    /**
     * Entering edit mode always shows sc_edit. Leaving it restores the read-more text unless the
     * button currently reads read-less, meaning the description is expanded.
     */
    fun changeEditAvatarEditVisibility(isEditMode: Boolean) {
        this.isEditMode = isEditMode
        if (isEditMode) {
            readMoreButton.text = context.getString(R.string.sc_edit)
            editAvatarLabel.visibility = View.VISIBLE
        } else {
            if (readMoreButton.text != context.getString(R.string.sc_read_less_text)) {
                readMoreButton.text = context.getString(R.string.sc_read_more_under_line_text)
            }
            editAvatarLabel.visibility = View.GONE
        }
    }

    fun hideOnlineStatusView(hide: Boolean) {
    }

    /**
     * A 50 × 25 dp box centred on the avatar. Example: avatar x 412.5 with a 255 px side and a 100
     * px wide label give x = 412.5 + (255 − 100) / 2 = 490.
     */
    fun setupEditAvatarLabelFrame(): Frame {
        val frame = Frame.empty()
        frame.getSize().width = this.editAvatarLabelWidth
        frame.getSize().height = this.editAvatarLabelHeight

        frame.getOrigin().x = (setupProfileImageViewFrame().getOrigin().x
                + (setupProfileImageViewFrame().width - this.editAvatarLabelWidth) / 2)

        frame.getOrigin().y = (setupProfileImageViewFrame().getOrigin().y
                + (setupProfileImageViewFrame().height - this.editAvatarLabelHeight) / 2)
        return frame
    }

    /**
     * Sets the title, replaces the background drawable, hides the button per the flag, and centres
     * its text.
     */
    fun setupInviteButton(titel: String, isHideButton: Boolean) {
        inviteButton.text = titel
        inviteButton.background =
            ContextCompat.getDrawable(context, R.drawable.sc_brown_button_drawable)
        inviteButton.setHidden(isHideButton)
        inviteButton.gravity = Gravity.CENTER
    }

    /**
     * Centred horizontally, 26 dp below readMoreButton's current frame. It passes
     * inviteButtonWidth and inviteButtonHeight as the last two Frame arguments, the same way
     * setupOnlineStatusViewFrame passes its width and height.
     */
    fun setupInviteButtonFrame(): Frame {
        val left = (frame.width - inviteButtonWidth) / 2
        val top = readMoreButton.frame.bottom + dpToPx(26)
        val right = inviteButtonWidth
        val bottom = inviteButtonHeight
        val frame = Frame(
            left,
            top,
            right,
            bottom
        )
        return frame
    }

    /**
     * A 16 dp square whose bottom lines up with the avatar's bottom and whose left edge is 16 dp
     * right of the centre line. Example: 1080 px width and 16 dp = 32 px give left 572.
     */
    fun setupOnlineStatusViewFrame(): Frame {
        val top = setupProfileImageViewFrame().bottom - onlineStatusViewHeightWidth
        val left =
            frame.width / 2 + onlineStatusViewHeightWidth
        val width: Float = onlineStatusViewHeightWidth
        val height: Float = onlineStatusViewHeightWidth
        val frame = Frame(
            left,
            top,
            width,
            height
        )
        return frame
    }

    /**
     * Drops every NotificationCenter registration for this view. addObserver runs only from init,
     * so after a re-attach nothing is registered again unless addObserver is called.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        NotificationCenter.removeObserverFromAll(this)
    }

    /**
     * Registers three handlers: avatar change for the configured number, avatar deletion, and
     * description update.
     */
    fun addObserver() {
        NotificationCenter.addObserver(
            this,
            NotificationCenter.NotificationId.PROFILE_CHANGED
        ) { `object` ->
            val intent = `object` as Intent
            val userNumber: String? =
                intent.getStringExtra("com.zalrebex.sociosnetwork.PROFILE_PICTURE_USER_NUMBER")
            // Kotlin's nullable equals: a missing number never matches, because usersNumber is
            // never null.
            if (userNumber.equals(usersNumber)) {
                var uri: String? =
                    intent.getStringExtra("com.zalrebex.sociosnetwork.PROFILE_PICTURE_URI")
                // The stored value is the fallback path used when the intent carries no URI.
                val old: String = Engine.getInstance().zangiProfileService.getValue(userNumber)
                var hash: String? =
                    intent.getStringExtra("com.zalrebex.sociosnetwork.PROFILE_PICTURE_HASH")
                // A missing hash becomes empty. The cache entry is still dropped and layout is
                // still requested, but nothing is decoded.
                if (hash == null) {
                    hash = ""
                }
                if (uri == null) {
                    uri = old
                }

                val loader: ImageLoader? = getAvatarInitialLoader()
                if (userNumber != null) {
                    loader?.removeFromCache(userNumber)
                }
                // The avatar is replaced only when the hash is non-empty, the file exists and the
                // decode returns a bitmap.
                if (!TextUtils.isEmpty(hash)) {
                    val dst = File(uri)
                    if (dst.exists()) {
                        val opt = BitmapFactory.Options()
                        opt.inTargetDensity = DisplayMetrics.DENSITY_MEDIUM
                        opt.outHeight = dpToPx(85)
                        opt.outWidth = dpToPx(85)
                        val avatar = BitmapFactory.decodeFile(uri, opt)
                        if (avatar != null) {
                            var blurImage: Bitmap? = null
                            // On API 17 and above the background is a BlurUtils blur of the
                            // avatar. On older versions the background is the decoded avatar
                            // itself, after a resizeBitmap call with 15.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                blurImage = BlurUtils.blur(MainApplication.getMainContext(), avatar)
                            } else {
                                blurImage = avatar
                                ZangiEngine.getInstance().imageService.resizeBitmap(blurImage, 15)
                            }
                            // The foreground is the unblurred decode, cropped by cropCenterRounded
                            // to an 85 dp square.
                            profileImageView.setImageBitmap(
                                ImageFileUtils.cropCenterRounded(
                                    avatar,
                                    dpToPx(85),
                                    dpToPx(85),
                                    180
                                )
                            )
                            val drawable =
                                BitmapDrawable(
                                    MainApplication.getMainContext().getResources(),
                                    blurImage
                                )
                            setBackground(drawable)
                        }
                    }
                }
                requestLayout()
            }
        }

        NotificationCenter.addObserver(
            this,
            NotificationCenter.NotificationId.DELETE_AVATAR
        ) {
            // Always reloads the signed-in user's avatar (UserProfileHelper.getUsername()), not
            // usersNumber. It also clears the blurred background.
            val userNumber: String = UserProfileHelper.getUsername()
            getAvatarInitialLoader().removeFromCache(userNumber)
            getAvatarInitialLoader().loadImage(
                userNumber,
                profileImageView,
                R.drawable.ic_default_contact_avatar
            )
            setBackground(null)
            invalidate()
        }


        NotificationCenter.addObserver(
            this,
            NotificationCenter.NotificationId.SC_UPDATE_DESCRIPTION
        ) {
            // Reads the user's own profile description, trimmed, or "" when there is none, then
            // updates the field, the linkified label and the button's visibility.
            // profileDescriptionHeight is left as it was.
            val descr = ZangiEngine.getInstance().zangiProfileService.myProfile?.getDescription()?.trim() ?: ""
            profileDescription = descr
            profileDescriptionLabel.setText(DescriptionFormatter.linkifyText(descr, context))
            invalidate()
            changeReadMoreButtonVisibility()
        }
    }

    /**
     * Draws a circle of radius width / 2, centred, onto a transparent ARGB_8888 bitmap of the same
     * size, so a non-square input is clipped to that circle. Any exception returns null.
     */
    fun getContactBitmapImage(bitmap: Bitmap): Bitmap? {
        try {
            val output =
                Bitmap.createBitmap(
                    bitmap.width, bitmap
                        .height, Bitmap.Config.ARGB_8888
                )
            val shader =
                BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            val paint = Paint()
            paint.shader = shader
            val c = Canvas(output)
            c.drawCircle(
                bitmap.width / 2f,
                bitmap.height / 2f, (bitmap.width / 2f), paint
            )
            return output
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * The first argument is both the loader key and the filter for PROFILE_CHANGED. The name is
     * set as given and the description is trimmed and linkified. Expansion state and
     * profileDescriptionHeight are not reset.
     */
    fun configureSetup(ownerNumberOrAvatarHash: String, profileName: String, profileDescription: String) {
        this.usersNumber = ownerNumberOrAvatarHash
        avatarInitialLoader.setMemoryCacheEnabled(false)
        avatarInitialLoader.loadImage(
            ownerNumberOrAvatarHash,
            profileImageView,
            R.drawable.ic_default_contact_avatar
        )
        this.profileName = profileName
        profileNameLabel.text = profileName
        this.profileDescription = profileDescription.trim()
        profileDescriptionLabel.requestLayout()
        val formattedDescription =
            DescriptionFormatter.linkifyText(this.profileDescription, context)
        profileDescriptionLabel.setText(formattedDescription)
        changeReadMoreButtonVisibility()
    }

    /**
     * These size setters take effect at the next measure and layout pass. Nothing here requests
     * one.
     */
    fun setProfileDescriptionHeight(height: Int) {
        this.profileDescriptionHeight = height
    }

    fun setProfileDescriptionWidth(width: Int) {
        this.profileDescriptionWidth = width
    }

    fun getProfileDescriptionHeight(): Int {
        return profileDescriptionHeight;
    }

    fun getProfileDescriptionWidth(): Int {
        return profileDescriptionWidth
    }

    /**
     * Read only by setupReadMoreButtonFrame, so it shifts the read-more button and every child
     * stacked below it.
     */
    fun setReadMoreButtonTopMargin(readMoreButtonTopMargin: Float) {
        this.readMoreButtonTopMargin = readMoreButtonTopMargin
    }

    fun getProfileNameLabelTopMArgin(): Float {
        return profileNameLabelTopMArgin
    }

    fun getProfileDescriptionTopMargin(): Float {
        return profileDescriptionTopMargin
    }

    fun getReadMoreButtonTopMargin(): Float {
        return readMoreButtonTopMargin
    }

    fun getInviteButtonWidth(): Float {
        return inviteButtonWidth
    }

    fun getInviteButtonHeight(): Float {
        return inviteButtonHeight
    }

    fun getOnlineStatusViewHeightWidth(): Float {
        return onlineStatusViewHeightWidth
    }

    fun getProfileImageViewHeightWidth(): Float {
        return profileImageViewHeightWidth
    }

    fun getEditAvatarLabelWidth(): Float {
        return editAvatarLabelWidth
    }

    fun getEditAvatarLabelHeight(): Float {
        return editAvatarLabelHeight
    }

    fun getAvatarInitialLoader(): ContactAvatarLoader {
        return avatarInitialLoader
    }

    /**
     * The replacement serves both configureSetup and the observers, but it does not get the
     * memory-cache change until configureSetup runs again.
     */
    fun setAvatarInitialLoader(avatarInitialLoader: ContactAvatarLoader) {
        this.avatarInitialLoader = avatarInitialLoader
    }

    fun getDelegate(): WeakReference<ProfileDelegate>? {
        return delegate
    }

    fun setDelegate(delegate: WeakReference<ProfileDelegate>?) {
        this.delegate = delegate
    }

    /**
     * Null input leaves the background unchanged. Otherwise the background becomes a blurred copy
     * on API 17 and above, or the bitmap itself after a resizeBitmap call on older versions.
     */
    fun setBlureBAckground(imageBitmap: Bitmap?) {
        var blurImage: Bitmap? = imageBitmap
        if (blurImage != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                blurImage = BlurUtils.blur(MainApplication.getMainContext(), blurImage)
            } else {
                ZangiEngine.getInstance().imageService.resizeBitmap(blurImage, 15)
            }
            setBackground(BitmapDrawable(MainApplication.getMainContext().getResources(), blurImage))
        }
    }
}
