/*
 * Fragment that shows the current account's name and avatar above a list of menu entries, and
 * sends each tapped entry to a screen, dialog, web page or server request. onCreateView builds the
 * view. It points the settings adapter back at notifyValue and registers a PROFILE_CHANGED
 * observer, which onDestroy removes. updateProfileView redraws the header on every resume and
 * whenever a picture change for the current username is posted. startRecordVideo and
 * showSubscriptionInfo share one flow: getResult shows a progress dialog, and handleResult
 * dismisses it, then either acts on the body or shows an error. The options menu builds a search
 * view whose focus changes switch the window's soft input mode and show or hide the home
 * activity's FAB.
 */
package com.zalrebex.zangi.socios.fragments

import android.app.Activity
import android.app.SearchManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Resources
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Process
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.core.view.MenuItemCompat
import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.services.impl.ProfileNames
import com.zalrebex.zangi.core.utils.ImageFileUtils
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.core.utils.UserProfileHelper
import com.zalrebex.zangi.core.interfaces.ResultCallback
import com.zalrebex.zangi.listener.ProfileListener
import com.zalrebex.zangi.socios.model.SociosMenuItem
import com.zalrebex.zangi.managers.SessionManager
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.BaseFragmentActivity
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.settings.more.settings.ChatSettingsFragment
import com.zalrebex.zangi.screens.settings.more.settings.ChooseLanguageFragment
import com.zalrebex.zangi.screens.settings.more.settings.DataStorageActivity
import com.zalrebex.zangi.screens.settings.more.settings.NotificationSettingsScreen
import com.zalrebex.zangi.screens.settings.more.settings.ValueCallback
import com.zalrebex.zangi.screens.utils.ImageLoader
import com.zalrebex.zangi.socios.screens.SCScreenTabMoreFragmentView
import com.zalrebex.zangi.socios.screens.ScSettingsAdapter
import com.zalrebex.zangi.socios.screens.ShowWebView
import com.zalrebex.zangi.utils.AvatarImageLoader
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.utils.ProgressDialogHelper

import java.io.File

/**
 * Implements ValueCallback so that ScSettingsAdapter can hand each tapped SociosMenuItem to
 * notifyValue, which decides what opens.
 */
class SociosMoreTabFragment : BaseCallScreenFragment(), ValueCallback {
    private var recyclerView: RecyclerView? = null
    private var baseActivity: Activity? = null
    private var adapter: ScSettingsAdapter? = null
    private var accountIdView: TextView? = null
    private var avatarImageView: ImageView? = null
    private var searchView: SearchView? = null
    private var searchMenuItem: MenuItem? = null
    /**
     * Set in onCreateView from the attached activity. The menu, dialogs, search layout and URL
     * launching all use it, and several of them dereference it with !!, so they rely on
     * onCreateView having run.
     */
    private var hostActivity: Activity? = null
    /**
     * Both sizes are read from the configuration service in onCreateView and become the root
     * view's frame, anchored at 0,0.
     */
    private var screenHeight: Float = 0f
    private var screenWidth: Float = 0f

    /**
     * Cleared at the end of onCreateView's setup. onPrepareOptionsMenu clears the menu every time
     * but inflates the search menu only while this is still true.
     */
    private var initializing = true

    /**
     * Used as a key, not a file path: updateProfileView passes it to zangiProfileService.getValue
     * to find the local avatar file, and to saveProfile.
     */
    private var avatarPath = PhoneUtils.getIdentityDisplayName("")

    /**
     * False before onPrepareOptionsMenu has found the search item, because searchMenuItem is still
     * null; after that it follows the action view's expanded state.
     */
    val isSearchExpanded: Boolean
        get() = searchMenuItem != null && MenuItemCompat.isActionViewExpanded(searchMenuItem!!)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setHasOptionsMenu(true)
        screenHeight = (getConfigurationService().navigationBarHeight).toFloat()
        screenWidth = (getConfigurationService().screenWidth).toFloat()

        val view = SCScreenTabMoreFragmentView(requireContext())
        view.frame = Frame(0F, 0F, screenWidth, screenHeight)

        hostActivity = activity


        val myAccountRelativeLayout = view.myAccountRelativeLayout
        avatarImageView = view.userAvatarImageView
        // This text view receives the profile display name in updateProfileView.
        accountIdView = view.findViewById<View>(R.id.account_id) as TextView
        myAccountRelativeLayout?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // A cached profile with a non-empty nickname opens the own-profile screen at once.
                // Otherwise the profile for the current username is fetched first, and the screen
                // opens from the listener; the loaded profile is not passed on, since the screen
                // only gets the isMyProfile flag.
                val myProfile = zangiProfileService.myProfile
                if (myProfile != null && !TextUtils.isEmpty(myProfile.nickName)) {
                    val arg = Bundle()
                    arg.putBoolean("isMyProfile", true)
                    navigationManager.openScreen(ContactProfileFragment::class.java, arg)
                } else {
                    getSociosProfile(UserProfileHelper.getUsername(), object : ProfileListener {
                        override fun onProfileLoaded(profile: Profile?) {
                            val arg = Bundle()
                            arg.putBoolean("isMyProfile", true)
                            navigationManager.openScreen(ContactProfileFragment::class.java, arg)
                        }
                    })
                }
            }
        })

        initializing = false
        recyclerView = view.screenRecycler
        adapter = ScSettingsAdapter(MainApplication.appContext)
        recyclerView?.adapter = adapter
        // Every list tap now comes back to this fragment through notifyValue.
        adapter!!.setListener(this)
        // The notification payload is cast straight to Intent, so any other payload type throws
        // here. The header refreshes only when the number extra equals the signed-in username, so
        // picture changes for other contacts are ignored.
        val observer = { data: Any? ->
            val intent = data as Intent
            val userPackage = intent.getStringExtra("com.zalrebex.sociosnetwork.PROFILE_PICTURE_USER_NUMBER")
            if (userPackage == UserProfileHelper.getUsername()) {
                updateProfileView()
            }
        }

        // Registering with this fragment as owner lets onDestroy drop every registration with one
        // removeObserverFromAll call.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.PROFILE_CHANGED, observer)

        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        // Without this, NotificationCenter would keep the lambda, and with it this fragment, after
        // destruction and would still call updateProfileView.
        NotificationCenter.removeObserverFromAll(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        if (menu == null) {
            return
        }
        // Clearing first means repeated prepare calls never stack duplicate items, and once
        // initializing is false the menu is left empty.
        menu.clear()
        if (!initializing) {
            return
        }
        hostActivity?.menuInflater?.inflate(R.menu.tab_recent_menu, menu)

        searchMenuItem = menu.findItem(R.id.search_calls)
        val searchManager = hostActivity?.getSystemService(Context.SEARCH_SERVICE) as SearchManager
        searchView = searchMenuItem?.actionView as SearchView
        // Integer.MAX_VALUE removes SearchView's default width cap, so the expanded field can span
        // the toolbar.
        searchView?.maxWidth = Integer.MAX_VALUE

        // Gaining focus, or losing it while collapsed, enters search mode. Losing focus while
        // still expanded restores the layout. For example, tapping into the field calls
        // enterSearchLayout, and tapping away with the field still open calls restoreSearchLayout.
        searchView?.setOnQueryTextFocusChangeListener { v, hasFocus ->
            if (hasFocus || !isSearchExpanded) {
                enterSearchLayout()
            } else {
                restoreSearchLayout()
            }
        }

        val autoCompleteTextView = searchView?.findViewById<View>(R.id.search_src_text) as androidx.appcompat.widget.SearchView.SearchAutoComplete
        val linearLayout = searchView?.findViewById<View>(R.id.search_edit_frame) as LinearLayout
        // Only the edit frame's left and right margins are set to 0. Its top and bottom margins
        // are kept, and those params are then given to the text field itself.
        if (linearLayout != null) {
            val layoutParams = linearLayout.layoutParams as LinearLayout.LayoutParams
            layoutParams.setMargins(0, layoutParams.topMargin, 0, layoutParams.bottomMargin)
            autoCompleteTextView.layoutParams = layoutParams
        }


        // Horizontal padding goes to 0 while vertical padding is kept, so the text lines up with
        // the frame edge.
        autoCompleteTextView.setPadding(0, autoCompleteTextView.paddingTop, 0, autoCompleteTextView.paddingBottom)
        autoCompleteTextView.setTextColor(resources.getColor(R.color.color_white))
        autoCompleteTextView.setHintTextColor(resources.getColor(R.color.search_view_text_color))
        autoCompleteTextView.setHint(R.string.search)

        val queryTextListener = SearchQueryListener()
        searchView?.setOnQueryTextListener(queryTextListener)
        // Gives the search view the host activity's searchable info; with no host, null is passed
        // as the component name.
        searchView?.setSearchableInfo(searchManager.getSearchableInfo(if (hostActivity == null) null else hostActivity!!.componentName))

        super.onPrepareOptionsMenu(menu)
    }

    private fun enterSearchLayout() {
        // ADJUST_NOTHING keeps the window from resizing while the keyboard is up, and the FAB is
        // hidden for the duration of the search.
        hostActivity!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)

        val homeActivity = HomeActivity.getInstance()
        homeActivity?.hideShowFABButton(false)

    }

    private fun restoreSearchLayout() {
        // The FAB comes back at once, but ADJUST_RESIZE is set only 1000 ms later on the main
        // handler. The posted block dereferences hostActivity at that moment, not when it is
        // posted.
        MainApplication.mainHandler.postDelayed({ hostActivity!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE) }, 1000)
        val homeActivity = HomeActivity.getInstance()
        homeActivity?.hideShowFABButton(true)
    }
    /**
     * Three outcomes. With no profile, the default avatar is shown. With an empty img and no local
     * file, saveProfile is called only for states 1, 2 and 5, and nothing is drawn. Otherwise the
     * local file is decoded, and a non-null bitmap is drawn as a circle. An unreadable or missing
     * file makes decodeFile return null, so the previous image stays.
     */
    private fun updateProfileView() {
        val profile = zangiProfileService.myProfile
        if (profile != null) {
            accountIdView?.text = ProfileNames.getProfileDisplayName(profile, "")
            val avatarLocalPath = Engine.getInstance().zangiProfileService.getValue(avatarPath)
            if (TextUtils.isEmpty(profile.img) && !File(avatarLocalPath).exists()) {
                if (profile.state == 1 || profile.state == 5 || profile.state == 2) {
                    zangiProfileService.saveProfile(profile, avatarPath, "avatar")
                }
            } else {
                val bounds = BitmapFactory.Options()
                bounds.inTargetDensity = 160
                bounds.outHeight = avatarImageView?.layoutParams?.height ?: 0
                bounds.outWidth = avatarImageView?.layoutParams?.width ?: 0
                val bitmap = BitmapFactory.decodeFile(avatarLocalPath, bounds)
                if (bitmap != null) {
                    avatarImageView?.setImageBitmap(ImageFileUtils.toCircle(bitmap, 0))
                }
            }
        } else {
            avatarImageView?.setImageResource(R.drawable.ic_default_contact_avatar)
        }
    }

    /**
     * Opens the URL in whatever app handles ACTION_VIEW, but only while the network service
     * reports active. Offline, it shows a not-connected toast when a host exists. Any exception,
     * such as no app handling the intent, is logged and swallowed.
     */
    private fun openWebPage(url: String) {
        try {
            if (Engine.getInstance().networkService.isActive) {
                val webpage = Uri.parse(url)
                startActivity(Intent(Intent.ACTION_VIEW, webpage))
            } else {
                if (hostActivity != null) {
                    showCustomToastRes(hostActivity!!, R.string.not_connected)
                }
            }
        } catch (e: Exception) {
            Logger.info("TAG", "openWebPage error = " + e.message)
        }

    }

    /**
     * Stateless, so one shared instance serves as the cancel button for any dialog.
     */
    private object DismissClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    /**
     * The confirm action runs in order: delete own keys, delete the directory named by the own
     * number, clear the image cache if present, drop the cached default-name avatar, log out, then
     * kill the process. The dialog is shown only while the host activity is alive.
     */
    private fun showSignOutDialog() {
        val proceedWipeClickListener = DialogInterface.OnClickListener { dialog, which ->
            ZangiEngine.getInstance().cryptManager.deleteMyKeys()

            val myNumber = Engine.getInstance().zangiProfileService.number
            val directory = File(myNumber)
            ImageFileUtils.deleteRecursively(directory)
            if (ImageLoader.getCache() != null) {
                ImageLoader.getCache().clearCache();
            }

            val number = PhoneUtils.getDefaultDisplayName()
            if (!TextUtils.isEmpty(number)) {
                AvatarImageLoader.removeBitmap(number)
            }

            SessionManager.logout(hostActivity!!)
            Process.killProcess(Process.myPid())
            hostActivity!!.finish()
            dialog.dismiss()
        }
        if (hostActivity != null && !hostActivity!!.isFinishing) {
            DialogUtils.showTwoButtonDialog(hostActivity, R.string.app_name, R.string.sign_out_text, R.string.ok, R.string.cancel, proceedWipeClickListener, DismissClickListener, true)
        }
    }


    /**
     * Invite text comes from the stored profile value, and the string resource is used only when
     * that lookup returns null. The stored reference code goes along with it. When the fragment is
     * detached, the chooser uses the application context.
     */
    fun shareInvite() {
        var text = Engine.getInstance().profileService.getString("SC_INVITE_TO_SOCIOS_TEXT", "")
        if (text == null) {
            text = MainApplication.appContext.getString(R.string.sc_messages_input_text_2)
        }
        val code = Engine.getInstance().profileService.getString("SC_REFERENCE_CODE", "")
        showInviteChooser(if (context == null) MainApplication.appContext else context!!, text, code)
    }

    /**
     * Requests the user panel URL. getResult builds the progress text, which stays empty if the
     * fragment is detached or the resource is missing, and shows a dialog only for a live host.
     * handleResult opens a successful body through openUrl. Three known error messages share one
     * dialog, other messages show nothing, and a null result shows the server error alert.
     */
    fun startRecordVideo() {
        sociosService.requestScGetUserPanelUrl(object : ResultCallback {
            override fun getResult(): Any? {
                var textMsg = ""
                try {
                    textMsg = resources.getString(R.string.progress_text_set_verify)
                } catch (e: IllegalStateException) {
                    Logger.error("TAG", e.message)
                } catch (e: Resources.NotFoundException) {
                    Logger.error("TAG", e.message)
                }

                if (hostActivity != null && !hostActivity!!.isFinishing) {
                    ProgressDialogHelper.showProgress(hostActivity, "", textMsg, true)
                }
                return null
            }

            override fun handleResult(result: ServiceResult<*>?): Any? {
                ProgressDialogHelper.dismissProgressDialog()
                if (result != null) {
                    if (result.isOk) {
                        val url = result.body as String
                        openUrl(url, MainApplication.appContext)
                    } else {
                        when (result.message) {
                            "API_ERROR" -> {
                                DialogUtils.showMessageTextDialog(hostActivity, "Something went wrong", true)
                            }
                            "USER_SOCIOS_ACCESS_TOKEN_DOES_NOT_EXIST" -> {
                                DialogUtils.showMessageTextDialog(hostActivity, "Something went wrong", true)
                            }
                            "INTERNAL_ERROR" -> {
                                DialogUtils.showMessageTextDialog(hostActivity, "Something went wrong", true)
                            }
                            else -> {
                            }
                        }
                    }
                } else {
                    showAlertDialog(R.string.not_connected_server_error)
                }
                return null
            }
        })
    }


    /**
     * Same progress and error handling as startRecordVideo, but a non-empty success body is saved
     * and the subscription screen opens. An empty body only dismisses the progress dialog.
     */
    fun showSubscriptionInfo() {
        sociosService.requestScGetSubscriptionInfo(object : ResultCallback {
            override fun getResult(): Any? {
                var textMsg = ""
                try {
                    textMsg = resources.getString(R.string.progress_text_set_verify)
                } catch (e: IllegalStateException) {
                    Logger.error("TAG", e.message)
                } catch (e: Resources.NotFoundException) {
                    Logger.error("TAG", e.message)
                }

                if (hostActivity != null && !hostActivity!!.isFinishing) {
                    ProgressDialogHelper.showProgress(hostActivity, "", textMsg, true)
                }
                return null
            }

            override fun handleResult(result: ServiceResult<*>?): Any? {
                ProgressDialogHelper.dismissProgressDialog()
                if (result != null) {
                    if (result.isOk) {
                        val infoString = result.body as String
                        if (!TextUtils.isEmpty(infoString)) {
                            // the subscription time is the part before the first space
                            val index = infoString.indexOf(" ")
                            // For a body of "30 days", index is 2 and time is "30". With no space,
                            // indexOf gives -1 and the whole body is kept.
                            val time = if (index >= 0) infoString.substring(0, index) else infoString
                            // The value is stored under SUBSCRIPTION_TIME before the screen opens.
                            ZangiEngine.getInstance().profileService.setString("SUBSCRIPTION_TIME", time)
                            navigationManager.openScreen(SCSubscriptionFragment::class.java)
                        }
                    } else {
                        when (result.message) {
                            "API_ERROR" -> {
                                DialogUtils.showMessageTextDialog(hostActivity, "Something went wrong", true)
                            }
                            "USER_SOCIOS_ACCESS_TOKEN_DOES_NOT_EXIST" -> {
                                DialogUtils.showMessageTextDialog(hostActivity, "Something went wrong", true)
                            }
                            "INTERNAL_ERROR" -> {
                                DialogUtils.showMessageTextDialog(hostActivity, "Something went wrong", true)
                            }
                            else -> {
                            }
                        }
                    }
                } else {
                    showAlertDialog(R.string.not_connected_server_error)
                }
                return null
            }
        })
    }

    /**
     * Refreshing on every resume shows profile edits made on other screens when the user returns
     * here.
     */
    override fun onResume() {
        super.onResume()
        updateProfileView()
    }

    /**
     * Compares the value against each SociosMenuItem in turn. A value matching none of them does
     * nothing.
     */
    override fun notifyValue(value: Any) {
        if (value == SociosMenuItem.MEMBERSHIP) {

        } else if (value == SociosMenuItem.INVITE_TO_SOCIOS) {
            shareInvite()
        } else if (value == SociosMenuItem.MY_REWARD_PROGRAM) {
            startRecordVideo()
        } else if (value == SociosMenuItem.MEMBER_BENEFITS) {
            navigationManager.openScreen(MemberBenefitsFragment::class.java)
        } else if (value == SociosMenuItem.CONCIERGE_SERVICES) {
            navigationManager.openScreen(SCConciergeServicesFragment::class.java)
        } else if (value == SociosMenuItem.ABOUT_SOCIOS) {
            navigationManager.openScreen(AboutSociosFragment::class.java)
        } else if (value == SociosMenuItem.REFERENCED_BY) {

        } else if (value == SociosMenuItem.SUBSCRIPTION) {
            showSubscriptionInfo()
        } else if (value == SociosMenuItem.CONTACT_SUGGESTIONS) {
            navigationManager.openScreen(SCContactSuggestionsFragment::class.java)
        } else if (value == SociosMenuItem.SETTINGS) {

        } else if (value == SociosMenuItem.CHATS) {
            navigationManager.openScreen(ChatSettingsFragment::class.java)
        } else if (value == SociosMenuItem.PRIVACY_AND_SECURITY) {
            navigationManager.openScreen(SCPrivacyAndSecureFragment::class.java)
        } else if (value == SociosMenuItem.PERSONAL_NOTES) {
            // Personal notes is a chat with the own profile key. Without a loaded profile the
            // method returns here and nothing opens.
            val profile = Engine.getInstance().zangiProfileService.myProfile ?: return
            startChat(profile.key, false)
            if (baseActivity is BaseFragmentActivity) {
                baseActivity!!.finish()
            }
        } else if (value == SociosMenuItem.NOTIFICATIONS) {
            navigationManager.openScreen(NotificationSettingsScreen::class.java)
        } else if (value == SociosMenuItem.INVITATION) {
            navigationManager.openScreen(MessagesFragment::class.java)
        } else if (value == SociosMenuItem.TEXT_SIZE) {
            showFontScaleDialog()
        } else if (value == SociosMenuItem.LANGUAGE) {
            navigationManager.openScreen(ChooseLanguageFragment::class.java)
        } else if (value == SociosMenuItem.DATA_STORAGE) {
            // Data storage is an Activity, so it is started directly instead of through
            // navigationManager.
            startActivity(Intent(hostActivity, DataStorageActivity::class.java))
        } else if (value == SociosMenuItem.FAQ) {
            // The FAQ link comes from resources and goes through openWebPage, so the network check
            // and exception handling apply.
            val url = getString(R.string.application_faq_link)
            openWebPage(url)
        } else if (value == SociosMenuItem.SIGN_OUT) {
            showSignOutDialog()
        }
    }

    /**
     * Returning false from both methods leaves SearchView's default handling in place: it shows
     * suggestions on change and sends the search intent from the searchable info on submit.
     */
    class SearchQueryListener : SearchView.OnQueryTextListener {
        override fun onQueryTextChange(newText: String): Boolean {
            return false
        }

        override fun onQueryTextSubmit(query: String): Boolean {
            return false
        }
    }

    /**
     * Checks the network first. Offline, or with a null or empty URL, it shows the same
     * not-connected toast. Otherwise it opens ShowWebView with the URL under the "url" extra.
     * FLAG_ACTIVITY_NEW_TASK allows the intent to be built from the application context, but the
     * launch happens only through hostActivity, so a detached fragment opens nothing.
     */
    fun openUrl(url: String?, context: Context) {
        if (Engine.getInstance().networkService.isActive) {
            if (url == null || url.isEmpty()) {
                Toast.makeText(context, context.getString(R.string.not_connected), Toast.LENGTH_SHORT).show()
            } else {
                val intent = Intent(context, ShowWebView::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.putExtra("url", url)
                if (hostActivity != null) {
                    hostActivity!!.startActivity(intent)
                }
            }
        } else {
            Toast.makeText(context, context.getString(R.string.not_connected), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


}
