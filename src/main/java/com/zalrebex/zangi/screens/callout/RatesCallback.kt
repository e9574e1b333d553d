/*
 * Lets RatesTask hand its price result, or null after a failed request, back on the main thread.
 */
package com.zalrebex.zangi.screens.callout

import com.zalrebex.zangi.core.model.http.CallBackCallOutPriceName
import com.zalrebex.zangi.core.model.http.ServiceResult

interface RatesCallback {
    fun onResult(data: ServiceResult<CallBackCallOutPriceName>?)
}
