package com.zalrebex.zangi.screens

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.Filterable
import android.widget.LinearLayout
import android.widget.ListView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.core.model.http.RateCountry
import com.zalrebex.zangi.core.model.http.RatesListItem
import com.zalrebex.zangi.screens.settings.more.settings.RateCountryInfoFragment
import com.zalrebex.zangi.screens.settings.more.settings.RatesFragment
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity

/**
 * The call rates screen: the rates list (local rate and top destinations), a searchable list of
 * all countries in the toolbar, and a country's prices when one is picked.
 */
class RatesFragmentActivity : AppModeNotifierActivity(), RatesScreenContract {

    /** The rows the rates screens open. */
    enum class RateCountryRow {
        COUNTRY_INFO
    }

    private lateinit var countryListView: ListView
    private lateinit var content: View
    private lateinit var ratesFragment: RatesFragment
    private var canGoBack = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.base_fragment_activity)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)!!
        toolbar.setTitle(R.string.rates_title)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        content = findViewById<View>(R.id.main_layout_general)!!
        countryListView = ListView(this)
        countryListView.visibility = View.GONE
        (content.parent as LinearLayout).addView(countryListView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        countryListView.onItemClickListener = AdapterView.OnItemClickListener { parent, _, position, _ ->
            val country = parent.getItemAtPosition(position) as? RateCountry ?: return@OnItemClickListener
            showCountryList(false)
            // ratesFragment is assigned below, but this only runs on a click, after onCreate has
            // finished.
            show(RateCountryRow.COUNTRY_INFO, toRatesListItem(country), ratesFragment.startTakePhoto())
        }
        ratesFragment = RatesFragment()
        ratesFragment.setHost(this)
        supportFragmentManager.beginTransaction().replace(R.id.main_layout_general, ratesFragment).commit()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val item = menu.add(Menu.NONE, R.id.search, Menu.NONE, R.string.search)
        val searchView = SearchView(this)
        item.actionView = searchView
        // The search field collapses into an icon and expands when tapped.
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning false leaves a submitted query to the SearchView's own handling.
            override fun onQueryTextSubmit(query: String?): Boolean = false

            override fun onQueryTextChange(newText: String?): Boolean {
                // The whole country list shows while a search is typed, filtered by name or code.
                showCountryList(!newText.isNullOrEmpty())
                (countryListView.adapter as? Filterable)?.filter?.filter(newText)
                // Filtering happens only if whatever adapter the list has is Filterable; this
                // activity never sets one.
                return true
            }
        })
        return true
    }

    private fun showCountryList(show: Boolean) {
        countryListView.visibility = if (show) View.VISIBLE else View.GONE
        content.visibility = if (show) View.GONE else View.VISIBLE
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // From a country's prices the arrow goes back to the rates; from the rates it closes.
            if (canGoBack && supportFragmentManager.backStackEntryCount > 0) {
                supportFragmentManager.popBackStack()
                canGoBack = false
            } else {
                finish()
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun setCanGoBack(flag: Boolean) {
        canGoBack = flag
    }

    override fun show(row: RateCountryRow, listItem: RatesListItem, valueF: Double) {
        when (row) {
            RateCountryRow.COUNTRY_INFO -> {
                val fragment = RateCountryInfoFragment()
                fragment.setRateItem(listItem)
                fragment.setMultiplier(valueF)
                fragment.setHost(this)
                // The back stack entry lets the up arrow return from a country's prices to the
                // rates.
                supportFragmentManager.beginTransaction()
                    .replace(R.id.main_layout_general, fragment)
                    .addToBackStack(null)
                    .commit()
            }
        }
    }

    override fun getCountryListView(): ListView = countryListView

    /**
     * Only code, name, phone code, landline and mobile are copied; other fields keep
     * RatesListItem's defaults.
     */
    private fun toRatesListItem(country: RateCountry): RatesListItem {
        val item = RatesListItem()
        item.code = country.countryCode
        item.description = country.countryName
        item.phoneCode = country.phoneCode
        item.landline = country.landline
        item.mobile = country.mobile
        return item
    }
}
