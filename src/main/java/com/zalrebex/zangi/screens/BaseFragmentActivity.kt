package com.zalrebex.zangi.screens

import android.os.Bundle
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity

/**
 * Host of a single screen: the navigator starts it with the screen's fragment class in the
 * "com.zalrebex.sociosnetwork.FragmentName" extra, and the intent's extras become the fragment's
 * arguments. Screens it hosts put their own sub-screens in the same container,
 * R.id.main_layout_general.
 */
open class BaseFragmentActivity : AppModeNotifierActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sInstance = this
        val container = FrameLayout(this)
        container.id = R.id.main_layout_general
        setContentView(container)
        if (savedInstanceState == null) {
            showFragment(intent.getSerializableExtra(FRAGMENT_NAME) as? Class<*>)
        }
    }

    private fun showFragment(fragmentClass: Class<*>?) {
        if (fragmentClass == null || !Fragment::class.java.isAssignableFrom(fragmentClass)) {
            finish()
            return
        }
        val fragment = fragmentClass.newInstance() as Fragment
        fragment.arguments = intent.extras
        supportFragmentManager.beginTransaction()
            .replace(R.id.main_layout_general, fragment, fragmentClass.canonicalName)
            .commit()
    }

    override fun onDestroy() {
        if (sInstance === this) sInstance = null
        super.onDestroy()
    }

    companion object {
        const val FRAGMENT_NAME = "com.zalrebex.sociosnetwork.FragmentName"

        /** The host showing now, finished when the app leaves for good. */
        @JvmField
        var sInstance: BaseFragmentActivity? = null
    }
}
