package com.zalrebex.zangi.screens.sms.groupchat

import android.animation.ValueAnimator
import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.os.Bundle
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.mute.MuteItem
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.core.utils.ImageFileUtils
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.items.TypedSelection
import com.zalrebex.zangi.listener.ProfileListener
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.socios.fragments.ContactProfileFragment
import com.google.android.material.appbar.AppBarLayout
import kotlin.jvm.internal.Ref
import kotlin.x.e_2
import java.io.File
import java.io.IOException

class GroupInfoFragmentView {

    /**
     * Cancels the dialog it was built with, not the interface passed to onClick.
     */
    internal class CancelDialogListener(private val dialog: AlertDialog) : DialogInterface.OnClickListener {
        override fun onClick(dialogInterface: DialogInterface?, which: Int) {
            dialog.cancel()
        }
    }

    /**
     * Animates the app bar and the content below it together as value runs toward 1: alpha rises,
     * and the top margin and the 100 dp side shift shrink to zero.
     */
    internal class AppBarOffsetListener(private val marginProvider: Lazy<Float>, private val businessDelegate: e_2, private val view: GroupInfoFragmentView) : ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(animation: ValueAnimator) {
            val value = animation.animatedValue as Float
            // At value 0 the offset is minus the full toolbar height, so the bar is fully
            // collapsed; at value 1 it is minus the minimum height.
            val height = (((value - 1) * getToolbarMaxHeight(view) - (getToolbarMinHeight(view) * value)).toInt())
            val behavior = ((getAppBarLayout(view).layoutParams) as CoordinatorLayout.LayoutParams).behavior
            if (behavior != null) {
                (behavior as AppBarLayout.Behavior).a(height)
            }
            // The offset change does not apply until the next layout, so layout is requested for
            // each frame.
            getAppBarLayout(view).requestLayout()
            getNestedScrollView(view).alpha = value
            (getNestedScrollView(view).layoutParams as CoordinatorLayout.LayoutParams).topMargin = (marginProvider.value * (1 - value)).toInt()
            getNestedScrollView(view).x = 100.dpToPx() * (1 - value)
        }
    }

    internal object CancelClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialogInterface: DialogInterface, which: Int) {
            dialogInterface.cancel()
        }
    }

    /**
     * The bundle is read when the profile finishes loading, so it must be filled in before then;
     * the loaded profile itself is not used.
     */
    class ProfileOpenListener(private val bundle: Ref.ObjectRef<Any?>) : ProfileListener {
        override fun onProfileLoaded(profile: Profile?) {
            BaseCallScreenFragment.getNavigationManager().openScreen(ContactProfileFragment::class.java, bundle.element as Bundle)
        }
    }

    /**
     * Moves the app bar offset from fully collapsed at value 0 to startOffset at value 1, and
     * keeps the content margin level with the bar's bottom edge.
     */
    internal class AppBarCollapseListener(private val startOffset: Int, private val endOffset: Int, private val view: GroupInfoFragmentView) : ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(animation: ValueAnimator) {
            val value = animation.animatedValue as Float
            val height = (startOffset + ((-getToolbarMaxHeight(view) - startOffset) * (1 - value)).toInt())
            val behavior = ((getAppBarLayout(view).layoutParams) as CoordinatorLayout.LayoutParams).behavior
            if (behavior != null) {
                (behavior as AppBarLayout.Behavior).a(height)
            }
            getAppBarLayout(view).requestLayout()
            // Content alpha stays 0.6 below value, so at most 0.4, and it goes negative while
            // value is under 0.6.
            getNestedScrollView(view).alpha = value - (0.6).toFloat()
            (getNestedScrollView(view).layoutParams as CoordinatorLayout.LayoutParams).topMargin = endOffset - getAppBarLayout(view)!!.bottom
            getNestedScrollView(view).x = 100.dpToPx() * (1 - value)
        }
    }

    /**
     * Decodes the group avatar off the main thread and then always posts a result back to the main
     * thread; the image is applied there only when decoding produced a bitmap.
     */
    internal class LoadAvatarRunnable(private val view: GroupInfoFragmentView, private val folderName: String, private val bitmapRef: Ref.ObjectRef<Bitmap?>) : Runnable {
        override fun run() {
            val avatarPath = StoragePaths.getGroupChatDir() + folderName + "/image.png"
            if (File(avatarPath).exists()) {
                try {
                    // An IOException is logged and the bitmap is left null, so the view keeps its
                    // current image.
                    bitmapRef.element = ImageFileUtils.loadScaledBitmap(avatarPath, getStatusBarInset(view))
                } catch (e: IOException) {
                    Logger.error(getClassName(view), "setGroupAvatar e = $e")
                }
            }
            MainApplication.getMainHandler().post(SetAvatarRunnable(this))
        }

        internal class SetAvatarRunnable(private val loader: LoadAvatarRunnable) : Runnable {
            override fun run() {
                if (loader.bitmapRef.element != null) {
                    updateContactImage(loader.view, true, loader.bitmapRef.element!!)
                }
            }
        }
    }

    /**
     * which is an index into muteList, so the list order must match the order of the dialog items;
     * types not listed here do nothing.
     */
    internal class MuteOptionClickListener(private val muteList: java.util.ArrayList<*>, private val conversation: Conversation) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            val mute = muteList[which] as TypedSelection
            when (val type = mute.type) {
                MuteItem.MuteType.NOT_MUTED -> getDatabaseService().unmuteConversation(conversation)
                MuteItem.MuteType.MUTED_15_MIN, MuteItem.MuteType.MUTED_60_MIN, MuteItem.MuteType.MUTED_8_HRS, MuteItem.MuteType.MUTED_24_HRS, MuteItem.MuteType.MUTED_FOREVER -> getDatabaseService().muteConversation(conversation, type)
                else -> {}
            }
        }
    }
}
