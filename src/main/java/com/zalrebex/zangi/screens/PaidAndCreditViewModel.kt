/*
 * Backs a two-page pager with a paid list on page 0 and a credit list on page 1. initialize must
 * come first: it sets the context, creates the three adapters, passes its argument to both lists
 * as a search query, and starts both server requests. Each successful reply stores the full list,
 * pushes it to that page's adapter and tells the listener which page loaded. applyFilter sends the
 * typed text to one page's filter, which builds a matching subset from the stored list or restores
 * the whole list when the text is empty. The lateinit adapters throw if used before initialize.
 */
package com.zalrebex.zangi.screens

import android.content.Context
import androidx.lifecycle.ViewModel
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.adapter.CreditListAdapter
import com.zalrebex.zangi.adapter.PaidCreditPagerAdapter
import com.zalrebex.zangi.adapter.PaidListAdapter
import com.zalrebex.zangi.core.interfaces.ResultCallback
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.utils.CreditListInoItem
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.PaidListInfoItem
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity
import java.lang.ref.WeakReference
import java.util.Locale

class PaidAndCreditViewModel : ViewModel() {
    
    /**
     * Called with 0 for the paid page or 1 for the credit page once that page's request has been
     * answered.
     */
    interface PageDataListener {
        fun onPageLoaded(position: Int)
    }

    /**
     * Without a context, initialize uses the application context.
     */
    lateinit var mContext: Context
    private var argument: String? = null
    
    lateinit var recyclerAdapterPag1: PaidListAdapter
    lateinit var recyclerAdapterPag2: CreditListAdapter
    lateinit var pagerAdapter: PaidCreditPagerAdapter
    
    private var paidItems: List<PaidListInfoItem>? = null
    private var creditItems: List<CreditListInoItem>? = null
    
    val tag: String = "javaClass"
    
    /**
     * A listener set after a reply has arrived does not hear about that page.
     */
    var listener: PageDataListener? = null
    
    fun initialize(context: Context?, argument: String?) {
        this.mContext = context ?: MainApplication.getMainContext()
        this.argument = argument
        
        // Initialize the adapters
        this.pagerAdapter = PaidCreditPagerAdapter(this.mContext)
        this.recyclerAdapterPag1 = PaidListAdapter(this.mContext)
        this.recyclerAdapterPag2 = CreditListAdapter(this.mContext)
        
        this.recyclerAdapterPag1.setSearchQuery(this.argument)
        this.recyclerAdapterPag2.setSearchQuery(this.argument)
        
        // Load the data
        this.loadPaidData()
        this.loadCreditData()
    }
    
    // The reference is not stored.
    fun setActivityReference(activityRef: WeakReference<AppModeNotifierActivity>) {
    }
    
    /**
     * Null text is ignored, as is any position other than 0 or 1.
     */
    fun applyFilter(position: Int, text: String?) {
        if (text == null) return
        when (position) {
            0 -> this.filterPaid(text)
            1 -> this.filterCredit(text)
        }
    }
    
    private fun loadCreditData() {
        val engine = Engine.getInstance()
        // Success with a body stores the list, updates the adapter and notifies page 1. Success
        // with a null body does nothing, not even notify. Failure logs and notifies, leaving the
        // adapter unchanged.
        engine.registrationService.requestCreditData(object : ResultCallback {
            override fun getResult(): Any? = null
            
            override fun handleResult(result: ServiceResult<*>?): Any? {
                val response = result as ServiceResult<MutableList<CreditListInoItem>>
                if (response.isOk()) {
                    if (response.getBody() != null) {
                        val items = response.getBody()
                        // This full list is kept so that filterCredit can restore it when the text
                        // is cleared.
                        this@PaidAndCreditViewModel.creditItems = items
                        this@PaidAndCreditViewModel.recyclerAdapterPag2.setCreditItems(items)
                        this@PaidAndCreditViewModel.listener?.onPageLoaded(1)
                    }
                } else {
                    Logger.info(this@PaidAndCreditViewModel.tag, "response is not successfull")
                    this@PaidAndCreditViewModel.listener?.onPageLoaded(1)
                }
                return null
            }
        })
    }
    
    private fun loadPaidData() {
        val engine = Engine.getInstance()
        // Same flow as loadCreditData, for page 0 and the paid list.
        engine.registrationService.requestPaidData(object : ResultCallback {
            override fun getResult(): Any? = null
            
            override fun handleResult(result: ServiceResult<*>?): Any? {
                val response = result as ServiceResult<MutableList<PaidListInfoItem>>
                if (response.isOk()) {
                    if (response.getBody() != null) {
                        val items = response.getBody()
                        this@PaidAndCreditViewModel.paidItems = items
                        this@PaidAndCreditViewModel.recyclerAdapterPag1.setItems(items)
                        this@PaidAndCreditViewModel.listener?.onPageLoaded(0)
                    }
                } else {
                    Logger.info(this@PaidAndCreditViewModel.tag, "response is not successfull")
                    this@PaidAndCreditViewModel.listener?.onPageLoaded(0)
                }
                return null
            }
        })
    }
    
    /**
     * Matches the query anywhere in each item's method, ignoring case under the default locale.
     * For example, "CARD" matches "Credit card". Non-empty text against a null or empty stored
     * list leaves the adapter as it is. Empty text clears the label and restores the full list.
     */
    private fun filterCredit(text: String) {
        creditItems?.let { items ->
            if (items.isNotEmpty() && text.isNotEmpty()) {
                val filtredItems = ArrayList<CreditListInoItem>()
                for (item in items) {
                    if (item.method?.lowercase(Locale.getDefault())
                            ?.contains(text.lowercase(Locale.getDefault())) == true
                    ) {
                        filtredItems.add(item)
                    }
                }
                this.recyclerAdapterPag2.displayLabel = text
                this.recyclerAdapterPag2.setCreditItems(filtredItems)
                return
            }
        }
        if (text.isEmpty()) {
            this.recyclerAdapterPag2.displayLabel = ""
            this.recyclerAdapterPag2.setCreditItems(this.creditItems)
        }
    }
    
    /**
     * An item matches on "countryName (operator)" or on its callee, ignoring case. For example,
     * country "France" and operator "Orange" give "france (orange)", which "fra" matches. An empty
     * query restores the full list, and a non-empty query against a null or empty list changes
     * nothing.
     */
    private fun filterPaid(text: String) {
        paidItems?.let { items ->
            if (items.isNotEmpty() && text.isNotEmpty()) {
                val filtredItems = ArrayList<PaidListInfoItem>()
                for (item in items) {
                    if ((item.countryName + " " + "(" + item.operator + ")")
                            .lowercase(Locale.getDefault())
                            .contains(text.lowercase(Locale.getDefault()))
                    ) {
                        filtredItems.add(item)
                    } else if (item.callee?.lowercase(Locale.getDefault())
                            ?.contains(text.lowercase(Locale.getDefault())) == true &&
                        !filtredItems.contains(item)
                    ) {
                        filtredItems.add(item)
                    }
                }
                // The adapter is given the query along with the subset that matches it.
                this.recyclerAdapterPag1.setDisplayText(text)
                this.recyclerAdapterPag1.setItems(filtredItems)
                return
            }
        }
        if (text.isEmpty()) {
            this.recyclerAdapterPag1.setDisplayText("")
            this.recyclerAdapterPag1.setItems(this.paidItems)
        }
    }
}
