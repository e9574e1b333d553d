/*
 * Lets the user pick phone, email or Google sign-in. SignInScreenView reports taps through the
 * SignInListener methods: phone and email switch screens through screenSwitcher, and Google
 * launches the sign-in intent from a client built in onCreateView. onActivityResult reads the
 * Google account from the returned intent and logs the status code when sign-in fails.
 * onCreateView must run before onGoogleClicked, because the client is created there.
 */
package com.zalrebex.zangi.screens.register

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task

class SignInFragment : BaseCallScreenFragment(), SignInListener {
    private var screenSwitcher: RegisterScreenListener? = null
    /**
     * Stays 0. The same value tags the Google sign-in launch and is matched in onActivityResult.
     */
    private var googleSignInRequestCode = 0
    private var googleSignInClient: GoogleSignInClient? = null
    private var savedViews: HashMap<Any,Any>? = null
    fun setScreenSwitcher(screenSwitcher: RegisterScreenListener?) {
        this.screenSwitcher = screenSwitcher
    }

    override fun onEmailClicked() {
        screenSwitcher?.showScreen(LoginActivity.LoginScreenType.Email)
    }

    override fun onGoogleClicked() {
        // Until onCreateView sets googleSignInClient, this intent is null.
        val signInIntent = googleSignInClient?.signInIntent
        startActivityForResult(signInIntent, googleSignInRequestCode)
    }

    override fun onPhoneClicked() {
        screenSwitcher?.showScreen(LoginActivity.LoginScreenType.Phone)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == googleSignInRequestCode) {
            // getResult throws ApiException when sign-in did not succeed, and the catch below logs
            // its status code.
            val task: Task<GoogleSignInAccount> = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                val account = task.getResult(ApiException::class.java)
                if (account != null) {
                    account.idToken
                }
            } catch (e: ApiException) {
                Logger.warning(TAG,  "signInResult:failed code=" + e.statusCode)

            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val ui = SignInScreenView(context!!, this)
        if (context != null) {
            // Asks for an ID token and the email address on top of the default sign-in fields.
            val gso: GoogleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail().build()
            googleSignInClient = GoogleSignIn.getClient(context!!, gso)
        }
        return ui
    }

    override fun onStart() {
        // getLastSignedInAccount returns null when nobody has signed in, so nothing is logged
        // then.
        val account: GoogleSignInAccount? = GoogleSignIn.getLastSignedInAccount(context)
        account?.let {
            Logger.info("sssssssssss", "account  ======== $it")
        }
        super.onStart()
    }
    fun startTakePhoto() {
        savedViews?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        startTakePhoto()
    }

    companion object {
        /**
         * Readable from anywhere, but assignable only inside this class.
         */
        var TAG: String = "SignInScreen"
            private set
    }

}
