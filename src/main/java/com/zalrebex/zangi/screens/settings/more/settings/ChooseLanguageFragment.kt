package com.zalrebex.zangi.screens.settings.more.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.adapter.IndexSelectionListener
import com.zalrebex.zangi.adapter.LanguageListAdapter
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.items.ListItemState
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.HomeActivity
import java.util.Locale

/**
 * The app's language: one row a language code of R.array.language_cod, each named in its own
 * language and in the current one. Choosing another stores its code and the change flag, then
 * recreates the home screen, which applies the language and opens this screen again.
 */
class ChooseLanguageFragment : BaseCallScreenFragment(), IndexSelectionListener {
    private val codes: Array<String> by lazy { resources.getStringArray(R.array.language_cod) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // "default" stands for no stored choice. No row is selected then unless language_cod
        // itself holds "default".
        val current = ZangiEngine.getInstance().profileService.getString(AppConstants.languageCodeKey, "default")
        val languages = codes.map { code ->
            val locale = Locale(code)
            // Example: code "de" shown while the app is in English gives title "Deutsch" and
            // subtitle "German".
            ListItemState().apply {
                title = locale.getDisplayLanguage(locale)
                subtitle = locale.displayLanguage
                selected = code == current
            }
        }
        val list = RecyclerView(inflater.context)
        list.layoutManager = LinearLayoutManager(inflater.context)
        list.adapter = LanguageListAdapter(this, languages)
        return list
    }

    override fun onIndexSelected(index: Int) {
        // The index is a row position. Rows were built one per code in array order, so it indexes
        // codes directly.
        val code = codes[index]
        // Picking the language already in use does nothing and keeps the screen open.
        if (code == ZangiEngine.getInstance().profileService.getString(AppConstants.languageCodeKey, "default")) {
            return
        }
        // Both values are stored before the recreate, so the recreated home screen reads the new
        // code and the change flag.
        ZangiEngine.getInstance().profileService.setString(AppConstants.languageCodeKey, code, true)
        ZangiEngine.getInstance().profileService.setBoolean(AppConstants.isLanguageChangeKey, true, true)
        // With no HomeActivity instance, only this activity finishes.
        HomeActivity.getInstance()?.recreate()
        activity?.finish()
    }
}
