/*
 * Binds a nullable list of ContactEmail entries to EmailsAdapterView rows, filling each row's
 * address and label and forwarding delete and label taps to a single ContactItemListener. getItems
 * hands out the same list object, so removeItem and setItemLabel change that list and then refresh
 * the rows. A fade-in entrance plays only the first time a position higher than any already
 * animated is bound.
 */
package com.zalrebex.zangi.addcontact

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.core.model.contact.ContactEmail

class EmailsAdapter(private val items: ArrayList<ContactEmail>?,
                     private val context: Context,
                     private var fromEdit: Boolean) : RecyclerView.Adapter<EmailViewHolder>() {

    private var listener: ContactItemListener? = null
    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    /**
     * Highest position that has played the entrance animation; -1 means none yet, so position 0
     * animates on its first bind.
     */
    private var lastAnimatedPosition = -1

    private fun animateEntrance(view: View, position: Int) {
        // Only positions past the mark animate: after binding 0 to 3, rebinding 2 while scrolling
        // back plays nothing.
        if (position > lastAnimatedPosition) {
            val animation = AnimationUtils.loadAnimation(context, R.anim.alpha_swipe)
            view.startAnimation(animation)
            lastAnimatedPosition = position
        }
    }

    override fun onBindViewHolder(holder: EmailViewHolder, position: Int) {
        val contactEmail = items!![position]
        val itemView = holder.itemView
        animateEntrance(itemView, position)
        holder.emailEditText().setText(contactEmail.email)
        holder.emailEditText().requestFocus()
        // A label equal to the localized mobile title or the literal "Mobile" is rewritten to the
        // home title on the ContactEmail itself, so the stored item changes, not just the text
        // shown.
        if (contactEmail.label == context.getString(R.string.title_mobile) || contactEmail.label == "Mobile") {
            contactEmail.label = context.getString(R.string.title_home)
        }
        holder.labelView().text = contactEmail.label
        // Both handlers pass the position captured at bind time, together with the tapped view.
        holder.deleteView().setOnClickListener { view -> listener?.onClick(position, holder.deleteView()) }
        holder.labelView().setOnClickListener { listener?.onClick(position, holder.labelView()) }
    }

    fun removeItem(position: Int) {
        items?.removeAt(position)
        // Lowering the mark by one keeps it in line with the shorter list; notifyDataSetChanged
        // then rebinds every row.
        lastAnimatedPosition--
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EmailViewHolder {
        val itemView = EmailsAdapterView(context, fromEdit)
        return EmailViewHolder(itemView, this)
    }

    fun getListener(): ContactItemListener? {
        return listener
    }

    fun setListener(listener: ContactItemListener?) {
        this.listener = listener
    }

    fun getItems(): ArrayList<ContactEmail>? {
        return items
    }

    fun setItemLabel(position: Int, labelType: ContactLabels.LabelType) {
        // Throws NullPointerException when the adapter has no list; an out-of-range position fails
        // inside ArrayList.get.
        val email = items?.get(position) ?: throw NullPointerException()
        email.label = ContactLabels.LabelType.toLabel(labelType)
        notifyItemChanged(position)
    }
}
