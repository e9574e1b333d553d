/*
 * Builds a profile screen whose header is an avatar view with a blurred, downsampled copy of the
 * profile image as its background, and whose content view holds a recycler view. The init block
 * reads the screen width and the profile first, because createAvatar uses both to size and fill
 * the header. Blurred bitmaps are cached under a key built from the profile key, so later screens
 * for the same profile skip decoding and blurring. getContentViewFrame places the content between
 * minY and a point just below the avatar's read-more button as the user scrolls, and resizes the
 * recycler view to fit.
 */
package com.zalrebex.zangi.socios.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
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
import com.zalrebex.zangi.socios.layouts.SCAppBaseScreen
import com.zalrebex.zangi.socios.utils.BlurUtils
import com.google.android.material.tabs.TabLayout
import java.io.File

class ScScreenTabContactView(context: Context): SCAppBaseScreen(context) {

    lateinit var tabLayout: TabLayout
    /**
     * Screen width from the configuration service, used as the header width; it is set in init
     * before createAvatar reads it.
     */
    val dpWidth: Int
    var profile: Profile? = null
    var scAvatarView: SCAvatarView? = null
    var recyclearView: RecyclerView? = null

    /**
     * Order matters here: dpWidth and profile must be set before createAvatar, and the recycler
     * view is added to contentView after the avatar has been added to this screen.
     */
    init {
        val configuration = BaseScreen.getConfigurationService()
        dpWidth = configuration!!.getScreenWidth()
        profile = ZangiEngine.getInstance().locationService.myProfile
        createAvatar()
        this.contentView.bringToFront()
        arrowView.visibility = View.VISIBLE
        createRecyclerView(context)
    }

    private fun createAvatar() {
        // The shared avatar size is assigned before the view is constructed, so construction sees
        // the 70dp value.
        SCAvatarView.avatarSize = dpToPxFloat(70f)
        scAvatarView = SCAvatarView(getContext())
        scAvatarView?.messageButton?.visibility = View.GONE
        scAvatarView?.subtractButton?.visibility = View.GONE
        var isEmptyImage = false
        var scaledBitmap: Bitmap? = null
        val jid = PhoneUtils.getIdentityDisplayName("")
        val path = Engine.getInstance().locationService.getValue(jid)
        // The image counts as empty only when the profile has no img and no file exists at the
        // stored path.
        if (profile?.img == null || profile?.img!!.isEmpty()) {
            if (File(path).exists() == false) {
                isEmptyImage = true
            }
        }
        if (isEmptyImage == false) {
            // When setFlag returns true the file is decoded here; otherwise the profile is saved
            // for the avatar when its state is 1 or 5, and scaledBitmap stays null.
            if (ZangiEngine.getInstance().locationService.setFlag(jid, true)) {
                val options = BitmapFactory.Options()
                options.inTargetDensity = 160
                // The first decode reads only the image bounds into options, without allocating a
                // bitmap.
                options.inJustDecodeBounds = true
                BitmapFactory.decodeFile(path, options)
                val targetSize = dpToPx(85)
                var sampleSize = 1
                // Doubles the sample size while both halved sides stay at least targetSize; e.g.
                // 1000x800 with targetSize 255 gives 2, since 1000/4 = 250 falls below 255.
                while (options.outWidth / (sampleSize * 2) >= targetSize && options.outHeight / (sampleSize * 2) >= targetSize) {
                    sampleSize *= 2
                }
                options.inSampleSize = sampleSize
                options.inJustDecodeBounds = false
                scaledBitmap = BitmapFactory.decodeFile(path, options)
            } else {
                if (profile?.state == 1) {
                    ZangiEngine.getInstance().locationService.saveProfile(profile, jid, "avatar")
                } else if (profile?.state == 5) {
                    ZangiEngine.getInstance().locationService.saveProfile(profile, jid, "avatar")
                }
            }
            // A failed decode, or no decode at all, falls back to the no-image layout, so no
            // background is set.
            if (scaledBitmap == null) {
                isEmptyImage = true
            }
        }
        var desc: String?
        var number: String
        // Empty or missing description and display name become empty strings, so desc!! below
        // cannot throw.
        if (TextUtils.isEmpty(profile?.description)) {
            desc = ""
        } else {
            desc = profile!!.description
        }
        if (TextUtils.isEmpty(profile?.displayName)) {
            number = ""
        } else {
            number = profile!!.displayName
        }
        scAvatarView?.configureSetup(jid, number, desc!!)
        scAvatarView?.setupInviteButton("Invite", true)
        scAvatarView?.onlineStatusView?.show()
        val configuration = BaseScreen.getConfigurationService()
        configuration!!.getNavigationBarHeight()
        // The header spans the full screen width and is 400dp tall.
        scAvatarView?.frame = Frame(0f, 0f, dpWidth.toFloat(), dpToPxFloat(400f))
        if (isEmptyImage == false) {
            var cache = ImageLoader.getCache()
            // A cache hit reuses the blurred bitmap; only on a miss is scaledBitmap blurred and
            // stored under the same key.
            var bitmap = cache.getBitmapFromCache("blure" + profile?.key)
            if (bitmap == null) {
                if (scaledBitmap != null) {
                    if (Build.VERSION.SDK_INT >= 17) {
                        scaledBitmap = BlurUtils.blur(MainApplication.getMainContext(), scaledBitmap)
                    } else {
                        ZangiEngine.getInstance().getSocketService().resizeBitmap(scaledBitmap, 15)
                    }
                    cache.addBitmapToCache("blure" + profile?.key, scaledBitmap)
                    scAvatarView?.background = BitmapDrawable(MainApplication.getMainContext().resources, scaledBitmap)
                }
            } else {
                scAvatarView?.background = BitmapDrawable(MainApplication.getMainContext().resources, bitmap)
            }
        }
        this.addView(scAvatarView)
    }

    private fun createRecyclerView(context: Context) {
        recyclearView = RecyclerView(context)
        recyclearView!!.id = R.id.tab_sms_recycler_view
        this.contentView.addView(recyclearView)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
    }

    /**
     * Spans from 30dp down to the recycler view's current width and height, or 0 for either side
     * when the view is absent.
     */
    private fun getRecyclerViewRect(): Rect {
        var rect = Rect()
        rect.left = 0
        rect.top = dpToPx(30)
        rect.right = recyclearView?.width ?: 0
        rect.bottom = recyclearView?.height ?: 0
        return rect
    }

    override fun getContentViewFrame(flag: Boolean): Frame {
        val frame = Frame()
        frame.size.width = this@ScScreenTabContactView.frame.width
        frame.origin.x = dpToPxFloat(0f)
        frame.size.height = this@ScScreenTabContactView.frame.height
        // Default top of the scrolling area is 20dp below the read-more button, so scrolling moves
        // content up from there.
        var scrollingAreaDefaultY = scAvatarView!!.readMoreButton.frame.bottom + dpToPx(20)
        var deltaY = this@ScScreenTabContactView.scrollingDeltaY + scrollingAreaDefaultY
        // Clamps the offset to the range [minY, default]; e.g. default 360, minY 150: a delta of
        // -100 gives 260, -300 gives 150, and +50 gives 360.
        if (deltaY <= minY) {
            deltaY = minY
        } else if (deltaY >= scrollingAreaDefaultY) {
            deltaY = scrollingAreaDefaultY
        }
        frame.origin.y = deltaY
        val height = (frame.size.height - frame.origin.y).toInt()
        val width = frame.size.width.toInt()
        // Width drops 24dp for the 12dp side margins; height drops two toolbar heights and the
        // navigation bar from the space left below origin y.
        var params = FrameLayout.LayoutParams(width - dpToPx(24), height - toolBarHeight * 2 - navigationBarHeight)
        params.topMargin = dpToPx(35)
        params.rightMargin = dpToPx(12)
        params.leftMargin = dpToPx(12)
        recyclearView?.setPadding(0, dpToPx(15), 0, dpToPx(12))
        recyclearView?.setLayoutParams(params)
        return frame
    }
}
