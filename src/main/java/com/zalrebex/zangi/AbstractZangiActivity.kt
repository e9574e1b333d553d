package com.zalrebex.zangi

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.zalrebex.zangi.addcontact.AddContact
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.ContactInfoActivity

/**
 * Base of the app's activities, with the engine services they reach and the starters of the
 * contact screens.
 */
abstract class AbstractZangiActivity : AppCompatActivity() {

    /**
     * These are functions, not cached values, so each call reads the instance current at that
     * moment. Java callers reach them as static methods.
     */
    companion object {
        @JvmStatic fun getEngine() = Engine.getInstance()
        @JvmStatic fun getConfigurationService() = BaseCallScreenFragment.getConfigurationService()
        @JvmStatic fun getScreenService() = BaseCallScreenFragment.getScreenService()
        @JvmStatic fun getContactService() = BaseCallScreenFragment.getContactManager()
        @JvmStatic fun getStorageService() = Engine.getInstance().storageService

        /**
         * The JVM name is changed because the property's default getter would clash with
         * getScreenService() above.
         */
        @get:JvmName("screenServiceProperty")
        val screenService get() = getScreenService()

        /** Sends the app to the background, as the home button does. */
        @JvmStatic
        fun goToBackground() {
            val intent = Intent(Intent.ACTION_MAIN)
            intent.addCategory(Intent.CATEGORY_HOME)
            // NEW_TASK is required because the application context is not an activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            MainApplication.context.startActivity(intent)
        }

        @JvmStatic
        fun startContactInfoACtivity(context: Context?, screenFlag: Boolean) {
            val ctx = context ?: MainApplication.context
            val intent = Intent(ctx, ContactInfoActivity::class.java)
            intent.putExtra("Screen_flag", screenFlag)
            // A context that is not an activity can only start an activity in a new task. An
            // activity starts it in its own task.
            if (ctx !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(intent)
        }

        @JvmStatic
        fun startAddContactActivity(context: Context?, screenFlag: Boolean) =
            startAddContactActivity(context, null, null, null, screenFlag)

        /**
         * Overloads are told apart by the last argument: a Boolean is the screen flag and an Int
         * is a request code.
         */
        @JvmStatic
        fun startAddContactActivity(context: Context?, number: String?, name: String?, photoUri: String?) =
            startAddContactActivity(context, number, name, photoUri, false)

        /** Opens the add-contact screen for a result with the given request code. */
        @JvmStatic
        fun startAddContactActivity(context: Context?, number: String?, name: String?, photoUri: String?, requestCode: Int) {
            // The screen flag is always false here. With no activity, no result can come back, so
            // the intent is started as a plain new task.
            val intent = addContactIntent(context ?: MainApplication.context, number, name, photoUri, false)
            if (context is Activity) context.startActivityForResult(intent, requestCode)
            else MainApplication.context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }

        @JvmStatic
        fun startAddContactActivity(context: Context?, number: String?, name: String?, photoUri: String?, screenFlag: Boolean) {
            val ctx = context ?: MainApplication.context
            val intent = addContactIntent(ctx, number, name, photoUri, screenFlag)
            if (ctx !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(intent)
        }

        /**
         * The extras are put even when null, so AddContact always finds the keys, though possibly
         * with null values.
         */
        private fun addContactIntent(context: Context, number: String?, name: String?, photoUri: String?, screenFlag: Boolean): Intent {
            val intent = Intent(context, AddContact::class.java)
            intent.putExtra("Screen_flag", screenFlag)
            intent.putExtra("com.zalrebex.sociosnetwork.NUMBER", number)
            intent.putExtra("com.zalrebex.sociosnetwork.NAME", name)
            intent.putExtra("com.zalrebex.sociosnetwork.PHOTO_URI", photoUri)
            return intent
        }
    }
}
