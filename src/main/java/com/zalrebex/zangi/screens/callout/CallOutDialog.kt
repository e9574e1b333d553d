/*
 * Builds, entirely in code, a dialog that shows a phone number with per-minute prices for two ways
 * of reaching it, an outgoing call and a call-back, each row shown only when its AppConstants flag
 * is on. The constructor lays out the views and then starts a RatesTask on the app executor. That
 * task fetches prices over HTTP off the main thread and hands the result back through
 * RatesCallback.onResult, which fills in the flag, country line and prices, or shows a server
 * error toast. A spinner covers the wait, and the task is cancelled when the dialog leaves its
 * window. The out-call row goes to CallUtils.callNumber, while the call-back row goes to
 * callNumber, which checks the block list and hands progress and the request to the hosting
 * BaseCallScreenFragment.
 */
package com.zalrebex.zangi.screens.callout

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.calls.CallUtils
import com.zalrebex.zangi.core.cache.country.CountryCodeMapper
import com.zalrebex.zangi.core.model.http.CallBackCallOutPriceName
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.services.impl.HttpRequestService
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.CallNameHolder
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.managers.LayoutDirectionManager
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.utils.AppUtils
import com.zalrebex.zangi.utils.DialogUtils
import java.io.IOException
import java.util.Locale

/**
 * The dialog is its own RatesCallback, so RatesTask reports back to this instance and holds a
 * reference to it while the request runs.
 */
class CallOutDialog(
    private val activity: Activity,
    private val baseScreen: BaseCallScreenFragment,
    private val number: String,
    private val displayName: String?,
    theme: Int
) : AlertDialog(activity, theme), RatesCallback {

    /**
     * Both flags are read once, when the dialog is built; changing AppConstants later does not
     * show or hide rows of a dialog that already exists.
     */
    private val callBackEnabled = AppConstants.callBackEnabled
    private val outCallEnabled = AppConstants.callOutEnabled

    /**
     * nextId pre-increments, so the first id handed out is 2: headerContainer 2, numberView 3,
     * countryContainer 4, outCallContainer 5, callBackContainer 6.
     */
    private var idCounter = 1

    /**
     * Assigned by loadRates at the end of init and cancelled in onDetachedFromWindow.
     */
    private var task: RatesTask? = null
    private val root: View

    private val numberView: TextView
    private val flagView: ImageView
    private val countryView: TextView

    private val outPriceView: TextView
    private val callBackPriceView: TextView
    private val progressContainer: RelativeLayout
    private val progressBar: ProgressBar
    private val loadingContainer: FrameLayout

    init {
        // requestWindowFeature only takes effect before the dialog installs its content on first
        // creation, which is why it sits in init.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setTitle(activity.getString(R.string.rates_title))
        setMessage(activity.getString(R.string.reates_contacts_page))
        // The label is upper-cased with the device's default locale.
        setButton(
            DialogInterface.BUTTON_NEGATIVE,
            activity.getString(R.string.cancel).toUpperCase(),
            DismissClickListener
        )

        // The rows are stacked with RelativeLayout.BELOW rules on the previous row's id: header,
        // out-call row, call-back row, then the call-back progress bar. The loading spinner is
        // centred over the whole root instead.
        root = RelativeLayout(activity).apply {
            layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            )
        }

        val padding = activity.resources.getDimension(R.dimen.alert_dialog_padding).toInt()

        val headerContainer = RelativeLayout(activity).apply {
            id = nextId()
            layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            ).also { it.setMargins(padding, 0, padding, 0) }
            minimumHeight = dpToPx(90)
            gravity = Gravity.CENTER
        }

        numberView = TextView(activity).apply {
            id = nextId()
            layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            )
            setTextColor(activity.resources.getColor(R.color.color_black))
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30f)
        }

        headerContainer.addView(numberView)

        val countryContainer = LinearLayout(activity)
            .apply {
                id = nextId()
                layoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                )

                (layoutParams as RelativeLayout.LayoutParams).addRule(
                    RelativeLayout.BELOW,
                    numberView.id
                )
                gravity = Gravity.CENTER_VERTICAL
            }

        flagView = ImageView(activity).apply {
            countryContainer.addView(this)
            layoutParams = LinearLayout.LayoutParams(dpToPx(18), dpToPx(18))
        }
        countryView = TextView(activity).apply {
            // addView must come before the cast. Adding the view gives it the container's default
            // LinearLayout.LayoutParams. Before that its layoutParams is null, and the cast on the
            // next line would throw.
            countryContainer.addView(this)
            (layoutParams as LinearLayout.LayoutParams).also { it.setMargins(dpToPx(16), 0, 0, 0) }
            setTextColor(activity.resources.getColor(R.color.color_black_sub_text_color))
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        }

        headerContainer.addView(countryContainer)
        root.addView(headerContainer)

        val outCallContainer = LinearLayout(activity).apply {
            id = nextId()
            root.addView(this)
            layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            ).also { it.addRule(RelativeLayout.BELOW, headerContainer.id) }
            setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = activity.resources.getDimension(R.dimen.list_item_hight).toInt()
            orientation = LinearLayout.HORIZONTAL
        }

        ImageView(activity).apply {
            outCallContainer.addView(this)
            layoutParams = LinearLayout.LayoutParams(dpToPx(45), dpToPx(45)).also { it.setMargins(padding, 0, activity.resources.getDimension(R.dimen.padding).toInt(), 0) }
            scaleType = ImageView.ScaleType.CENTER
            setImageResource(R.drawable.ic_zangiout)
        }

        val outCallTextContainer = LinearLayout(activity)
        outCallContainer.addView(outCallTextContainer)
        outCallTextContainer.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        outCallTextContainer.orientation = LinearLayout.VERTICAL

        outPriceView = TextView(activity).also {
            outCallTextContainer.addView(it)
            it.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).also { layoutParams -> layoutParams.gravity = Gravity.CENTER }
            it.gravity = Gravity.CENTER
            it.setTextColor(activity.resources.getColor(R.color.color_black_text_color))
            it.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        }

        val title = TextView(activity).also {
            outCallTextContainer.addView(it)
            it.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            it.setTextColor(activity.resources.getColor(R.color.def_text_color))
            it.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        }
        // This sets the initial label: the current call name if it is non-empty, otherwise the
        // call_out string. The same fallback rule is repeated in CallOutTextObserver for later
        // changes.
        if (!TextUtils.isEmpty(CallNameHolder.callNameLiveData.value)) {
            title.text = CallNameHolder.callNameLiveData.value
        } else {
            title.text = activity.resources.getString(R.string.call_out)
        }

        // observe needs a LifecycleOwner, so with a plain Activity the label keeps its initial
        // text. The observer is tied to the activity's lifecycle, not to the dialog, so it stays
        // registered after the dialog closes.
        if (activity is AppCompatActivity) {
            CallNameHolder.callNameLiveData.observe(activity, CallOutTextObserver(title, activity))
        }

        val callBackContainer = LinearLayout(activity).apply {
            id = nextId()
            root.addView(this)
            layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            ).also { it.addRule(RelativeLayout.BELOW, outCallContainer.id) }
            setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = activity.resources.getDimension(R.dimen.list_item_hight).toInt()
            orientation = LinearLayout.HORIZONTAL
        }


        ImageView(activity).apply {
            callBackContainer.addView(this)
            layoutParams = LinearLayout.LayoutParams(dpToPx(45), dpToPx(45)).also { it.setMargins(padding, 0, activity.resources.getDimension(R.dimen.padding).toInt(), 0) }
            scaleType = ImageView.ScaleType.CENTER
            setImageResource(R.drawable.ic_callback)
        }

        val callBackTextContainer = LinearLayout(activity)
        callBackContainer.addView(callBackTextContainer)
        callBackTextContainer.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        callBackTextContainer.orientation = LinearLayout.VERTICAL

        callBackPriceView = TextView(activity).also {
            callBackTextContainer.addView(it)
            it.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).also { layoutParams -> layoutParams.gravity = Gravity.CENTER }
            it.gravity = Gravity.CENTER
            it.setTextColor(activity.resources.getColor(R.color.color_black_text_color))
            it.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        }
        TextView(activity).also {
            callBackTextContainer.addView(it)
            it.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            it.setTextColor(activity.resources.getColor(R.color.def_text_color))
            it.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
            it.text = activity.resources.getString(R.string.call_back)
        }

        // This stays hidden until a call-back starts. callNumber passes it to baseScreen, and
        // hideProgress hides it again when makeCallBack returns false.
        progressContainer = RelativeLayout(activity)
        root.addView(progressContainer)
        progressContainer.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        ).also { it.addRule(RelativeLayout.BELOW, callBackContainer.id) }
        progressContainer.visibility = View.GONE

        // A horizontal bar on a 0 to 100 scale. Its progress is set to 0 once the view tree has
        // been handed to the dialog.
        progressBar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal)
        progressContainer.addView(progressBar)
        progressBar.layoutParams = RelativeLayout.LayoutParams(
            dpToPx(200),
            dpToPx(7)
        ).also { it.addRule(RelativeLayout.CENTER_IN_PARENT) }
        progressBar.max = 100


        // Centred in the root, so it overlays the rows while prices load. loadRates shows it, and
        // every onResult hides it, whether or not the request succeeded.
        loadingContainer = FrameLayout(activity)
        root.addView(loadingContainer)
        loadingContainer.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        ).also { it.addRule(RelativeLayout.CENTER_IN_PARENT) }
        loadingContainer.visibility = View.GONE
        ProgressBar(activity).also {
            loadingContainer.addView(it)
            it.layoutParams = FrameLayout.LayoutParams(
                dpToPx(50),
                dpToPx(50)
            ).also { layoutParams ->
                layoutParams.gravity = Gravity.CENTER
            }
        }

        setView(root)

        progressBar.progress = 0

        numberView.text = number

        // The call-back row goes through this dialog's callNumber, which adds the block-list check
        // and the progress handling.
        if (callBackEnabled) {
            callBackContainer.visibility = View.VISIBLE
            callBackContainer.setOnClickListener {
                callNumber( number )
            }
        } else {
            callBackContainer.visibility = View.GONE
        }

        if (outCallEnabled) {
            outCallContainer.visibility = View.VISIBLE
            outCallContainer.setOnClickListener {
                CallUtils.callNumber(activity, number, displayName)
            }
        } else {
            outCallContainer.visibility = View.GONE
        }

        // The rates lookup uses the number after PhoneUtils.toNumberWithoutPlus, while both call
        // paths above use the number exactly as given.
        val phoneNumberWithoutPlus = PhoneUtils.toNumberWithoutPlus(number, PhoneUtils.getArmenianZipCode(), false)
        // This must come last because loadRates shows loadingContainer, so every view has to exist
        // before the task starts.
        loadRates(phoneNumberWithoutPlus)
    }

    // Sequential view ids, used by the RelativeLayout BELOW rules
    private fun nextId(): Int{
        return ++idCounter

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The width comes from DialogUtils.getDialogWidth() and the height wraps the content.
        this.window?.setLayout(DialogUtils.getDialogWidth(), WindowManager.LayoutParams.WRAP_CONTENT)
    }

    override fun onDetachedFromWindow() {
        // cancel(false) does not interrupt a request that is already running. AsyncTask then calls
        // onCancelled instead of onPostExecute, so onResult never touches views of a detached
        // dialog. The isCancelled check only skips a repeated cancel.
        task?.let {
            if(!it.isCancelled) {
                it.cancel(false)
            }
        }

        super.onDetachedFromWindow()
    }


    private fun hideProgress() {
        progressContainer.visibility = View.GONE
    }

    private fun loadRates(number: String) {
        loadingContainer.visibility = View.VISIBLE
        task = RatesTask(this)
        // The task uses MainApplication's executor rather than AsyncTask's default serial one, so
        // it does not queue behind tasks started with execute().
        task?.executeOnExecutor(MainApplication.getExecutor(), number)
    }

    /**
     * This is called from RatesTask.onPostExecute, so it runs on the main thread and may update
     * views directly.
     */
    override fun onResult(item: ServiceResult<CallBackCallOutPriceName>?) {
        loadingContainer.visibility = View.GONE
        // A null item (the task caught an IOException) and a null body both end in the error
        // toast. The spinner has already been hidden in either case.
        if (item?.getBody() != null && activity.resources != null) {
            val o = item.getBody() as CallBackCallOutPriceName

            val countryCode = CountryCodeMapper.getInstance().getFlagName(o.countryName)
            flagView.setImageBitmap(AppUtils.loadFlagFromAssets(countryCode))

            // An empty phone code leaves the country line blank, even though the flag is still
            // set. For example, with countryName "Italy" and a code that normalizes to "39", LTR
            // gives "Italy   +39" and RTL gives "39+   Italy".
            if (o.phoneCode.isNotEmpty()) {
                val countryCodeView: String = if (LayoutDirectionManager.isRtl) {
                    AppUtils.normalizePhoneNumber(o.phoneCode) + "+   " + o.countryName
                } else {
                    o.countryName + "   +" + AppUtils.normalizePhoneNumber(
                        o.phoneCode!!
                    )
                }
                countryView.text = countryCodeView
            }

            // Prices use four decimals in the default locale, so 0.05 becomes "0.0500", or
            // "0,0500" where the locale uses a decimal comma.
            val outPriceStr = String.format(Locale.getDefault(), "%.4f", o.outCall.price)
            val callBackPriceStr = String.format(Locale.getDefault(), "%.4f", o.callBack.price)

            // The result is the price, a space, the currency code, then the value_minute string
            // with no separator, for example "0.0500 USD" followed by that suffix.
            outPriceView.text = outPriceStr + " " + o.currencyCode + activity.resources.getString(R.string.value_minute)
            callBackPriceView.text = callBackPriceStr + " " + o.currencyCode + activity.resources.getString(R.string.value_minute)

        } else {
            BaseCallScreenFragment.showCustomToastRes(activity, R.string.not_connected_server_error)
        }
    }

    // Starts a call-back, or shows the block dialog when the number is blocked
    fun callNumber(phoneNumber: String) {
        // A null result means the number is not blocked, and only then is a call-back attempted.
        val item = ZangiEngine.getInstance().callService.getBlockedNumber(phoneNumber)
        if (item == null) {
            // The progress is shown before makeCallBack is called. If that call returns true,
            // nothing here hides the progress again.
            baseScreen.showCallBackProgress(progressContainer, root, progressBar)

            val res = baseScreen.makeCallBack(phoneNumber, progressContainer, root)
            if (!res) {
                hideProgress()
            }
        } else {
            CallUtils.showBlockDialog(activity, phoneNumber, null)
        }
    }

    /**
     * RatesTask is a nested class, not an inner one, so its only link to the dialog is the
     * callback passed in.
     */
    class RatesTask(private val viewUpdate: RatesCallback) :
        AsyncTask<String, Void, ServiceResult<CallBackCallOutPriceName>?>() {

        override fun doInBackground(vararg string: String): ServiceResult<CallBackCallOutPriceName>? {
            // Only the first argument is read; loadRates always passes exactly one number.
            val number = string[0]

            // Only IOException is turned into null, which onResult reports with a toast. Other
            // exceptions are not caught here.
            return try {
                HttpRequestService.getInstance().getCallPriceName(number, false)

            } catch (e: IOException) {
                e.printStackTrace()
                null
            }
        }

        override fun onPostExecute(result: ServiceResult<CallBackCallOutPriceName>?) {
            super.onPostExecute(result)
            viewUpdate.onResult( result )
        }
    }
}
