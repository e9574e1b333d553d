/*
 * Activity that inflates a layout holding a frameLayout container and passes itself, as
 * ContactInfoNavigator, to a new ContactInfoPresenter. Its navigator callback puts a fresh
 * ContactInfoFragmentView into that container.
 */
package com.zalrebex.zangi.screens

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.screens.callbacks.ContactInfoNavigator
import com.zalrebex.zangi.screens.contacts.ContactInfoFragmentView
import com.zalrebex.zangi.screens.contactinfo.ContactInfoPresenter

class ContactInfoView : AppCompatActivity(), ContactInfoNavigator {
    private val manager: FragmentManager = supportFragmentManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.contact_info_view)
        ContactInfoPresenter(this)
    }

    override fun openContactInfoFragment() {
        val ft: FragmentTransaction = manager.beginTransaction()
        ft.replace(R.id.frameLayout, ContactInfoFragmentView(), ContactInfoFragmentView::class.java.canonicalName)
        // A plain commit throws if it runs after the activity's state has been saved.
        ft.commit()
    }
}
