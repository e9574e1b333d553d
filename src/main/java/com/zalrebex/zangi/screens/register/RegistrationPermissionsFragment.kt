/*
 * Shows one registration permission step, contacts or storage, chosen by the screen type passed in
 * the arguments, and moves the flow forward when the continue button is tapped. onCreateView
 * builds the UI, fills its title, image and description from that type, and attaches
 * continueClickListener. The contacts step requests permission, registers the contact observer
 * only if everything was granted, and then goes to the storage step whatever the result. The
 * storage step goes on to the battery-optimization request on API 23+ or straight to ADD_PROFILE
 * on older devices. Navigation goes through screenSwitcher, so setScreenSwitcher must be called
 * before any tap, or taps change nothing.
 */
package com.zalrebex.zangi.screens.register

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.services.impl.ContactService
import com.zalrebex.zangi.core.utils.PermissionHelper
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.ui.RegistrationPermissionFragmentUI
import com.zalrebex.zangi.utils.UIUtils

class RegistrationPermissionsFragment : BaseCallScreenFragment() {
    /**
     * Receives the showScreen calls for the next step. The host sets it through setScreenSwitcher,
     * and the listener reads it back through startRecordVideo.
     */
    private var screenSwitcher: RegisterScreenListener? = null
    private var continueBtn: TextView? = null
    private var titleTextView: TextView? = null
    private var permissionDesc: TextView? = null
    private var imageView: ImageView? = null
    private var registrationScreen: RegistrationActivity.StackEnum? = null
    /**
     * Set from the arguments in onCreateView and read on every continue tap to pick the step. It
     * stays null when there are no arguments, and then a tap falls into the else branch and does
     * nothing.
     */
    private var permissionType: LoginActivity.LoginScreenType? = null
    private var ui: RegistrationPermissionFragmentUI? = null
    private var savedViews: HashMap<Any, Any>? = null

    /**
     * Ties the exemption request started in requestIgnoreBatteryOptimization to its handling in
     * onActivityResult. Any other request code reaching this fragment goes to super instead.
     */
    private val batteryRequestCode = 9417

    /**
     * Each branch handles both ways PermissionHelper can answer, the Boolean that
     * requestPermission returns and its callback. Both ways lead to the same next screen.
     */
    private val continueClickListener = object : View.OnClickListener {
        override fun onClick(view: View?) {
            when (permissionType) {
                LoginActivity.LoginScreenType.CONTACTS_PERMISSION -> {
                    if (PermissionHelper.requestPermission(
                            context,
                            1016,
                            object : PermissionHelper.PermissionCallback {
                                override fun onResult(results: ArrayList<Pair<String, Boolean>>?, allGranted: Boolean) {
                                    if (allGranted) {
                                        // The cast assumes the engine's connectionService is a
                                        // ContactService. Any other type throws
                                        // ClassCastException.
                                        val contactService = Engine.getInstance().connectionService
                                                as ContactService
                                        contactService.registerContactObserver()
                                    }
                                    // Runs whether or not the permission was granted. A refusal
                                    // only skips the observer registration and does not block the
                                    // flow.
                                    startRecordVideo()?.showScreen(LoginActivity.LoginScreenType.STORAGE_PERMISSION)
                                }
                            }
                        )
                    ) {
                        // A true return moves on directly, without the observer registration that
                        // the callback performs.
                        startRecordVideo()?.showScreen(LoginActivity.LoginScreenType.STORAGE_PERMISSION)
                    }
                }

                LoginActivity.LoginScreenType.STORAGE_PERMISSION -> {
                    if (PermissionHelper.requestPermission(
                            context,
                            1007,
                            object : PermissionHelper.PermissionCallback {
                                // The results are ignored, so a denied storage permission
                                // continues exactly like a granted one.
                                override fun onResult(results: ArrayList<Pair<String, Boolean>>?, allGranted: Boolean) {
                                    // requestIgnoreBatteryOptimization relies on API 23 (M) calls,
                                    // so older devices skip to the profile screen.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        requestIgnoreBatteryOptimization()
                                    } else {
                                        startRecordVideo()?.showScreen(LoginActivity.LoginScreenType.ADD_PROFILE)
                                    }
                                }
                            }
                        )
                    ) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestIgnoreBatteryOptimization()
                        } else {
                            startRecordVideo()?.showScreen(LoginActivity.LoginScreenType.ADD_PROFILE)
                        }
                    }
                }
                else -> {}
            }
        }
    }
    private val continueNewClickListener = object : View.OnClickListener {
        override fun onClick(view: View?) {
            when (registrationScreen) {
                RegistrationActivity.StackEnum.CONTACTS_PERMISSION_SCREEN -> {
                    if (PermissionHelper.requestPermission(
                            context,
                            1016,
                            object : PermissionHelper.PermissionCallback {
                                override fun onResult(results: ArrayList<Pair<String, Boolean>>?, allGranted: Boolean) {
                                    if (allGranted) {
                                        val contactService = Engine.getInstance().connectionService
                                                as ContactService
                                        contactService.registerContactObserver()
                                    }
                                    (activity as RegistrationActivity).show(RegistrationActivity.StackEnum.STORAGE_PERMISSION_SCREEN)
                                }
                            }
                        )
                    ) {
                        registrationNavigator?.show(RegistrationActivity.StackEnum.STORAGE_PERMISSION_SCREEN)
                    }
                }

                RegistrationActivity.StackEnum.STORAGE_PERMISSION_SCREEN -> {
                    if (PermissionHelper.requestPermission(
                            context,
                            1007,
                            object : PermissionHelper.PermissionCallback {
                                override fun onResult(results: ArrayList<Pair<String, Boolean>>?, allGranted: Boolean) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        requestIgnoreBatteryOptimization()
                                    } else {
                                        registrationNavigator?.show(RegistrationActivity.StackEnum.ADD_PROFILE_SCREEN)
                                    }
                                }
                            }
                        )
                    ) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestIgnoreBatteryOptimization()
                        } else {
                            registrationNavigator?.show(RegistrationActivity.StackEnum.ADD_PROFILE_SCREEN)
                        }
                    }
                }

                RegistrationActivity.StackEnum.AUTO_PIN_SUCCESS_SCREEN -> {
                    if (PermissionHelper.checkPermission(
                            activity,
                            1006,
                            false,
                            null
                        )
                    ) {
                        val contactService = Engine.getInstance().connectionService
                                as ContactService
                        contactService.registerContactObserver()
                        registrationNavigator?.show(RegistrationActivity.StackEnum.ADD_PROFILE_SCREEN)
                    } else {
                        registrationNavigator?.show(RegistrationActivity.StackEnum.CONTACTS_PERMISSION_SCREEN)
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * Null while the fragment is detached. A host that is not a RegistrationActivity makes the
     * cast throw.
     */
    val registrationNavigator: RegistrationNavigator?
        get() = activity as RegistrationActivity?

    // Asks to exempt the app from battery optimizations; otherwise continues to the profile screen
    @SuppressLint("BatteryLife")
    private fun requestIgnoreBatteryOptimization() {
        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
        // The same hardcoded package name is used here and in the exemption check below, so the
        // dialog and the check refer to one app.
        intent.data = Uri.parse("package:com.zalrebex.zangi")

        val pm = MainApplication.getApp().packageManager
        // The class-based getSystemService and isIgnoringBatteryOptimizations both need API 23,
        // which is why every caller checks SDK_INT first.
        val pmService = MainApplication.getApp().getSystemService(PowerManager::class.java)!!

        val already = pmService.isIgnoringBatteryOptimizations("com.zalrebex.zangi")
        // resolveActivity returns null when no activity handles the intent, and launching it then
        // would throw ActivityNotFoundException.
        val resolved = intent.resolveActivity(pm) != null

        // For example, if the app is already exempt (already = true), it goes to ADD_PROFILE at
        // once with no dialog. If it is not exempt and the intent resolves, the system dialog
        // opens, and ADD_PROFILE follows from onActivityResult.
        if (!already && resolved) {
            startActivityForResult(intent, batteryRequestCode)
        } else {
            screenSwitcher?.showScreen(LoginActivity.LoginScreenType.ADD_PROFILE)
        }
    }

    /**
     * Returns the listener set through setScreenSwitcher. The continue listener navigates through
     * it, so a null value ends the tap without a screen change.
     */
    fun startRecordVideo(): RegisterScreenListener? {
        return screenSwitcher
    }

    fun setScreenSwitcher(screenSwitcher: RegisterScreenListener?) {
        this.screenSwitcher = screenSwitcher
    }

    /**
     * The null-checked calls make this do nothing before onCreateView has bound the views.
     */
    fun showPermissionInfo(title: String, imageResourceId: Int, description: String) {
        this.titleTextView?.text = title
        this.imageView?.setImageResource(imageResourceId)
        this.permissionDesc?.text = description
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any resultCode leads to ADD_PROFILE, so declining the exemption does not stop
        // registration.
        if (requestCode == batteryRequestCode) {
            screenSwitcher?.showScreen(LoginActivity.LoginScreenType.ADD_PROFILE)
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without an attached context, the UI is built with the application context instead.
        if (context != null) {
            ui = RegistrationPermissionFragmentUI(context!!)
        } else {
            ui = RegistrationPermissionFragmentUI(MainApplication.getApp())
        }
        titleTextView = ui?.titleTextView
        continueBtn = ui?.continueBtn
        permissionDesc = ui?.permissionDesc
        imageView = ui?.imageView
        // Only continueClickListener is attached, so what a tap does follows permissionType, which
        // is set just below.
        continueBtn?.setOnClickListener(continueClickListener)

        UIUtils.setViewEnabledTint(
            continueBtn,
            activity,
            R.color.app_main_color,
            R.color.app_main_color_transparent_50
        )

        val bundle = arguments
        if (bundle != null) {
            // The bundle must hold a LoginScreenType under exactly this key. If the value is
            // missing, the non-null cast throws.
            permissionType = bundle.getSerializable("reg_permisison_id") as LoginActivity.LoginScreenType
            // Any other screen type leaves the title, image and description unset.
            when (permissionType) {
                LoginActivity.LoginScreenType.CONTACTS_PERMISSION -> {
                    val text = resources.getString(R.string.permission_contact_title)
                    val permissionDesc = resources.getString(R.string.permission_contact)
                    showPermissionInfo(text, R.drawable.ic_contacts_permission, permissionDesc)
                }

                LoginActivity.LoginScreenType.STORAGE_PERMISSION -> {
                    val text = resources.getString(R.string.permission_storage_title)
                    val permissionDesc = resources.getString(R.string.permission_storage)
                    showPermissionInfo(text, R.drawable.ic_storage_permission, permissionDesc)
                }
                else -> {}
            }
        }

        return ui
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Repositions the root on every layout change by setting its y to ui.heightView. The !!
        // throws if heightView is null at that moment.
        ui?.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View?,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                ui?.let {
                    it.y = (ui?.heightView)!!.toFloat()
                }
            }
        })
    }

    fun startTakePhoto() {
        savedViews?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears savedViews after the view is torn down. It does nothing while savedViews is null.
        startTakePhoto()
    }

    companion object {
        val tag = "RegistrationPermissionsFragment"
    }
}
