/*
 * Builds a profile-style tab screen on top of SCBaseRegistrationView, with an avatar header and,
 * inside the content view, a recycler view and a hidden empty-state label. The init block builds
 * the pieces in a fixed order: the avatar first, then the label, then it raises the content view
 * above the avatar, shows the arrow, and adds the recycler view last. Hooks from the base class
 * for the title, description, continue and skip controls are overridden so that those controls are
 * hidden. getContentViewFrame places the content area below the avatar's read-more button and
 * moves it with the scroll offset, and it also resizes the recycler view. onMeasure and onLayout
 * size the empty-state label and place it a third of the way down the content frame.
 */
package com.zalrebex.zangi.socios.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.dpToPxFloat
import com.zalrebex.zangi.screens.BaseScreen
import com.zalrebex.zangi.screens.utils.ImageLoader
import com.zalrebex.zangi.show
import com.zalrebex.zangi.socios.layouts.SCBaseRegistrationView
import com.zalrebex.zangi.socios.utils.BlurUtils
import com.google.android.material.tabs.TabLayout
import java.io.File

class ScScreenTabSmsView(context: Context, profile: Profile?) : SCBaseRegistrationView(context) {
    var profile : Profile? = profile
    var scAvatarView : SCAvatarView? = null
    lateinit var tabLayout: TabLayout

    var recyclearView : RecyclerView? = null
    var noMessagesText : TextView? = null

    /**
     * Read once at construction and used as the width of the avatar frame.
     */
    val dpWidth = BaseScreen.getConfigurationService().screenWidth

    /**
     * Property initializers above run before this block, so createAvatar can already use profile
     * and dpWidth.
     */
    init {
        createAvatar()
        createTextView()
        contentView.bringToFront()
        arrowView.visibility = View.VISIBLE
        createRecyclerView(context)
    }

    private fun createAvatar() {
        val avatarSize = 70.0f
        // The size is assigned on the class itself, not on an instance, and before the avatar view
        // is created.
        SCAvatarView.avatarSize = dpToPxFloat(avatarSize)
        scAvatarView = SCAvatarView(context)

        scAvatarView?.messageButton?.visibility = View.GONE
        scAvatarView?.subtractButton?.visibility = View.GONE
        var imageURIstr : String? = null
        var description = ""
        var displayName = ""
        val myNumber = PhoneUtils.getIdentityDisplayName("")
        imageURIstr = Engine.getInstance().locationService.getValue(myNumber)
        var bitmap : Bitmap? = null
        // The image branch runs if the profile has an img value or if a file exists at the path
        // stored for this number.
        if (!TextUtils.isEmpty(profile?.img) || File(imageURIstr).exists()) {
            // When setFlag returns true, the stored file is decoded. Otherwise, a profile whose
            // state is 1 or 5 is saved under this number with the "avatar" tag, and no bitmap is
            // decoded.
            if (ZangiEngine.getInstance().locationService.setFlag(myNumber, true)) {
                val options = BitmapFactory.Options()
                options.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT
                options.outHeight = dpToPx(85)
                options.outWidth = dpToPx(85)
                bitmap = BitmapFactory.decodeFile(imageURIstr, options)
            } else {
                if ((profile?.state?: -1) == 1) {
                    ZangiEngine.getInstance().locationService.saveProfile(profile, myNumber, "avatar")
                } else if ((profile?.state?: -1) == 5) {
                    ZangiEngine.getInstance().locationService.saveProfile(profile, myNumber, "avatar")
                }
            }
        }
        // A null or empty description or display name becomes "".
        description = if (!TextUtils.isEmpty(profile?.description)) profile?.description!! else ""
        displayName = if (!TextUtils.isEmpty(profile?.displayName)) profile?.displayName!! else ""
        scAvatarView?.configureSetup(myNumber, displayName, description)
        scAvatarView?.setupInviteButton("Invite", true)
        scAvatarView?.onlineStatusView?.show()
        BaseScreen.getConfigurationService().refresh()
        // The header spans the full screen width and is 400dp tall.
        scAvatarView?.frame = Frame(0f, 0f, dpWidth.toFloat(), dpToPxFloat(400.0f))

        // The blurred background is cached under "blure" plus the profile key. Kotlin string
        // templates turn a null key into "blurenull". On a cache miss the bitmap is blurred on API
        // 17 and above, then stored, and a hit reuses the cached copy.
        if (bitmap != null) {
            val imageCache =  ImageLoader.getCache()
            var cachedbitmap = imageCache.getBitmapFromCache("blure" + profile?.key)
            if (cachedbitmap == null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    bitmap = BlurUtils.blur(MainApplication.getContext(), bitmap)
                } else {
                    ZangiEngine.getInstance().socketService.resizeBitmap(bitmap, 15)
                }
                ImageLoader.getCache().addBitmapToCache("blure" + profile?.key, bitmap)
                scAvatarView?.background = BitmapDrawable(MainApplication.getContext().resources, bitmap)
            }else {
                scAvatarView?.background = BitmapDrawable(MainApplication.getContext().resources, cachedbitmap)
            }
        }
        addView(scAvatarView)
    }

    private fun createRecyclerView(context: Context) {
        recyclearView = RecyclerView(context)
        recyclearView?.id = R.id.tab_sms_recycler_view
        contentView.addView(recyclearView)
    }

    /**
     * Returns a rect that spans the full width of the content frame and is 60dp tall, with its
     * bottom one third of the way down. Example: at a height of 1200px and a density of 2, the top
     * is 400-120=280 and the bottom is 400.
     */
    private fun getNoMessageText(): Rect {
        val rect = Rect()
        rect.left = 0
        rect.top = (this.getContentViewFrame().height / 3).toInt() - dpToPx(60)
        rect.right = getContentViewFrame().width.toInt()
        rect.bottom = rect.top + dpToPx(60)
        return rect
    }

    /**
     * The top sits at 30dp, and the size comes from the recycler view's current width and height,
     * which are 0 before layout.
     */
    private fun getRecyclerViewRect(): Rect {
        val rect = Rect()
        rect.left = 0
        rect.top = dpToPx(30)
        rect.right = recyclearView?.width?: 0
        rect.bottom = rect.top + (recyclearView?.height?: 0)
        return rect
    }

    override fun createContinueButton() {
        super.createContinueButton()
        continueButton.visibility = View.GONE
    }

    override fun createSkipButton() {
        super.createSkipButton()
        skipButton.visibility = View.GONE
    }

    /**
     * The label uses 21dp bold text centred in its box and starts out hidden (GONE).
     */
    fun createTextView() {
        noMessagesText = TextView(context)
        noMessagesText?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21f)
        noMessagesText?.let {
            it.typeface = ResourcesCompat.getFont(context,R.font.sc_muli_bold_roman)!!
        }
        noMessagesText?.let {
            it.gravity = Gravity.CENTER
        }
        noMessagesText?.let {
            it.text = context?.resources?.getString(R.string.no_messages_title)
        }
        noMessagesText?.visibility = View.GONE
        contentView.addView(noMessagesText)
    }

    override fun createTitleDescriptionLabel() {
        super.createTitleDescriptionLabel()
        titleDescriptionLabel.visibility = View.GONE
    }

    override fun createTitleLabel() {
        super.createTitleLabel()
        titleLabel.visibility = View.GONE
    }

    /**
     * The origin starts 20dp below the read-more button and moves with a negative scroll delta but
     * never goes above minY, and a positive delta leaves it unchanged. Example: with a read-more
     * bottom of 500 and 20dp=40, min is 540 and minY is 200. A delta of -100 gives 440, a delta of
     * -400 is clamped to 200, and a delta of +50 keeps 540.
     */
    override fun getContentViewFrame(withKeyboard: Boolean): Frame {
        val contentFrame = Frame()
        contentFrame.size.width = frame.width
        contentFrame.origin.x = dpToPxFloat(0.0f)
        contentFrame.size.height = frame.height

        // The !! relies on createAvatar having set the avatar view during init.
        scAvatarView!!.let {
            val statusBottom = it.readMoreButton.frame.bottom
            var min = statusBottom + dpToPx(20)
            val max = this.minY.toFloat()

            // Follow the scroll, but stay between minY and the spot below the read-more button
            if (min + this.scrollingDeltaY <= max) {
                min = max
            } else if (min + this.scrollingDeltaY < min) {
                min += this.scrollingDeltaY
            }

            contentFrame.origin.y = min

            // The width leaves room for the two 12dp side margins. The height is the space below
            // the origin minus two toolbar heights and the navigation bar.
            val lp = FrameLayout.LayoutParams(contentFrame.size.width.toInt() - dpToPx(24), (contentFrame.size.height - contentFrame.origin.y).toInt() - this.toolBarHeight * 2 - this.navigationBarHeight)
            lp.topMargin = dpToPx(35)
            lp.rightMargin = dpToPx(12)
            lp.leftMargin = dpToPx(12)
            this.recyclearView?.setPadding(0, dpToPx(15), 0, dpToPx(12))
            this.recyclearView?.layoutParams = lp
        }

        return contentFrame
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // The label is laid out after the base layout so that its rect uses the current content
        // frame.
        with(getNoMessageText()) { noMessagesText?.layout(this.left, this.top, this.right, this.bottom) }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val size = MeasureSpec.getSize(widthMeasureSpec)
        // These are exact specs matching the label's rect: the full width and the same 60dp
        // height.
        noMessagesText?.measure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(dpToPx(60), MeasureSpec.EXACTLY))
        this.setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)
    }

}
