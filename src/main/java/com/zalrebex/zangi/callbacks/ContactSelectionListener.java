/*
 * Callback that reports a chosen contact in one call, passing a list of integer indexes, an
 * untyped object, the ZangiContact and one of its ContactNumber entries together.
 */
package com.zalrebex.zangi.callbacks;

import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.contact.ZangiContact;

import java.util.List;

public interface ContactSelectionListener {
    void onContactSelected(List<Integer> indexes,
                           Object object,
                           ZangiContact zangiContact,
                           ContactNumber contactNumber);
}
