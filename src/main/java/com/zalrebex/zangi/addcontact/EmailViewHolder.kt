package com.zalrebex.zangi.addcontact

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.sociosnetwork.R

/**
 * One editable e-mail row of EmailsAdapter; typed text is written back into the adapter's item.
 */
class EmailViewHolder(itemView: View, adapter: EmailsAdapter) : RecyclerView.ViewHolder(itemView) {
    private val deleteButton: ImageView = itemView.findViewById<ImageView>(R.id.email_adapter_delete_button)!!
    private val label: TextView = itemView.findViewById<TextView>(R.id.email_adapter_tv_label)!!
    private val email: EditText = itemView.findViewById<EditText>(R.id.email_adapter_contact_number)!!

    init {
        email.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The position is read on every keystroke because the holder may have been rebound
                // to another row. NO_POSITION means the row is being removed, and then nothing is
                // written.
                val position = getAdapterPosition()
                if (position != RecyclerView.NO_POSITION) {
                    // Writing into the adapter's item keeps the typed text when the view is
                    // recycled.
                    adapter.getItems()?.get(position)?.email = s.toString()
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })
    }

    fun emailEditText(): EditText = email

    fun labelView(): TextView = label

    fun deleteView(): ImageView = deleteButton
}
