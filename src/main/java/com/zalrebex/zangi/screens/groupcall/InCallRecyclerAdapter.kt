/*
 * Lays out in-call members as fixed-size InCallRecyclerItemView tiles and plays a one-time entry
 * slide when a member is bound. onBindViewHolder configures the tile, reads the member's animType
 * to pick a slide, then resets animType to NONE so later rebinds of the same member show it in
 * place. Each slide runs a single AnimatorSet that animates translation back to rest, and for
 * vertical slides also fades alpha in.
 */
package com.zalrebex.zangi.screens.groupcall

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.items.ItemViewHolder
import java.lang.ref.WeakReference

class InCallRecyclerAdapter(
    mContext: Context,
    private val itemWidth: Int,
    private val itemHeight: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    private val context: Context = mContext
    var members: MutableList<ChatMember>? = null
    var listener: WeakReference<GroupCallListener>? = null

    /**
     * Starts the tile 1000 pixels left of its rest spot and moves it to 0 over 400 ms; this slide
     * is played for RIGHT_ANIMATION.
     */
    private fun slideInFromLeft(view: InCallRecyclerItemView) {
        val animatorSet = AnimatorSet()

        val animation =
            ObjectAnimator.ofFloat(view, "translationX", -1000F, 0F)
        animation.setStartDelay(0)
        animation.setDuration(400)

        animatorSet.playTogether(animation)
        animatorSet.start()
    }

    private fun slideInFromRight(view: InCallRecyclerItemView) {
        val animatorSet = AnimatorSet()

        // The start offset is the view's x plus 1000, so a tile at x 200 starts at translationX
        // 1200; this slide is played for LEFT_ANIMATION.
        val animation =
            ObjectAnimator.ofFloat(view, "translationX", view.getX() + 1000, 0F)
        animation.setStartDelay(0)
        animation.setDuration(400)

        animatorSet.playTogether(animation)
        animatorSet.start()
    }

    private fun slideInFromBottom(view: InCallRecyclerItemView) {
        // Translation is reset and the view made fully transparent before the animation; alpha is
        // brought back to opaque alongside the slide.
        view.translationY = 0F
        view.alpha = 0F

        val animatorSet = AnimatorSet()

        val animation =
            ObjectAnimator.ofFloat(view, "translationY", view.getY() + 1000, 0F)
        animation.setStartDelay(0)
        animation.setDuration(400)

        animatorSet.playTogether(animation, ObjectAnimator.ofFloat(view, "alpha", 0F, 1F).setDuration(400))
        animatorSet.start()
    }

    private fun slideInFromTop(view: InCallRecyclerItemView) {
        view.translationY = 0F
        view.alpha = 0F

        val animatorSet = AnimatorSet()

        // The slide from above runs slower, 600 ms instead of 400, only when exactly four members
        // are listed.
        val duration = if (members?.size == 4) 600L else 400L
        val animation =
            ObjectAnimator.ofFloat(view, "translationY", -1000F, 0F)
        animation.setStartDelay(0)
        animation.setDuration(duration)

        animatorSet.playTogether(animation, ObjectAnimator.ofFloat(view, "alpha", 0F, 1F).setDuration(duration))
        animatorSet.start()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = InCallRecyclerItemView(
            context,
            itemWidth,
            itemHeight
        )
        return ItemViewHolder(view)
    }

    override fun getItemCount(): Int {
        return members?.size ?: 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView as InCallRecyclerItemView
        // The !! holds because getItemCount returns 0 for null members, so binding never runs
        // without a list.
        view.configItem(itemCount, position, members!![position], listener)

        when (members!![position].animType) {
            ChatMember.AnimationType.NONE, null -> {
                members!![position].animType = ChatMember.AnimationType.NONE
            }
            ChatMember.AnimationType.RIGHT_ANIMATION -> {
                slideInFromLeft(view)
                members!![position].animType = ChatMember.AnimationType.NONE
            }
            ChatMember.AnimationType.LEFT_ANIMATION -> {
                slideInFromRight(view)
                members!![position].animType = ChatMember.AnimationType.NONE
            }
            ChatMember.AnimationType.TOP_ANIMATION -> {
                slideInFromTop(view)
                members!![position].animType = ChatMember.AnimationType.NONE
            }
            ChatMember.AnimationType.BOTTOM_ANIMATION -> {
                slideInFromBottom(view)
                members!![position].animType = ChatMember.AnimationType.NONE
            }
            else -> {}
        }
    }
}
