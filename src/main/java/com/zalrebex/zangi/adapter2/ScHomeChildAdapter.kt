/*
 * Shows a horizontal strip of profile cards from a list of ProfileModel, with an optional loading
 * cell kept as the last entry. addLoader appends a placeholder ProfileModel and sets
 * showingLoader, which makes getItemViewType report the last position as loadingType; removeLoader
 * clears the flag and drops that last entry. Member cards show name, country, description and
 * expertise from the model, plus an avatar looked up in the image cache first and then taken from
 * the model, with a blurred copy as the background. Tapping a card passes its model and avatar to
 * the weakly held listener.
 */
package com.zalrebex.zangi.adapter2

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.utils.ImageFileUtils
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.items.ItemViewHolder
import com.zalrebex.zangi.listener.UserProfileListener
import com.zalrebex.zangi.managers.IconCache
import com.zalrebex.zangi.screens.BaseScreen
import com.zalrebex.zangi.screens.safeMarginEnd
import com.zalrebex.zangi.screens.utils.ImageLoader
import com.zalrebex.zangi.socios.components.ProfileModel
import com.zalrebex.zangi.socios.components.ScHomeScreenMembersView
import com.zalrebex.zangi.socios.utils.BlurUtils
import com.zalrebex.zangi.socios.utils.DescriptionFormatter
import com.zalrebex.zangi.utils.CountryCodes

import java.lang.ref.WeakReference

class ScHomeChildAdapter(private val context: Context, var members: ArrayList<ProfileModel>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var listener: WeakReference<UserProfileListener>? = null

    /**
     * While true, the last entry of members is the placeholder added by addLoader rather than a
     * real profile.
     */
    private var showingLoader: Boolean = false

    /**
     * loadingType and memberType are the only two view types this adapter reports.
     */
    private val loadingType = 0

    private val memberType = 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == memberType) {
            val view = ScHomeScreenMembersView(context)
            val screenWidth = BaseScreen.getConfigurationService().screenWidth
            // Cards are 130 by 210 dp; the 8 dp end margin is added only when the configuration
            // service reports a screen width of at least 720.
            val layoutParams = LinearLayout.LayoutParams(130.dpToPx(), 210.dpToPx())
            if (screenWidth >= 720) {
                layoutParams.safeMarginEnd(8.dpToPx())
            }
            // marginStart exists only from API 17, so older devices get the 16 dp as a left
            // margin.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                layoutParams.marginStart = 16.dpToPx()
            } else {
                layoutParams.leftMargin = 16.dpToPx()
            }
            view.layoutParams = layoutParams
            return ItemViewHolder(view)
        }

        // Any type other than memberType inflates the item_loading layout at the same card size.
        val view = LayoutInflater.from(MainApplication.getContext()).inflate(R.layout.item_loading, parent, false)
        val layoutParams = LinearLayout.LayoutParams(130.dpToPx(), 210.dpToPx())
        view.layoutParams = layoutParams
        return ItemViewHolder(view)
    }

    override fun getItemCount(): Int {
        return members.size
    }

    override fun getItemViewType(position: Int): Int {
        return if (showingLoader) {
            // For example, with showingLoader set and 5 entries, position 4 is loadingType and
            // positions 0 to 3 are memberType.
            if (position == members.size - 1) {
                loadingType
            } else {
                memberType
            }
        } else {
            memberType
        }
    }

    /**
     * Each call appends one placeholder, but only the final entry is ever typed as the loader.
     */
    fun addLoader() {
        showingLoader = true
        members.add(ProfileModel())
        notifyItemInserted(members.size - 1)
    }

    /**
     * Removes whatever entry is last, so call it after addLoader and before appending further
     * items.
     */
    fun removeLoader() {
        showingLoader = false
        val pos = members.size - 1
        if (members[pos] != null) {
            members.removeAt(pos)
            notifyItemRemoved(pos)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder.itemViewType == memberType) {
            val profileModel: ProfileModel? = members[position]
            val view = holder.itemView as ScHomeScreenMembersView
            view.userName?.text = profileModel?.firstName
            // The phone field is looked up as an ISO code; when no country name comes back, the
            // raw phone value is shown instead.
            var countryName: String? = CountryCodes.getInstance().getCountryNameByIso(profileModel?.phone)
            if (TextUtils.isEmpty(countryName)) {
                countryName = profileModel?.phone
            }
            view.country?.text = countryName
            view.userDesc?.text = profileModel?.lastName?.trim()
            // linkifyView receives the view after its text is set, and its return value replaces
            // that text.
            view.userDesc?.text = DescriptionFormatter.linkifyView(view.userDesc, context)
            view.expertise?.text = profileModel?.email?.trim()

            // cached avatars are keyed by address followed by first name
            var avatar = ImageLoader.getCache().getBitmapFromCache(profileModel?.address + profileModel?.firstName)
            if (avatar == null) {
                avatar = profileModel?.avatar
            }
            // A cached bitmap is preferred over profileModel.avatar; the chosen one is drawn as a
            // circle and, on API 17 and above, blurred into the background.
            if (avatar != null) {
                view.userImageView?.setImageBitmap(ImageFileUtils.toCircle(avatar, 0))

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    val blurred: Bitmap?
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        // These settings go on the shared BlurUtils object before every blur,
                        // so each card blurs at scale 0.5 and radius 15.
                        BlurUtils.setBitmapScale(0.5f)
                        BlurUtils.setBlurRadius(15f)
                        blurred = BlurUtils.blur(MainApplication.getContext(), avatar)
                    } else {
                        ZangiEngine.getInstance().socketService.resizeBitmap(avatar, 15)
                        blurred = avatar
                    }
                    view?.backGroundImageView?.setImageBitmap(blurred)
                }
            } else {
                // With no avatar from either source, the card uses a shared green background
                // bitmap and the default contact drawable.
                view?.backGroundImageView?.setImageBitmap(IconCache.getInstance().caruselGreenBackBitmap)
                view?.userImageView?.setImageResource(R.drawable.ic_default_contact_avatar)
            }
            // The model and bitmap are captured at bind time, so a tap reports the card as it was
            // bound even if the list changes later.
            val profileItem: ProfileModel? = profileModel
            val avatarBitmap: Bitmap? = avatar
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    listener?.get()?.onUserImageLoaded(profileItem, avatarBitmap)
                }
            })
        }
    }
}
