/*
 * Shows a profile's six social media links as a two-row grid of icon buttons and lets the owner
 * edit them. Each create method builds one button, marks it checked when the profile holds a
 * non-empty link for that network, tags it with a ProfileOption and appends it to buttons.
 * socialMediaModel then gets one ToggleFlags per button at the same index: showTitle records "has
 * link" and showSubtitle records "private". Setting isSocialMediaButtonsVisible switches between
 * edit mode, where every button shows and a tap opens a link dialog, and view mode, where only
 * linked, non-private buttons show and a tap goes to the delegate. onLayout packs the visible
 * buttons into grid slots through getButtonsFrame.
 */
package com.zalrebex.zangi.socios.components

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.text.TextUtils
import android.util.Patterns
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.FrameLayout
import android.widget.TextView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.dpToPxFloat
import com.zalrebex.zangi.socios.model.ProfileOption
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.socios.fragments.InfoScreenDelegate
import com.zalrebex.zangi.utils.AppUtils
import java.lang.ref.WeakReference

/**
 * Built only in code with a context and a possibly null profile, so there is no XML-inflation
 * constructor, and the lint check for view constructors is suppressed.
 */
@SuppressLint("ViewConstructor")
class ZSocialButtonsItemView(context: Context, var profile: Profile?) : FrameLayout(context) {
    lateinit var buttonsLayout: FrameLayout
    lateinit var fcButton: ZImageItemView
    lateinit var instagramBtn: ZImageItemView
    lateinit var inButton: ZImageItemView
    lateinit var snapChatButton: ZImageItemView
    lateinit var twitterButton: ZImageItemView
    lateinit var ticTokButton: ZImageItemView
    /**
     * Number of buttons left visible by the last call to
     * showCheckedAndNotPrivateSocialMediaButtons; zero makes view mode collapse this view to
     * height 0.
     */
    var socialMediaVisibleCount = 0
    var contentViewMinY = 0f
    /**
     * Filled in create order, so indices 0..5 are Facebook, Instagram, LinkedIn, Snapchat, Twitter
     * and TikTok. The indices used in socialMediaModel, the click listeners and the dialog all
     * rely on this order.
     */
    val buttons: MutableList<ZImageItemView> = ArrayList()
    /**
     * Parallel to buttons by index: showTitle records whether the network has a link and
     * showSubtitle whether it is marked private (flag value 1).
     */
    val socialMediaModel: MutableList<ToggleFlags> = ArrayList()
    /**
     * Held weakly so this view does not keep the delegate alive; once it is collected, taps and
     * saved links reach nobody because of the safe calls.
     */
    var delegate: WeakReference<InfoScreenDelegate?>? = null
    /**
     * True is edit mode: all six buttons show, and linked ones are colored as checked. False is
     * view mode: only linked, non-private buttons show, and the whole view gets height 0 when none
     * qualify. Each assignment replaces this view's layout params with fresh ones, which drops the
     * 8dp top margin set in init.
     */
    var isSocialMediaButtonsVisible = false
        set(visible) {
            field = visible
            if (visible) {
                for (index in buttons.indices) {
                    // Restores the checked state from the model, since the dialog writes its edits
                    // to the model as well as to the button.
                    buttons[index].isChecked = socialMediaModel[index].showTitle
                    buttons[index].setVisibility(View.VISIBLE)
                    buttons[index].changeColor(buttons[index].isChecked, buttons[index].generalImage.zImageDrawableId)
                    layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                }
            } else {
                showCheckedAndNotPrivateSocialMediaButtons()
                layoutParams = if (socialMediaVisibleCount == 0) LayoutParams(LayoutParams.MATCH_PARENT, 0) else LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

            }
            // Forces a new measure and layout so onLayout reassigns grid slots to the buttons that
            // are now visible.
            requestLayout()
        }

    init {
        // Starts at height 0, so nothing shows until isSocialMediaButtonsVisible is assigned,
        // whichever buttons are linked.
        val launchItemViewParams = LayoutParams(LayoutParams.MATCH_PARENT, 0)
        launchItemViewParams.topMargin = dpToPx(8)
        layoutParams = launchItemViewParams
        createButtonsLayout()
        // Listeners go on after createButtonsLayout has filled buttons. Each one captures its own
        // position, which openMemberDialog uses to index both buttons and socialMediaModel.
        for (position in buttons.indices) {
            buttons[position].setOnClickListener {
                // Read at tap time, so the same button opens the editor in edit mode and forwards
                // its ProfileOption tag to the delegate in view mode.
                if (isSocialMediaButtonsVisible) {
                    openMemberDialog(position)
                } else delegate?.get()?.onActionClick(buttons[position].tag)
            }
        }
    }

    /**
     * Order matters here. The six create calls fix the button indices. Visibility is then applied
     * while socialMediaModel is still empty, so only the link test counts at that point. The model
     * is filled afterwards, one entry per button, before the private flags are copied in by index.
     */
    private fun createButtonsLayout() {
        buttonsLayout = FrameLayout(context)
        // 120dp leaves room for two rows of 50dp buttons, with the second row pushed down 64dp.
        val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(120))
        layoutParams.leftMargin = dpToPx(28)
        layoutParams.rightMargin = dpToPx(28)
        buttonsLayout.layoutParams = layoutParams
        createFcButton()
        createInstagramButton()
        createLinkdinButton()
        createSnapChatButton()
        createTwitterButton()
        createTicTokButton()
        showCheckedAndNotPrivateSocialMediaButtons()
        for (zImageItemView in buttons) {
            val fullSocialMediaModel = ToggleFlags()
            fullSocialMediaModel.showTitle = zImageItemView.isChecked
            fullSocialMediaModel.setPadding(zImageItemView.generalImage.zImageDrawableId)
            socialMediaModel.add(fullSocialMediaModel)
        }
        // A null profile makes each comparison false, so every network counts as public.
        socialMediaModel[0].showSubtitle = profile?.getPrivateProfileFaceBookLink() == 1
        socialMediaModel[1].showSubtitle = profile?.getPrivateProfileInstagramLink() == 1
        socialMediaModel[2].showSubtitle = profile?.getPrivateProfileLinkedinLink() == 1
        socialMediaModel[3].showSubtitle = profile?.getPrivateProfileSnapChatLink() == 1
        socialMediaModel[4].showSubtitle = profile?.getPrivateProfileTwitterLink() == 1
        socialMediaModel[5].showSubtitle = profile?.getPrivateProfileTikTokLink() == 1
        addView(buttonsLayout)
    }

    /**
     * Sets up the top-left cell. The other create methods differ only in icon, label, tag, gravity
     * (left, center, right) and a 64dp top margin for the second row.
     */
    private fun createFcButton() {
        fcButton = ZImageItemView(context)
        val fcButtonLayoutParams = LayoutParams(dpToPx(50), dpToPx(50))
        fcButtonLayoutParams.gravity = Gravity.NO_GRAVITY
        fcButton.layoutParams = fcButtonLayoutParams
        fcButton.textLabel.text = context.getString(R.string.sc_facebook_text)
        fcButton.textLabel.visibility = TextView.GONE
        fcButton.generalImage.zImageId = R.drawable.ic_social_media_facebook
        fcButton.generalImage.borderWith = dpToPxFloat(1f)
        // Adds 23dp on each side to whatever padding the image already has, which shrinks the
        // drawn icon inside the button.
        fcButton.generalImage.setPadding(
                fcButton.generalImage.paddingLeft + dpToPx(23),
                fcButton.generalImage.paddingTop + dpToPx(23),
                fcButton.generalImage.paddingRight + dpToPx(23),
                fcButton.generalImage.paddingBottom + dpToPx(23)
        )
        // TextUtils.isEmpty treats a null profile or a null link like an empty string, so the
        // button starts unchecked in those cases.
        fcButton.isChecked = !TextUtils.isEmpty(profile?.getProfileFaceBookLink())
        fcButton.changeColor(fcButton.isChecked, fcButton.generalImage.zImageDrawableId)
        // The tag is what the click listener passes to the delegate and what
        // getLinkTextAndInitLinkItemText switches on.
        fcButton.setTag(ProfileOption.ITEM_FACEBOOK_LINKS)
        buttons.add(fcButton)
        buttonsLayout.addView(fcButton)
    }

    private fun createInstagramButton() {
        instagramBtn = ZImageItemView(context)
        val igButtonLayoutParams = LayoutParams(dpToPx(50), dpToPx(50))
        igButtonLayoutParams.gravity = Gravity.CENTER_HORIZONTAL
        instagramBtn.layoutParams = igButtonLayoutParams
        instagramBtn.textLabel.text = context.getString(R.string.sc_instagram_text)
        instagramBtn.textLabel.visibility = TextView.GONE
        instagramBtn.generalImage.borderWith = dpToPxFloat(1f)
        instagramBtn.generalImage.setPadding(
                instagramBtn.generalImage.paddingLeft + dpToPx(23),
                instagramBtn.generalImage.paddingTop + dpToPx(23),
                instagramBtn.generalImage.paddingRight + dpToPx(23),
                instagramBtn.generalImage.paddingBottom + dpToPx(23)
        )
        instagramBtn.generalImage.setZImageId(R.drawable.ic_sc_social_instagram_small_green)
        instagramBtn.isChecked = !TextUtils.isEmpty(profile?.getProfileInstagramLink())
        instagramBtn.setTag(ProfileOption.ITEM_INSTAGRAM_LINKS)
        instagramBtn.changeColor(instagramBtn.isChecked, instagramBtn.generalImage.zImageDrawableId)
        buttons.add(instagramBtn)
        buttonsLayout.addView(instagramBtn)
    }

    private fun createLinkdinButton() {
        inButton = ZImageItemView(context)
        val inButtonLayoutParams = LayoutParams(dpToPx(50), dpToPx(50))
        inButtonLayoutParams.gravity = Gravity.RIGHT
        inButton.layoutParams = inButtonLayoutParams
        inButton.textLabel.text = context.getString(R.string.sc_linkedin_text)
        inButton.textLabel.visibility = TextView.GONE
        inButton.generalImage.setZImageId(R.drawable.ic_professional_network_linkedin)
        inButton.generalImage.borderWith = dpToPxFloat(1f)
        inButton.generalImage.setPadding(
                inButton.generalImage.paddingLeft + dpToPx(23),
                inButton.generalImage.paddingTop + dpToPx(23),
                inButton.generalImage.paddingRight + dpToPx(23),
                inButton.generalImage.paddingBottom + dpToPx(23)
        )
        inButton.isChecked = !TextUtils.isEmpty(profile?.getProfileLinkedinLink())
        inButton.changeColor(inButton.isChecked, inButton.generalImage.zImageDrawableId)
        inButton.setTag(ProfileOption.ITEM_LINKEDIN_LINKS)
        buttons.add(inButton)
        buttonsLayout.addView(inButton)
    }

    private fun createSnapChatButton() {
        snapChatButton = ZImageItemView(context)
        val snapchatButtonLayoutParams = LayoutParams(dpToPx(50), dpToPx(50))
        snapchatButtonLayoutParams.gravity = Gravity.NO_GRAVITY
        // The 64dp top margin moves this button to the second row's left cell.
        snapchatButtonLayoutParams.topMargin = dpToPx(64)
        snapChatButton.layoutParams = snapchatButtonLayoutParams
        snapChatButton.textLabel.visibility = TextView.GONE
        snapChatButton.generalImage.setZImageId(R.drawable.ic_sc_social_media_snapchat_green)
        snapChatButton.textLabel.text = context.getString(R.string.sc_snapchat_text)
        snapChatButton.generalImage.borderWith = dpToPxFloat(1f)
        snapChatButton.generalImage.setPadding(
                snapChatButton.generalImage.paddingLeft + dpToPx(23),
                snapChatButton.generalImage.paddingTop + dpToPx(23),
                snapChatButton.generalImage.paddingRight + dpToPx(23),
                snapChatButton.generalImage.paddingBottom + dpToPx(23)
        )
        snapChatButton.isChecked = !TextUtils.isEmpty(profile?.getProfileSnapChatLink())
        snapChatButton.changeColor(snapChatButton.isChecked, snapChatButton.generalImage.zImageDrawableId)
        snapChatButton.setTag(ProfileOption.ITEM_SNAPCHAT_LINKS)
        buttons.add(snapChatButton)
        buttonsLayout.addView(snapChatButton)
    }

    /**
     * Created last, after Twitter, so it sits at index 5, matching the TikTok private flag in
     * socialMediaModel[5].
     */
    private fun createTicTokButton() {
        ticTokButton = ZImageItemView(context)
        val ticTokButtonLayoutParams = LayoutParams(dpToPx(50), dpToPx(50))
        ticTokButtonLayoutParams.topMargin = dpToPx(64)
        ticTokButtonLayoutParams.gravity = Gravity.RIGHT
        ticTokButton.layoutParams = ticTokButtonLayoutParams
        ticTokButton.textLabel.visibility = TextView.GONE
        ticTokButton.generalImage.setZImageId(R.drawable.ic_sc_tik_tok_green)
        ticTokButton.textLabel.text = context.getString(R.string.sc_tic_tok_text)
        ticTokButton.generalImage.borderWith = dpToPxFloat(1f)
        ticTokButton.generalImage.setPadding(
                ticTokButton.generalImage.paddingLeft + dpToPx(23),
                ticTokButton.generalImage.paddingTop + dpToPx(23),
                ticTokButton.generalImage.paddingRight + dpToPx(23),
                ticTokButton.generalImage.paddingBottom + dpToPx(23)
        )
        ticTokButton.isChecked = !TextUtils.isEmpty(profile?.getProfileTikTokLink())
        ticTokButton.changeColor(ticTokButton.isChecked, ticTokButton.generalImage.zImageDrawableId)
        ticTokButton.setTag(ProfileOption.ITEM_TIK_TOK_LINKS)
        buttons.add(ticTokButton)
        buttonsLayout.addView(ticTokButton)
    }

    /**
     * Called before createTicTokButton, so Twitter takes index 4.
     */
    private fun createTwitterButton() {
        twitterButton = ZImageItemView(context)
        val linkButtonLayoutParams = LayoutParams(dpToPx(50), dpToPx(50))
        linkButtonLayoutParams.gravity = Gravity.CENTER_HORIZONTAL
        linkButtonLayoutParams.topMargin = dpToPx(64)
        twitterButton.layoutParams = linkButtonLayoutParams
        twitterButton.textLabel.visibility = TextView.GONE
        twitterButton.generalImage.setZImageId(R.drawable.ic_sc_social_media_twitter_green)
        twitterButton.textLabel.text = context.getString(R.string.sc_twitter_text)
        twitterButton.generalImage.borderWith = dpToPxFloat(1f)
        twitterButton.generalImage.setPadding(
                twitterButton.generalImage.paddingLeft + dpToPx(23),
                twitterButton.generalImage.paddingTop + dpToPx(23),
                twitterButton.generalImage.paddingRight + dpToPx(23),
                twitterButton.generalImage.paddingBottom + dpToPx(23)
        )
        twitterButton.isChecked = !TextUtils.isEmpty(profile?.getProfileTwitterLink())
        twitterButton.changeColor(twitterButton.isChecked, twitterButton.generalImage.zImageDrawableId)
        twitterButton.setTag(ProfileOption.ITEM_TWITTER_LINKS)
        buttons.add(twitterButton)
        buttonsLayout.addView(twitterButton)
    }

    // Places the buttons in two rows of three columns.
    private fun getButtonsFrame(index: Int): Frame {
        val frame = Frame.BoundsFactory.create()
        frame.size.width = dpToPxFloat(55.0f)
        frame.size.height = dpToPxFloat(55.0f)
        // The column is index mod 3 for indices 0..5. For example, with buttonsLayout 300px wide
        // and a density of 1, index 4 gives column 1, x = 27.5 + 100 = 127.5 and y = 10 + 55 = 65.
        val itemIndex = if (index < 3) index else index - 3
        // buttonsLayout.width / 3 is integer division done before the float addition, so a 301px
        // width still gives 100px column steps.
        frame.origin.x = (0 + frame.size.width / 2) + buttonsLayout.width / 3 * itemIndex
        if (index >= 3) {
            frame.origin.y = dpToPxFloat(10.0f) + frame.size.height
        } else {
            frame.origin.y = 0.0f
        }
        return frame
    }

    /**
     * Opens a dialog prefilled with this network's link and private flag; Cancel only dismisses
     * it, while Save validates the input and writes the result back.
     */
    private fun openMemberDialog(index: Int) {
        val screenHeight = BaseCallScreenFragment.getSettings().navigationBarHeight
        val screenWidth = BaseCallScreenFragment.getSettings().screenWidth
        val socialMediaDialog = SCSocialMediaDialog(context ?: MainApplication.getMainContext())
        getLinkTextAndInitLinkItemText(socialMediaDialog, buttons[index].tag, buttons[index].textLabel.text)
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        // Width is screenWidth less 32 scaled dp; height is half of the navigationBarHeight
        // setting less 40 scaled dp.
        dialog.setContentView(socialMediaDialog, LayoutParams(screenWidth - AppUtils.scaleDpToPx(32), screenHeight / 2 - AppUtils.scaleDpToPx(40)))
        dialog.setCancelable(true)
        socialMediaDialog.cancel?.setOnClickListener(DismissClickListener(dialog))
        socialMediaDialog.saveTextView?.setOnClickListener {
            val inputText = socialMediaDialog.inputLayout?.getInputText() ?: ""
            when {
                // Empty text passes, so a link can be cleared. Non-empty text only needs to
                // contain something WEB_URL finds, since find() matches any substring. On failure
                // a toast shows and the dialog stays open.
                !Patterns.WEB_URL.matcher(inputText).find() && inputText.length != 0 -> {
                    BaseCallScreenFragment.showCustomToast(context, "Please enter valid link")
                }
                else -> {
                    // The dialog closes first, then the delegate gets the text, the private
                    // checkbox and the tag. Local state is updated only after that call.
                    dialog.dismiss()
                    delegate?.get()?.onSocialLinkChanged(inputText, socialMediaDialog.keepView.checkBox.isChecked, buttons[index].tag)
                    // Empty text unchecks the button in both the view and the model, so view mode
                    // will hide it.
                    if (!TextUtils.isEmpty(inputText)) {
                        buttons[index].isChecked = true
                        socialMediaModel[index].showTitle = true
                    } else {
                        buttons[index].isChecked = false
                        socialMediaModel[index].showTitle = false
                    }
                    // Copies the private flag into the model, so the next switch to view mode
                    // hides the button if it is private.
                    socialMediaModel[index].showSubtitle = socialMediaDialog.keepView.checkBox.isChecked
                    buttons[index].changeColor(buttons[index].isChecked, buttons[index].generalImage.zImageDrawableId)
                }
            }
        }
        dialog.show()
    }

    /**
     * Returns the size part of the spec in every mode.
     */
    private fun resolveDefaultSize(spec: Int): Int {
        return when (MeasureSpec.getMode(spec)) {
            MeasureSpec.UNSPECIFIED, MeasureSpec.EXACTLY -> {
                MeasureSpec.getSize(spec)
            }
            MeasureSpec.AT_MOST -> {
                MeasureSpec.getSize(spec)
            }
            else -> MeasureSpec.getSize(spec)
        }
    }

    /**
     * Recounts from zero. A button shows, with its small image, only when it is checked and not
     * marked private; the rest become GONE so onLayout gives them no slot. With an empty model the
     * private test reads false.
     */
    private fun showCheckedAndNotPrivateSocialMediaButtons() {
        socialMediaVisibleCount = 0
        for (index in buttons.indices) {
            val showHierarchy = if (socialMediaModel.isEmpty()) false else socialMediaModel[index].showSubtitle
            if (buttons[index].isChecked && !showHierarchy) {
                buttons[index].visibility = View.VISIBLE
                buttons[index].smallImageItem.visibility = View.VISIBLE
                socialMediaVisibleCount++
            } else {
                buttons[index].visibility = View.GONE
                buttons[index].smallImageItem.visibility = View.GONE
            }
        }
    }

    /**
     * Fills the dialog for the button with this tag. The title is the button label; an existing
     * link goes into the input, otherwise socialMediaName gets the label; the checkbox shows
     * whether the private flag is 1. A tag outside the six options only sets the title.
     */
    fun getLinkTextAndInitLinkItemText(scSocialMediaDialog: SCSocialMediaDialog, tag: Any, value: String) {
        scSocialMediaDialog.titleTextView?.text = value
        when (tag) {
            ProfileOption.ITEM_FACEBOOK_LINKS -> {
                if (!TextUtils.isEmpty(profile?.getProfileFaceBookLink())) {
                    // The non-empty test above already ensures profile is not null here.
                    scSocialMediaDialog.inputLayout?.text = profile!!.getProfileFaceBookLink()
                } else {
                    scSocialMediaDialog.socialMediaName = value
                }
                scSocialMediaDialog.keepView.checkBox.isChecked = profile?.getPrivateProfileFaceBookLink() == 1
            }
            ProfileOption.ITEM_INSTAGRAM_LINKS -> {
                if (!TextUtils.isEmpty(profile?.getProfileInstagramLink())) {
                    scSocialMediaDialog.inputLayout?.text = profile!!.getProfileInstagramLink()
                } else {
                    scSocialMediaDialog.socialMediaName = value
                }
                scSocialMediaDialog.keepView.checkBox.isChecked = profile?.getPrivateProfileInstagramLink() == 1
            }
            ProfileOption.ITEM_LINKEDIN_LINKS -> {
                if (!TextUtils.isEmpty(profile?.getProfileLinkedinLink())) {
                    scSocialMediaDialog.inputLayout?.text = profile!!.getProfileLinkedinLink()
                } else {
                    scSocialMediaDialog.socialMediaName = value
                }
                scSocialMediaDialog.keepView.checkBox.isChecked = profile?.getPrivateProfileLinkedinLink() == 1
            }
            ProfileOption.ITEM_SNAPCHAT_LINKS -> {
                if (!TextUtils.isEmpty(profile?.getProfileSnapChatLink())) {
                    scSocialMediaDialog.inputLayout?.text = profile!!.getProfileSnapChatLink()
                } else {
                    scSocialMediaDialog.socialMediaName = value
                }
                scSocialMediaDialog.keepView.checkBox.isChecked = profile?.getPrivateProfileSnapChatLink() == 1
            }
            ProfileOption.ITEM_TWITTER_LINKS -> {
                if (!TextUtils.isEmpty(profile?.getProfileTwitterLink())) {
                    scSocialMediaDialog.inputLayout?.text = profile!!.getProfileTwitterLink()
                } else {
                    scSocialMediaDialog.socialMediaName = value
                }
                scSocialMediaDialog.keepView.checkBox.isChecked = profile?.getPrivateProfileTwitterLink() == 1
            }
            ProfileOption.ITEM_TIK_TOK_LINKS -> {
                if (!TextUtils.isEmpty(profile?.getProfileTikTokLink())) {
                    scSocialMediaDialog.inputLayout?.text = profile!!.getProfileTikTokLink()
                } else {
                    scSocialMediaDialog.socialMediaName = value
                }
                scSocialMediaDialog.keepView.checkBox.isChecked = profile?.getPrivateProfileTikTokLink() == 1
            }
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Only visible buttons take a slot in the grid.
        var visibleIndex = 0
        // Example: with only Instagram and TikTok visible, they get slots 0 and 1, which are the
        // first two columns of the top row.
        for (index in buttons.indices) {
            if (buttons[index].visibility == View.VISIBLE) {
                buttons[index].frame = getButtonsFrame(visibleIndex)
                visibleIndex++
            }
        }
    }

    /**
     * Each button is measured against the frame for its raw list position, unlike onLayout, which
     * uses its position among visible buttons.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        resolveDefaultSize(widthMeasureSpec)
        resolveDefaultSize(heightMeasureSpec)
        for (index in buttons.indices) {
            buttons[index].measure(getButtonsFrame(index))
        }
    }

    /**
     * Closes the dialog it was built with; attached to the dialog's cancel view.
     */
    private class DismissClickListener(private val dialog: Dialog) : View.OnClickListener {

        override fun onClick(v: View?) {
            dialog.dismiss()
        }
    }
}
