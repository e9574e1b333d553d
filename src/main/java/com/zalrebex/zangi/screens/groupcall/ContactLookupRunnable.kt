/*
 * Checks a typed number or email against the server and turns the answer into one UI step posted
 * to the main handler: not connected, invalid input, blocked, not registered, or contact added.
 * The progress overlay is hidden first, once the request returns. On success it builds a
 * ContactNumber, stores or refreshes the matching profile, and passes it to ContactAddedRunnable.
 * That runnable, like the others, reaches the presenter and ref through this instance.
 */
package com.zalrebex.zangi.screens.groupcall

import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.model.http.ResultBody
import com.zalrebex.zangi.core.services.impl.HttpRequestService
import com.zalrebex.zangi.core.services.impl.ProfileService
import kotlin.jvm.internal.Ref

/**
 * Performs a network request and
 * creates model class instances from returned data
 */
@Suppress("DEPRECATION")
internal class ContactLookupRunnable(val presenter: ConferenceCallPresenter, val query: String?,
                                     val ref: Ref.ObjectRef<String>)
    : Runnable {
    override fun run() {
        val byEmail: Boolean
        val inputs = ArrayList<String>()
        val emailList = ArrayList<String>()
        // A non-null query means a number search; otherwise the email in ref.element is sent, so
        // only one list gets an entry.
        if (query != null){
            inputs.add(query)
            byEmail = false
        } else {
            emailList.add(ref.element)
            byEmail = true
        }
        val resultBodyList = HttpRequestService.getInstance().checkUser(emailList, inputs, false)
        // Posted before the result is checked so the spinner clears on every returned outcome.
        MainApplication.getMainHandler().post(HideProgressRunnable(this))
        if (resultBodyList == null || !resultBodyList.isOk()) {
            MainApplication.getMainHandler().post(NotConnectedToastRunnable(this))
            return
        }
        // Index 0 is read here only for a non-empty list; an empty list reaches the size check
        // below.
        if (resultBodyList.message == "INVALID" || ((resultBodyList.body as List<ResultBody>).isNotEmpty() && (resultBodyList.body as List<ResultBody>)[0].profileInfo == null)) {
            MainApplication.getMainHandler().post(InvalidInputToastRunnable(this, emailList))
            return
        }
        // An ok response with an empty body ends in the not-registered toast.
        if ((resultBodyList.body as List<ResultBody>).size > 0) {
            // Email lookups take number and fullNumber from the first result's username; number
            // lookups keep ref.element and query.
            val userNumber = byEmail
            val hex = Engine.getInstance().callService.getBlockedNumber(if (userNumber) emailList[0] else inputs[0])
            // Any non-null result means the input is blocked, and nothing is added.
            if (hex != null) {
                MainApplication.getMainHandler().post(BlockedNumberToastRunnable(this))
                return
            }
            val number = ContactNumber()
            if (userNumber) {
                number.number = (resultBodyList.body as List<ResultBody>)[0].username
                number.email = ref.element
                number.fullNumber = (resultBodyList.body as List<ResultBody>)[0].username
            } else {
                number.number = ref.element
                number.fullNumber = query
            }
            number.setInternal(true)
            if ((resultBodyList.body as List<ResultBody>)[0].profileInfo != null) {
                val profileInfo = (resultBodyList.body as List<ResultBody>)[0].profileInfo
                val info = Profile()
                info.firstName = profileInfo.firstName
                info.lastName = profileInfo.lastName
                info.img = profileInfo.imageHash
                val profile = ZangiEngine.getInstance().transportService.getProfile(number.fullNumber)
                // With no stored profile the new one is saved with state 2; otherwise it is
                // updated only when the names differ, and its avatar is saved only for a new
                // non-null image hash.
                if (profile == null) {
                    info.state = 2
                    ZangiEngine.getInstance().transportService.saveProfile(info, number.fullNumber)
                    ProfileService.getInstance().saveProfile(info, number.fullNumber,
                            "avatar")
                } else {
                    if (info.displayName != profile.firstName || info.lastName != profile.lastName) {
                        info.state = 2
                        ZangiEngine.getInstance().transportService.updateProfile(info, number.fullNumber)
                    }
                    if (profile.img == null) {
                        profile.img = ""
                    }
                    if (info.img != null && info.img != profile.img) {
                        ProfileService.getInstance().saveProfile(info, number.fullNumber,
                                "avatar")
                    }
                }
                number.profile = info
            }
            MainApplication.getMainHandler().post(ContactAddedRunnable(this, number))
        } else MainApplication.getMainHandler().post(NotZangiNumberToastRunnable(this))
    }
}
