package com.zalrebex.zangi.screens.register

import android.content.DialogInterface
import android.content.res.Resources
import android.view.View
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.core.interfaces.ResultCallback
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.utils.ProgressDialogHelper

class EnterPinFragment {
    private class VerifyCallback(
            val fragment: EnterPinFragment,
            private val withProgress: Boolean,
            val pinStage: PinStage) : ResultCallback {
        override fun getResult(): Any? {
            var progressText = ""
            // Resource lookup may throw when the fragment is not attached; the progress text then
            // stays empty and the request still proceeds.
            try {
                progressText = fragment.resources.getString(R.string.progress_text_get_verify)
            } catch (e: IllegalStateException) {
                Logger.error(fragment.TAG, e.message)
            } catch (e: Resources.NotFoundException) {
                Logger.error(fragment.TAG, e.message)
            }

            // The progress dialog is only shown while the host activity exists and is not
            // finishing, because showing a dialog on a finishing activity can fail.
            if (withProgress && fragment.registrationActivity != null && !fragment.registrationActivity!!.isFinishing) {
                ProgressDialogHelper.showProgress(fragment.registrationActivity, "", progressText, true)
            }
            // The verify countdown is cancelled before each request, so a new countdown is only
            // started after an accepted response.
            cancelVerifyTimerFor(fragment)
            Logger.info(fragment.TAG, "REGISTRATION getVerify() onPreExecute")
            return null
        }

        override fun handleResult(serviceResult: ServiceResult<*>?): Any? {
            Logger.info(fragment.TAG, "REGISTRATION getVerify() onPostExecute")
            if (withProgress) {
                ProgressDialogHelper.dismissProgressDialog()
            }

            if (serviceResult != null) {
                if (serviceResult.isOk) {
                    // An OK response whose body is "INVALID" means the number was rejected; the
                    // state is not saved and no countdown starts.
                    if (serviceResult.body != null && serviceResult.body.equals("INVALID")) {
                        if (fragment.registrationActivity != null && !fragment.registrationActivity!!.isFinishing) {
                            showInvalidNumberDialog(fragment)
                        }
                    } else {
                        // The host's registration fields are saved only after a successful verify,
                        // so a restored screen resumes with the same data.
                        setSavedState(fragment,
                                RegistrationObject(
                                        fragment.registrationHost?.userNumber,
                                        fragment.registrationHost?.userEmail,
                                        fragment.registrationHost?.userID,
                                        fragment.registrationHost?.countryCode,
                                        fragment.registrationHost?.countryIso,
                                        fragment.registrationHost?.isNewUser,
                                        fragment.registrationHost?.countryName
                                )
                        )
                        startCountdownFor(fragment, pinStage)
                    }

                } else if (serviceResult.message.equals("daily limit reached", true) || serviceResult.message.equals("Attempt limit reached", true)) {
                    // Both limit messages are matched ignoring case and lead to the limit state
                    // with a zero countdown; any other failure message is ignored here.
                    showPinStateFor(fragment, PinStage.PIN_LIMIT_REACHED, 0)
                    val textView = fragment.tooManyAttemptsText
                    textView!!.visibility = View.VISIBLE
                }
            } else {
                // no response at all: offer to retry the request
                val retryClickListener = RetryClickListener(this)
                if (fragment.registrationActivity != null) {
                    DialogUtils.showPositiveDialog(fragment.registrationActivity, R.string.titel_zangi, R.string.not_connected,
                            R.string.button_try_again, retryClickListener, true)
                }
            }
            return null
        }

    }
//<editor-fold desc="callback">

    private class RetryClickListener(
            private val verifyCallback: VerifyCallback) : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            requestPinFor(verifyCallback.fragment, verifyCallback.pinStage, true)
        }
    }

    /**
     * Stateless, so one shared instance serves every dialog.
     */
    private object DismissClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }

    }
//</editor-fold>

}
