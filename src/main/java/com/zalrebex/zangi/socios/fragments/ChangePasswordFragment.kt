/*
 * Lets a signed-in user set a new password from a confirm action in the options menu, then shows
 * whether the server accepted it. onCreateView builds the password view and turns on the options
 * menu. Picking confirm checks the network and calls submitPasswordChange, which runs three checks
 * in order: length, no spaces, then matching entries. Only after all three pass does it call
 * setPassword on the socios service. The callback's getResult shows a progress dialog, and
 * handleResult closes it and shows a success or error dialog. The password and confirmPassword
 * fields are written only by validatePasswordFields, so the space check must run after it.
 */
package com.zalrebex.zangi.socios.fragments

import android.content.res.Resources
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.interfaces.ResultCallback
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.screens.BaseScreen
import com.zalrebex.zangi.socios.screens.SCChangePasswordViaNikeNameView
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.utils.ProgressDialogHelper

class ChangePasswordFragment : BaseScreen() {
    /**
     * Created in onCreateView; every access uses safe calls, so before that the editor text reads
     * as the string "null".
     */
    private var passwordView: SCChangePasswordViaNikeNameView? = null
    /**
     * Set only after the length check passes; hasNoSpaces reads it, and it is the value sent to
     * setPassword.
     */
    private var password: String? = null
    private var confirmPassword: String? = null

    /**
     * Checks the password, then the confirmation; the first one holding a space shows the dialog
     * and returns false.
     */
    private fun hasNoSpaces(): Boolean {
        if (password?.contains(" ") == true && activity != null) {
            DialogUtils.showMessageDialog(activity, R.string.space_is_not_allowed, true)
            return false
        }
        if (confirmPassword?.contains(" ") == true && activity != null) {
            DialogUtils.showMessageDialog(activity, R.string.space_is_not_allowed, true)
            return false
        }
        return true
    }

    /**
     * Example: "abcde" (5 chars) and "" return false, "abcdef" (6 chars) returns true.
     */
    private fun isPasswordLongEnough(password: String): Boolean {
        return !TextUtils.isEmpty(password) && password.length >= 6
    }

    /**
     * Each field shows the same short-password toast on failure. A field is stored only after its
     * own check passes, so a short confirmation still leaves password updated.
     */
    private fun validatePasswordFields(): Boolean {
        // Validate password field
        val password = passwordView?.passwordEditText?.text
        // A null view or editor makes toString() give "null", whose 4 characters fail the
        // 6-character minimum.
        if (isPasswordLongEnough(password.toString()) == false) {
            showCustomToast(context, context?.getString(R.string.sc_short_password))
            return false
        }
        this.password = passwordView?.passwordEditText?.text.toString()

        // Validate confirm password field
        val confirmPassword = passwordView?.confirmPasswordEditText?.text
        if (isPasswordLongEnough(confirmPassword.toString()) == false) {
            showCustomToast(context, context?.getString(R.string.sc_short_password))
            return false
        }
        this.confirmPassword = passwordView?.confirmPasswordEditText?.text.toString()

        return true
    }

    /**
     * Compares the live editor text, not the stored fields, though both hold the same text right
     * after validation.
     */
    private fun passwordsMatch(): Boolean {
        return passwordView?.passwordEditText?.text.toString() == passwordView?.confirmPasswordEditText?.text.toString()
    }

    /**
     * Each failed check shows its own message and returns before any request is made.
     */
    private fun submitPasswordChange() {
        if (!validatePasswordFields()) return
        if (!hasNoSpaces()) return
        if (!passwordsMatch()) {
            DialogUtils.showMessageDialog(activity, R.string.password_do_not_match, true)
            return
        }
        BaseScreen.getSociosService().setPassword(password, object : ResultCallback {
            override fun getResult(): Any? {
                // If the resource lookup throws, the error is logged and the dialog shows an empty
                // message.
                var message = ""
                try {
                    message = resources.getString(R.string.progress_text_register_login)
                } catch (e: IllegalStateException) {
                    Logger.error("TAG", e.message)
                } catch (e: Resources.NotFoundException) {
                    Logger.error("TAG", e.message)
                }
                ProgressDialogHelper.showProgress(activity, "", message, true)
                return null
            }

            override fun handleResult(result: ServiceResult<*>?): Any? {
                // A null result is handled as a server error, the same as a result that is not ok.
                if (result != null) {
                    if (activity != null && !activity!!.isFinishing) {
                        ProgressDialogHelper.dismissProgressDialog()
                    }
                    if (result.isOk) {
                        DialogUtils.showMessageDialog(context, R.string.password_successfully_changed, true)
                    } else {
                        DialogUtils.showMessageDialog(context, R.string.not_connected_server_error, true)
                    }
                } else {
                    ProgressDialogHelper.dismissProgressDialog()
                    DialogUtils.showMessageDialog(context, R.string.not_connected_server_error, true)
                }

                return null
            }
        })
    }


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.sc_change_password_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        passwordView = SCChangePasswordViaNikeNameView(context ?: MainApplication.getMainContext())
        // Without this, onCreateOptionsMenu is not called and the confirm item never appears.
        setHasOptionsMenu(true)
        return passwordView
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.confirm -> {
                if (!isNetworkConnected()) {
                    showAlertDialog(R.string.not_connected)
                } else {
                    submitPasswordChange()
                }
            }
        }
        // The confirm item is handled above, but the returned value still comes from the base
        // class.
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
