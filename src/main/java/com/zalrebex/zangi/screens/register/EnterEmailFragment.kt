/*
 * Runs a login screen that takes either an email address or a phone number, and serves as the view
 * for EnterEmailScreenViewModel. onCreate reads the screen type from the arguments before any view
 * exists. onCreateView then builds EnterEmailScreenView for that type and installs its toolbar.
 * onActivityCreated creates or reloads the view model and makes it the view's delegate. The view
 * model calls back through EnterEmailView to read input, show dialogs and fill the country fields,
 * while moves to other screens go through the RegisterScreenListener delegate.
 */
package com.zalrebex.zangi.screens.register

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.cache.country.Country
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.ThreadUtils
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.BaseFragmentActivity
import com.zalrebex.zangi.screens.register.LoginActivity.LoginScreenType
import com.zalrebex.zangi.screens.utils.CountryListFragment
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.utils.ProgressDialogHelper

class EnterEmailFragment : BaseCallScreenFragment(), EnterEmailView {
    /**
     * Argument key holding an int: 1 selects the Phone type, and any other value or a missing
     * argument selects Email.
     */
    private val screenEnumKey = "SCREENENUM"
    /**
     * Set in onCreate, before onCreateView and the Phone-only setters read it; reading it earlier
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var screenType: LoginScreenType
    /**
     * Stays null until setScreenDelegate is called; until then screen changes and setUserData
     * calls are silently dropped.
     */
    private var screenDelegate: RegisterScreenListener? = null
    private lateinit var rootView: EnterEmailScreenView
    private lateinit var viewModel: EnterEmailScreenViewModel
    
    companion object {
        val TAG = "EnterEmailScreen"
    }

    /**
     * Keeps the delegate's copy of the type in step with this fragment's; called both on creation
     * and from switchScreen.
     */
    private fun setScreenType(screenType: LoginScreenType) {
        this.screenType = screenType
        screenDelegate?.setEnum(screenType)
    }

    /**
     * When there is no network, the tap only shows a toast and never reaches the view model.
     */
    private fun submitEmail() {
        if (isNetworkConnected()) viewModel.onLoginClicked(screenType)
        else showToastResAlt(R.string.not_connected)
    }

    override fun getEmailText(): String {
        return rootView.etText.text.trim().toString()
    }

    override fun showPinScreen() {
        screenDelegate?.showScreen(LoginScreenType.PIN)
    }

    override fun showInvalidEmailAlert() {
        DialogUtils.showMessageResDialog(activity, R.string.alert_email_title, R.string.alert_message_when_email_not_valid, false)
    }

    fun setScreenDelegate(delegate: RegisterScreenListener) {
        this.screenDelegate = delegate
    }

    fun clearEmailText() {
        rootView.etText.setText("")
    }

    override fun openCountryPicker() {
        // 1915 is the request code that onActivityResult matches to pick up the chosen country;
        // the extra is set to 0.
        startFragmentForResult(
                CountryListFragment::class.java,
                BaseFragmentActivity::class.java,
                Intent(AppConstants.COUNTRY_ITEM_CLICK_ACTION).putExtra(AppConstants.AFTER_COUNTRY_ITEM_CLICK_ACTION, 0),
                1915)
    }

    override fun hideKeyboard() {
        hideKeyboard(rootView.etText)
    }

    override fun showPasswordScreen() {
        screenDelegate?.showScreen(LoginScreenType.PASSWORD)
    }

    override fun showErrorMessage(messageResource: Int) {
        showToastResAlt(messageResource)
    }

    override fun showMessageDialog(messageResource: Int) {
        activity?.let {
            if (!it.isFinishing()) {
                ThreadUtils.runOnMainThread {
                    val msg = MainApplication.getMainContext().getString(messageResource)
                    // Shown with an empty title and the message resolved from the application
                    // context rather than the fragment's.
                    ProgressDialogHelper.showProgress(activity, "", msg, true)
                }
            }
        }
    }

    override fun hideLoadingDialog() {
        activity?.let {
            if (!it.isFinishing()) {
                // Skipped when the activity is finishing.
                ProgressDialogHelper.dismissProgressDialog()
            }
        }
    }

    override fun showInfoDialog() {
        var msg = MainApplication.getMainContext().getString(R.string.login_dialog_info_messsage)
        // The template gets a fixed support address as its single format argument; a null template
        // is formatted as an empty string.
        msg = String.format(msg ?: "", "support@a.example")
        var spannable = SpannableString(msg)

        // highlights the e-mail address around the "@"
        if (spannable.contains("@")) {
            // Colours the characters from seven before the first "@" to ten after it.
            spannable.setSpan(ForegroundColorSpan(ContextCompat.getColor(MainApplication.getMainContext(), R.color.app_main_color)), spannable.indexOf("@") - 7, spannable.indexOf("@") + 10, 0);
        }
        var builder = AlertDialog.Builder(context ?: MainApplication.getMainContext())
        var dialogView = LoginDialogView(context ?: MainApplication.getMainContext())
        dialogView.infoMessage.text = spannable
        builder?.setView(dialogView)
        var dialog = builder.create()
        dialog?.window?.attributes?.gravity = Gravity.CENTER
        dialog?.window?.setBackgroundDrawableResource(R.drawable.login_dialog_bg)
        // OK moves on to the PIN screen and then closes the dialog.
        dialogView.okButton.setOnClickListener(ShowPinClickListener(dialog, this))
        dialog.show()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The field lives on the fragment instance, so it is still set when switchScreen detaches
        // and reattaches the fragment. The first pass creates the view model and attaches this
        // view; later passes call loadScreen to repopulate the new view.
        if (!::viewModel.isInitialized) {
            viewModel = ViewModelProviders.of(this).get(EnterEmailScreenViewModel::class.java)
            viewModel.attachView(requireContext(), this)
        } else {
            viewModel.loadScreen()
        }
        // onCreateView makes a new EnterEmailScreenView each time, so the delegate has to be
        // assigned again on every pass.
        rootView.delegate = viewModel
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Logger.debug(TAG, "onActivityResult")
        if (requestCode == 1915) {
            if (resultCode == Activity.RESULT_OK) {
                // The picker's country is used if present; otherwise the country ISO stored in
                // settings is looked up in the item repository. If both give null, nothing is
                // applied.
                var country: Country? = data?.getSerializableExtra("com.zalrebex.sociosnetwork.active_country_new") as? Country
                if (country == null) {
                    var countryIso = BaseCallScreenFragment.getSettings().getString("ACTIVE_COUNTRY_ISO", "")
                    country = MainApplication.getItemRepository()?.getItem(countryIso)
                }
                country?.let {
                    viewModel.applyCountry(it, false)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // setScreenType runs before super.onCreate, so screenType is ready for onCreateView.
        var screenEnum = arguments?.getInt(screenEnumKey)
        var type = if (screenEnum == 1) LoginScreenType.Phone else LoginScreenType.Email
        setScreenType(type)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater?.inflate(R.menu.registration_confirm_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The view layout depends on screenType, and its toolbar becomes the activity's action
        // bar; the cast throws if the host is not an AppCompatActivity.
        rootView = EnterEmailScreenView(context, screenType)
        var appCompatActivity = activity as AppCompatActivity
        appCompatActivity.setSupportActionBar(rootView.tollBar)
        appCompatActivity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        appCompatActivity.supportActionBar?.setDisplayShowHomeEnabled(true)
        appCompatActivity.supportActionBar?.setHomeAsUpIndicator(ContextCompat.getDrawable(MainApplication.getMainContext(), R.drawable.ic_arrow_back))
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked.
        setHasOptionsMenu(true)
        return rootView
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var id = item?.itemId
        // Confirm submits the input; Home hides the keyboard before going back, so the keyboard
        // does not stay open over the previous screen.
        when (id) {
            R.id.confirm_button -> {
                submitEmail()
            }
            android.R.id.home -> {
                hideKeyboard()
                activity?.onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun setCountryName(countryName: String) {
        // Ignored on the Email screen.
        if (screenType == LoginScreenType.Phone) rootView.tvCountry.text = countryName
    }

    override fun setUserData(
            regionCode: String,
            countryCode: String,
            countryName: String,
            userNumber: String,
            userEmail: String
    ) {
        screenDelegate?.setUserData(regionCode, countryCode, countryName, userNumber, userEmail)
    }

    override fun showNotRegisteredDialog() {
        // With no context the message is empty, so nothing is highlighted.
        val msg = context?.getString(R.string.not_previously_been_registered) ?: ""
        var spannable = SpannableString(msg)

        // highlights the e-mail address around the "@"
        if (spannable.contains("@")) {
            spannable.setSpan(ForegroundColorSpan(ContextCompat.getColor(MainApplication.getMainContext(), R.color.app_main_color)), spannable.indexOf("@") - 7, spannable.indexOf("@") + 10, 0);
        }
        val builder = AlertDialog.Builder(context ?: MainApplication.getMainContext())
        val dialogView = LoginDialogView(context ?: MainApplication.getMainContext())
        dialogView.infoMessage.text = spannable
        builder?.setView(dialogView)
        val dialog = builder.create()
        dialog?.window?.attributes?.gravity = Gravity.CENTER
        dialog?.window?.setBackgroundDrawableResource(R.drawable.login_dialog_bg)
        // Unlike showInfoDialog, OK here only closes the dialog and does not move to the PIN
        // screen.
        dialogView.okButton.setOnClickListener(DismissClickListener(dialog))
        dialog?.show()
    }

    override fun setCountryInfo(countryName: String, countryCode: String) {
        // The country name is set for both types, but the country code field is written only on
        // the Phone screen.
        rootView.tvCountry.text = countryName
        if (screenType == LoginScreenType.Phone) {
            rootView.countryCode.setText(countryCode)
        }
    }

    override fun removeCountryCodeWatcher(watcher: TextWatcher) {
        // Watchers are attached only on the Phone screen; on Email both add and remove are no-ops.
        if (screenType == LoginScreenType.Phone) {
            rootView.countryCode.removeTextChangedListener(watcher)
        }
    }

    override fun addCountryCodeWatcher(watcher: TextWatcher) {
        if (screenType == LoginScreenType.Phone) {
            rootView.countryCode.addTextChangedListener(watcher)
        }
    }

    override fun switchScreen(screenEnum: LoginScreenType) {
        setScreenType(screenEnum)
        // Clears the old input on the current view before it is replaced.
        rootView.etText.setText("")

        // re-attaching rebuilds the view for the new screen type
        fragmentManager?.beginTransaction()?.apply {
            // Detaching then attaching in one transaction destroys the view and runs onCreateView
            // again, which builds the layout for the new screenType.
            detach(this@EnterEmailFragment)
            attach(this@EnterEmailFragment)
            commit()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Holds the fragment so that OK can move to the PIN screen before the dialog is dismissed.
     */
    class ShowPinClickListener(private val dialog: AlertDialog, private val fragment: EnterEmailFragment) : View.OnClickListener {
        override fun onClick(v: View?) {
            fragment.showPinScreen()
            dialog.dismiss()
        }
    }

    class DismissClickListener(private val dialog: AlertDialog) : View.OnClickListener {
        override fun onClick(v: View?) {
            dialog.dismiss()
        }
    }
}
