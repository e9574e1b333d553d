/*
 * Holds one row of a contact-number list, made of a delete button, a label and an editable number
 * field. Each keystroke in the field is written straight back into the adapter's item at the row's
 * current position, so the adapter's list holds the edited numbers without a separate save step.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.sociosnetwork.R

class ContactNumberViewHolder(itemView: View, adapter: ContactNumbersAdapter) : RecyclerView.ViewHolder(itemView) {
    val deleteButton: ImageView = itemView.findViewById(R.id.number_adapter_delete_button)!!
    val label: TextView = itemView.findViewById(R.id.number_adapter_tv_label)!!
    val contactNumber: EditText = itemView.findViewById(R.id.number_adapter_contact_number)!!

    init {

        contactNumber.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // A position of -1 means the holder is not bound to an adapter slot at that
                // moment, for example while it is being removed; indexing the list with it would
                // fail. A null list or a null item is silently skipped.
                if (getAdapterPosition() != -1) {
                    adapter.items?.let {
                        it[getAdapterPosition()]?.number = s.toString()

                    }
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
    }

}
