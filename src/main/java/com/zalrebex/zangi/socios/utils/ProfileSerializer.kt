/*
 * Converts the user's own stored profile into a JSON upload body, and turns a server profile
 * response back into a stored profile. buildProfileJson reads the current profile and fills a
 * nested bean with name, language, country, focus, gender, id-list and business sections, setting
 * each to null when it has no data. It then adds optional social links and serializes everything
 * with nulls kept. fromRequest runs the reverse mapping: it splits incoming id lists by numeric
 * range into saved additional field records, applies social links, syncs media files and saves the
 * profile. Both paths rely on the engine singleton's profile and transport services.
 */
package com.zalrebex.zangi.socios.utils

import android.content.Intent
import android.text.TextUtils
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.FileWorker.FileTransferBean
import com.zalrebex.zangi.core.model.contact.AdditionalProfileField
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.model.http.Business
import com.zalrebex.zangi.core.model.http.MediaModel
import com.zalrebex.zangi.core.model.http.ProfileBean
import com.zalrebex.zangi.core.model.http.ProfileRecuestObject
import com.zalrebex.zangi.core.model.http.SCAboutObject
import com.zalrebex.zangi.core.model.http.SCFocusObject
import com.zalrebex.zangi.core.model.http.SCLangAndCountryObject
import com.zalrebex.zangi.core.model.http.SCLangObject
import com.zalrebex.zangi.core.model.http.SCNameObject
import com.zalrebex.zangi.core.model.http.SCObjectContainIdsList
import com.zalrebex.zangi.core.model.http.SCOnliIdObject
import com.zalrebex.zangi.core.model.http.SocialLink
import com.zalrebex.zangi.core.model.http.User
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.profilemedia.ProfileMediaFacade
import com.zalrebex.zangi.utils.AppUtils
import com.google.gson.GsonBuilder

/**
 * Handles building JSON for profile uploads and parsing profile responses.
 */
class ProfileSerializer {

    /**
     * Every member lives in the companion, so callers use the class statically. The class keeps no
     * state of its own; all shared state sits in the engine's services.
     */
    companion object {

        /**
         * The value read here is never stored. The block only makes that lookup happen once, the
         * first time the companion is used.
         */
        init {
            // Reads the current profile once when the class is loaded
            ZangiEngine.getInstance().zangiProfileService.myProfile
        }

        /**
         * Builds the upload JSON from the profile service's current profile. A section is attached
         * only when it carries data and is otherwise set to null. Because nulls are serialized,
         * the output still contains each such key with an explicit null. When omitSocialLinks is
         * true, the socialLinks key is written as null whatever the profile holds.
         */
        fun buildProfileJson(omitSocialLinks: Boolean): String {
            val profile = ZangiEngine.getInstance().zangiProfileService.myProfile

            val bean = ProfileBean()
            bean.business = Business()
            bean.user = User()

            // Both values stay null when the profile service has no profile, and they are then
            // serialized as JSON nulls.
            bean.nickname = profile?.nickName
            bean.number = profile?.key

            // Holds exactly two keys, "profile" and "socialLinks", which become the top-level JSON
            // object.
            val root = HashMap<String, Any?>()

            // name
            val nameObj = SCNameObject()
            nameObj.lastname = profile?.lastName ?: ""
            nameObj.firstname = profile?.firstName ?: ""
            // One privacy flag covers the whole name. It is true when either the first-name or the
            // last-name flag equals 1.
            nameObj.isPrivate = profile?.privateFirstName == 1 || profile?.privateLastName == 1
            bean.user?.name = nameObj

            // language
            if (TextUtils.isEmpty(profile?.languages)) {
                bean.user?.language = null
            } else {
                val langObj = SCLangObject()
                var languages = ArrayList<String>()
                if (!TextUtils.isEmpty(profile?.languages)) {
                    if (profile?.languages?.contains(",") == true) {
                        languages = profile.languages?.split(",") as ArrayList<String>
                    } else {
                        languages.add(profile?.languages!!)
                    }
                }
                langObj.other = profile?.otherLanguages
                langObj.codes = languages
                langObj.isPrivate = profile?.privateLanguages == 1
                if (langObj.codes.isEmpty()) {
                    bean.user?.language = null
                } else {
                    bean.user?.language = langObj
                }
            }

            // country
            if (TextUtils.isEmpty(profile?.country)) {
                bean.user?.country = null
            } else {
                val countryObj = SCLangAndCountryObject()
                // The single stored country is sent as a one-element code list; fromRequest reads
                // back only the first element.
                countryObj.codes.add(profile.country ?: "")
                countryObj.isPrivate = profile.privateCountry == 1
                bean.user?.country = countryObj
            }

            // focus
            val focusObj = SCFocusObject()
            focusObj.focus = profile?.description
            focusObj.isPrivate = profile?.privateDescription == 1
            // The focus section is dropped when the description is null or empty, even if its
            // privacy flag is set.
            if (TextUtils.isEmpty(focusObj.focus)) {
                bean.user?.focus = null
            } else {
                bean.user?.focus = focusObj
            }

            // gender
            if (profile?.gender == null || profile?.gender != -1) {
                val genderObj = SCOnliIdObject()
                genderObj.ids?.add(profile?.gender ?: 0)
                genderObj.isPrivate = profile?.privateGender == 1
                if (genderObj.ids?.isEmpty() != true) {
                    bean.user?.gender = genderObj
                } else {
                    bean.user?.gender = null
                }
            } else {
                bean.user?.gender = null
            }

            // status
            val statusObj = SCObjectContainIdsList()
            statusObj.isPrivate = profile?.privateStatus == 1
            // The stored status ids are resolved through the transport service into field records.
            // applyFieldsTo then copies their types into ids and their last non-empty other text
            // into other.
            if (TextUtils.isEmpty(profile?.businessStatusIds)) {
                bean.user?.status = null
            } else {
                val statusFields = ZangiEngine.getInstance().transportService
                    .getAdditionalProfileFields(profile?.businessStatusIds)
                applyFieldsTo(statusFields, statusObj)
                bean.user?.status = statusObj
            }

            // lookingfor
            val lookingObj = SCObjectContainIdsList()
            // Joins the three stored id strings with commas so they resolve in one call. For
            // example, parents "1,2", services "120" and products "130" give "1,2,120,130".
            val lookingRaw = buildString {
                append(profile?.businessWhatAreYouLookingParentsIds).append(",")
                append(profile?.businessWhatAreYouLookingServicesIds).append(",")
                append(profile?.businessWhatAreYouLookingProductsIds)
            }
            lookingObj.ids = fetchTypes(lookingRaw)
            lookingObj.other = firstOtherValue(
                ZangiEngine.getInstance().transportService
                    .getAdditionalProfileFields(profile?.businessWhatAreYouLookingParentsIds)
            )
            lookingObj.other = ""
            // Privacy is copied as a boolean from the stored int flag; only the value 1 counts as
            // private.
            lookingObj.isPrivate = profile?.privateWhatAreYouLooking == 1
            // fetchTypes always returns a list, so the section is attached exactly when at least
            // one type id resolved.
            if (lookingObj.ids?.isEmpty() != true) {
                bean.user?.lookingfor = lookingObj
            } else {
                bean.user?.lookingfor = null
            }

            // offer
            val offerObj = SCObjectContainIdsList()
            // Same three-part join as lookingfor, but the other text is always empty here, so free
            // text is not sent for offers.
            val offerRaw = buildString {
                append(profile?.businessWhatDoYouHaveOfferParentsIds).append(",")
                append(profile?.businessWhatDoYouHaveOfferServicesIds).append(",")
                append(profile?.businessWhatDoYouHaveOfferProductsIds)
            }
            offerObj.ids = fetchTypes(offerRaw)
            offerObj.other = ""
            offerObj.isPrivate = profile?.privateWhatDoYouOffer == 1
            if (offerObj.ids?.isEmpty() != true) {
                bean.user?.offer = offerObj
            } else {
                bean.user?.offer = null
            }

            // hobbies
            val hobbiesObj = SCObjectContainIdsList()
            // Hobbies come from a single id string, and their other text is taken from the fields
            // resolved from that same string.
            hobbiesObj.ids = fetchTypes(profile?.businessHobbiesIds)
            hobbiesObj.other = firstOtherValue(
                ZangiEngine.getInstance().transportService
                    .getAdditionalProfileFields(profile?.businessHobbiesIds)
            )
            hobbiesObj.isPrivate = profile?.privateHobbies == 1
            if (hobbiesObj.ids?.isEmpty() != true) {
                bean.user?.hobbies = hobbiesObj
            } else {
                bean.user?.hobbies = null
            }

            // industry
            val industryObj = SCObjectContainIdsList()
            // Industry combines parent and service ids, but its other text comes only from the
            // fields resolved from the service ids.
            val industryRaw = buildString {
                append(profile?.businessIndustryIds).append(",")
                append(profile?.businessIndustryServicesIds)
            }
            industryObj.ids = fetchTypes(industryRaw)
            industryObj.other = firstOtherValue(
                ZangiEngine.getInstance().transportService
                    .getAdditionalProfileFields(profile?.businessIndustryServicesIds)
            )
            industryObj.isPrivate = profile?.privateBussinesIndustry == 1
            if (industryObj.ids?.isEmpty() != true) {
                bean.business?.industry = industryObj
            } else {
                bean.business?.industry = null
            }

            // business about
            if (!TextUtils.isEmpty(profile?.expertise) || !TextUtils.isEmpty(profile?.companyName)) {
                val aboutObj = SCAboutObject()
                aboutObj.expertise = profile?.expertise ?: ""
                // A company string "A,B" becomes [A, B]; fromRequest joins the list back with
                // commas.
                if (profile?.companyName?.contains(",") == true) {
                    aboutObj.companies.addAll(profile.companyName?.split(",") as ArrayList<String>)
                } else {
                    aboutObj.companies.add(profile?.companyName ?: "")
                }
                aboutObj.isPrivate = profile?.privateWhatIsBusines == 1
                bean.business?.about = aboutObj
            } else {
                bean.business?.about = null
            }

            // business income
            val incomeObj = SCOnliIdObject()
            // The income string must be a single whole number. toInt throws NumberFormatException
            // otherwise, for example on "3,4", and that aborts the whole build.
            if (!TextUtils.isEmpty(profile?.businessIncomeIds)) {
                incomeObj.ids?.add(profile.businessIncomeIds.toInt())
            }
            incomeObj.isPrivate = profile?.privateIncome == 1
            if (incomeObj.ids?.isEmpty() != true) {
                bean.business?.income = incomeObj
            } else {
                bean.business?.income = null
            }

            // business job
            val jobObj = SCOnliIdObject()
            // Same single-id rule as income; non-numeric text throws NumberFormatException.
            if (!TextUtils.isEmpty(profile.businessJobIds)) {
                jobObj.ids?.add(profile.businessJobIds.toInt())
            }
            jobObj.isPrivate = profile.privateBussinessJob == 1
            if (jobObj.ids?.isEmpty() != true) {
                bean.business?.joblevel = jobObj
            } else {
                bean.business?.joblevel = null
            }

            root["profile"] = bean

            if (omitSocialLinks) {
                root["socialLinks"] = null
            } else {
                // Each non-empty link is added with a fixed id from 0 to 5. applySocialLinks maps
                // those same ids back to the same profile fields, so the two lists must stay in
                // step.
                val links = mutableListOf<SocialLink>()
                if (!TextUtils.isEmpty(profile.profileFaceBookLink)) {
                    val fb = SocialLink()
                    fb.id = 0
                    fb.url = profile.profileFaceBookLink
                    fb.isPrivate = profile.privateProfileFaceBookLink == 1
                    links.add(fb)
                }
                if (!TextUtils.isEmpty(profile.profileInstagramLink)) {
                    val ig = SocialLink()
                    ig.id = 1
                    ig.url = profile.profileInstagramLink
                    ig.isPrivate = profile.privateProfileInstagramLink == 1
                    links.add(ig)
                }
                if (!TextUtils.isEmpty(profile.profileLinkedinLink)) {
                    val li = SocialLink()
                    li.id = 2
                    li.url = profile.profileLinkedinLink
                    li.isPrivate = profile.privateProfileLinkedinLink == 1
                    links.add(li)
                }
                if (!TextUtils.isEmpty(profile.profileSnapChatLink)) {
                    val sc = SocialLink()
                    sc.id = 3
                    sc.url = profile.profileSnapChatLink
                    sc.isPrivate = profile.privateProfileSnapChatLink == 1
                    links.add(sc)
                }
                if (!TextUtils.isEmpty(profile.profileTwitterLink)) {
                    val tw = SocialLink()
                    tw.id = 4
                    tw.url = profile.profileTwitterLink
                    tw.isPrivate = profile.privateProfileTwitterLink == 1
                    links.add(tw)
                }
                if (!TextUtils.isEmpty(profile.profileTikTokLink)) {
                    val tt = SocialLink()
                    tt.id = 5
                    tt.url = profile.profileTikTokLink
                    tt.isPrivate = profile.privateProfileTikTokLink == 1
                    links.add(tt)
                }

                // An empty link list is sent as null, not as an empty JSON array.
                if (links.isEmpty()) {
                    root["socialLinks"] = null
                } else {
                    root["socialLinks"] = links
                }
            }

            val gson = GsonBuilder()
            // Without serializeNulls, Gson would leave out every key whose value is null. Keeping
            // them makes each cleared section an explicit null in the upload.
            gson.serializeNulls()
            val json = gson.create().toJson(root)
            Logger.info("pfdev", "-----                   $json")
            return json
        }

        /**
         * Builds a Profile from a server response and saves it under the response's number. Along
         * the way it saves derived additional field records, downloads or deletes media, and may
         * trigger an avatar update. It returns null, before touching any service, when the
         * response has no profile bean.
         */
        fun fromRequest(profileRecuestObject: ProfileRecuestObject): Profile? {
            val profile = Profile()

            val bean = profileRecuestObject.profile
            val socialLinks = profileRecuestObject.socialLinks
            val mediaList = profileRecuestObject.mediaList
            // The media count starts at the list size, and processMedia lowers it by one for each
            // entry that is not usable media.
            profile.profileMediaCount = mediaList?.size ?: 0

            if (bean == null) return null

            val name = bean.user?.name
            profile.lastName = name?.lastname
            profile.firstName = name?.firstname
            // Both name flags get the same value, because the upload format carries one privacy
            // flag for the whole name.
            profile.privateFirstName = if (name?.isPrivate == true) 1 else 0
            profile.privateLastName = if (name?.isPrivate == true) 1 else 0

            // languages
            val lang = bean.user?.language
            val languages = ArrayList<String>()
            if (!TextUtils.isEmpty(profile.languages)) {
                if (profile.languages?.contains(",") == true) {
                    languages.addAll(profile.languages?.split(",") as ArrayList<String>)
                } else {
                    languages.add(profile.languages!!)
                }
            }

            // The incoming codes are joined with commas, for example [en, fr] to "en,fr"; a null
            // or empty list gives "".
            profile.languages = joinWithComma(lang?.codes)
            profile.otherLanguages = bean.user?.language?.other
            profile.privateLanguages = if (lang?.isPrivate == true) 1 else 0

            // country
            val country = bean.user?.country
            // Only the first country code is kept. A non-null but empty list makes codes[0] throw
            // IndexOutOfBoundsException.
            profile.country = if (country?.codes != null) country.codes[0] ?: "" else ""
            profile.privateCountry = if (country?.isPrivate == true) 1 else 0

            // focus
            val focus = bean.user?.focus
            profile.description = focus?.focus ?: ""
            profile.privateDescription = if (focus?.isPrivate == true) 1 else 0

            // gender
            val gender = bean.user?.gender
            // The first gender id is stored, and a missing gender becomes -1, which
            // buildProfileJson treats as no gender. An empty but non-null id list throws
            // IndexOutOfBoundsException from get(0).
            profile.gender = if (gender?.ids?.get(0) == null) -1 else gender?.ids?.get(0)
            profile.privateGender = if (gender?.isPrivate == true) 1 else 0

            // status
            val status = bean.user?.status
            // Only status ids below 100 are kept. They are saved as field records, and the strings
            // the transport service returns are joined with commas.
            val statusFields = buildFieldsBelow100(status?.ids, status?.other)
            profile.businessStatusIds = AppUtils.joinWithCommas(statusFields)
            profile.privateStatus = if (status?.isPrivate == true) 1 else 0

            // lookingfor
            val lookingfor = bean.user?.lookingfor
            // Looking-for ids are split by range: below 100 go to parents, 100 to 198 to services,
            // and 200 to 300 to products. For example, [5, 120, 250] gives one id to each, while
            // 199 or 301 would be dropped by all three.
            val lookingFields = buildFieldsBelow100(lookingfor?.ids, lookingfor?.other)
            profile.businessWhatAreYouLookingParentsIds = AppUtils.joinWithCommas(lookingFields)
            val lookingServices = AppUtils.joinWithCommas(
                buildFieldsBetween100And198(lookingfor?.ids, status?.other)
            )
            profile.businessWhatAreYouLookingServicesIds = lookingServices
            val lookingProducts = AppUtils.joinWithCommas(
                buildFieldsBetween200And300(lookingfor?.ids, status?.other)
            )
            profile.businessWhatAreYouLookingProductsIds = lookingProducts
            profile.privateWhatAreYouLooking = if (lookingfor?.isPrivate == true) 1 else 0

            // offer
            val offer = bean.user?.offer
            val offerFields = buildFieldsBelow100(offer?.ids, offer?.other)
            profile.businessWhatDoYouHaveOfferParentsIds = AppUtils.joinWithCommas(offerFields)
            profile.businessWhatDoYouHaveOfferServicesIds = AppUtils.joinWithCommas(
                buildFieldsBetween100And198(offer?.ids, status?.other)
            )
            profile.businessWhatDoYouHaveOfferProductsIds = AppUtils.joinWithCommas(
                buildFieldsBetween200And300(offer?.ids, status?.other)
            )
            profile.privateWhatDoYouOffer = if (offer?.isPrivate == true) 1 else 0

            // hobbies
            val hobbies = bean.user?.hobbies
            val hobbiesFields = buildFieldsBelow100(hobbies?.ids, hobbies?.other)
            profile.businessHobbiesIds = AppUtils.joinWithCommas(hobbiesFields)
            profile.privateHobbies = if (hobbies?.isPrivate == true) 1 else 0

            // industry
            val industry = bean.business?.industry
            // Industry uses only two ranges, below 100 for parents and 100 to 198 for services, so
            // any id of 199 or above is dropped.
            val industryParents = buildFieldsBelow100(industry?.ids, industry?.other)
            profile.businessIndustryIds = AppUtils.joinWithCommas(industryParents)
            profile.businessIndustryServicesIds = AppUtils.joinWithCommas(
                buildFieldsBetween100And198(industry?.ids, status?.other)
            )
            profile.privateBussinesIndustry = if (industry?.isPrivate == true) 1 else 0

            // business about
            val about = bean.business?.about
            profile.expertise = about?.expertise
            // Companies are joined with commas, the reverse of the split done in buildProfileJson.
            val companyText = AppUtils.joinWithCommas(about?.companies)
            profile.companyName = companyText
            profile.privateWhatIsBusines = if (about?.isPrivate == true) 1 else 0

            // income
            val income = bean.business?.income
            // Only the first income id is kept, as text; a missing section gives "". This is the
            // single number that buildProfileJson later parses back with toInt.
            profile.businessIncomeIds = income?.ids?.get(0)?.toString() ?: ""
            profile.privateIncome = if (income?.isPrivate == true) 1 else 0

            // joblevel
            val jobLevel = bean.business?.joblevel
            profile.businessJobIds = jobLevel?.ids?.get(0)?.toString() ?: ""
            profile.privateBussinessJob = if (jobLevel?.isPrivate == true) 1 else 0

            profile.nickName = profileRecuestObject.profile?.nickname
            profile.state = 1

            // The avatar is set only when present, so a response without one leaves img at the new
            // Profile's default.
            if (profileRecuestObject.avatar != null) {
                profile.img = profileRecuestObject.avatar as String
            }

            applySocialLinks(profile, socialLinks)

            // A missing number falls back to "", and that value is then used for the media, lookup
            // and save calls below.
            val number = profileRecuestObject.profile?.number ?: ""
            processMedia(profile, number, mediaList)

            // The avatar update runs only when both the stored and the incoming image are
            // non-empty and differ. A first-time avatar, where the stored image is empty, does not
            // trigger it.
            val existing = ZangiEngine.getInstance().zangiProfileService.getProfile(number)
            if (existing != null &&
                !TextUtils.isEmpty(existing.img) &&
                !TextUtils.isEmpty(profile.img) &&
                profile.img != existing.img
            ) {
                Logger.info("pfdevnk", " -----------------------------------dd")
                ZangiEngine.getInstance().zangiProfileService.updateProfile(
                    profile,
                    profileRecuestObject.profile?.number,
                    "avatar"
                )
            }

            // The profile is saved in every case once the bean exists, after the media work has
            // started.
            ZangiEngine.getInstance().transportService.saveProfile(profile, number)
            return profile
        }

        /**
         * For each entry with a name and its media flag set, the file is downloaded if it is not
         * yet stored locally; otherwise a thumbnail refresh with no payload is posted. Entries
         * failing that test lower profileMediaCount by one. For example, a list of 3 with one
         * non-media entry ends at 2.
         */
        private fun processMedia(profile: Profile?, number: String, mediaList: ArrayList<MediaModel>?) {
            if (mediaList == null) return

            Logger.info("pfdeev", " medialistSize           $number        ${mediaList.size}")

            for (i in mediaList.indices) {
                val model = mediaList[i]
                Logger.info("pfdeev", " -- <<<         ${model.name}            ${model.createdAt}")
                if (model.name != null && model.media) {
                    val modelName = model.name!!
                    if (!ProfileMediaFacade.isStored(modelName)) {
                        downloadMedia(number, model, mediaList.size, i)
                    } else {
                        NotificationCenter.postNotification(NotificationCenter.NotificationId.UPDATE_USER_MEDIA_THUMBNAILS, null)
                    }
                } else {
                    // When the count is null, it becomes 1 - 1 = 0.
                    profile?.profileMediaCount = (profile?.profileMediaCount ?: 1) - 1
                }
            }

            // Runs after the loop has only started the downloads. Removal is based on the incoming
            // names, not on whether those downloads have finished.
            removeStaleMedia(number, mediaList)
        }

        /**
         * Builds a transfer bean from the model and addresses it to the user's number. It then
         * starts the download, and the callback posts a thumbnail refresh only on success.
         */
        private fun downloadMedia(number: String, model: MediaModel, totalCount: Int, index: Int) {
            val transferBean = FileTransferBean()
            transferBean.configure(model)
            transferBean.to = number

            ProfileMediaFacade.downloadFile(transferBean, ThumbnailUpdateCallback(model, number))
        }

        /**
         * Deletes each locally stored item whose file name matches no incoming entry name. For
         * example, stored [a, b] with incoming [a] deletes b, and an empty incoming list deletes
         * every stored item.
         */
        private fun removeStaleMedia(number: String, mediaList: ArrayList<MediaModel>) {
            val storedMedia = ZangiEngine.getInstance().transportService.getImageAndVideoList(number)
            // Nothing stored means nothing to compare, so the nested scan is skipped.
            if (storedMedia.size == 0) return

            for (stored in storedMedia) {
                var found = false
                for (incoming in mediaList) {
                    if (incoming.name == stored.fileName) {
                        found = true
                        break
                    }
                }
                if (!found) {
                    ZangiEngine.getInstance().transportService.deleteImageAndVideo(stored)
                }
            }
        }

        /**
         * Maps each link back by its fixed id from 0 to 5, matching the ids written in
         * buildProfileJson. Unknown ids are ignored. When an id repeats, the later entry wins, and
         * a null isPrivate counts as 0.
         */
        private fun applySocialLinks(profile: Profile?, links: ArrayList<SocialLink>?) {
            if (links == null) return

            for (link in links) {
                if (link.id != null && link.id == 0) {
                    profile?.profileFaceBookLink = link.url
                    profile?.privateProfileFaceBookLink = if (link.isPrivate == true) 1 else 0
                }
                if (link.id != null && link.id == 1) {
                    profile?.profileInstagramLink = link.url
                    profile?.privateProfileInstagramLink = if (link.isPrivate == true) 1 else 0
                }
                if (link.id != null && link.id == 2) {
                    profile?.profileLinkedinLink = link.url
                    profile?.privateProfileLinkedinLink = if (link.isPrivate == true) 1 else 0
                }
                if (link.id != null && link.id == 3) {
                    profile?.profileSnapChatLink = link.url
                    profile?.privateProfileSnapChatLink = if (link.isPrivate == true) 1 else 0
                }
                if (link.id != null && link.id == 4) {
                    profile?.profileTwitterLink = link.url
                    profile?.privateProfileTwitterLink = if (link.isPrivate == true) 1 else 0
                }
                if (link.id != null && link.id == 5) {
                    profile?.profileTikTokLink = link.url
                    profile?.privateProfileTikTokLink = if (link.isPrivate == true) 1 else 0
                }
            }
        }

        /**
         * Keeps only ids below 100 and gives each the shared other text when that text is
         * non-empty. For example, [5, 120] with other "x" yields one field of type 5 with other
         * "x". The fields are saved through the transport service, and its returned strings are
         * the result; an empty list is still passed to the service.
         */
        private fun buildFieldsBelow100(source: ArrayList<Int>?, other: String?): ArrayList<String> {
            val ids = source?.size ?: 0
            val fields = ArrayList<AdditionalProfileField>()
            for (i in 0 until ids) {
                val field = AdditionalProfileField()
                if (source!![i] < 100) {
                    field.type = source[i]
                    fields.add(field)
                    if (!TextUtils.isEmpty(other)) {
                        field.other = other
                    }
                }
            }
            return ZangiEngine.getInstance().transportService.saveAdditionalProfileFields(fields)
        }

        /**
         * Keeps only ids from 100 to 198. For example, [5, 120] gives a single field with type 120.
         */
        private fun buildFieldsBetween100And198(source: ArrayList<Int>?, other: String?): ArrayList<String> {
            val ids = source?.size ?: 0
            val fields = ArrayList<AdditionalProfileField>()
            for (i in 0 until ids) {
                val field = AdditionalProfileField()
                // Both bounds are inclusive, so 100 and 198 pass while 199 falls outside every
                // range used by fromRequest.
                if (source!![i] >= 100 && source[i] <= 198) {
                    field.type = source[i]
                    fields.add(field)
                }
            }
            return ZangiEngine.getInstance().transportService.saveAdditionalProfileFields(fields)
        }

        /**
         * Same as above for ids 200 to 300, both ends included.
         */
        private fun buildFieldsBetween200And300(source: ArrayList<Int>?, other: String?): ArrayList<String> {
            val ids = source?.size ?: 0
            val fields = ArrayList<AdditionalProfileField>()
            for (i in 0 until ids) {
                val field = AdditionalProfileField()
                if (source!![i] >= 200 && source[i] <= 300) {
                    field.type = source[i]
                    fields.add(field)
                }
            }
            return ZangiEngine.getInstance().transportService.saveAdditionalProfileFields(fields)
        }

        /**
         * Scans every field and keeps the last non-empty other text. For example, others ["a", "",
         * "b"] give "b"; when no field has text, the result is "".
         */
        private fun firstOtherValue(fields: ArrayList<AdditionalProfileField>): String {
            var result = ""
            for (i in fields.indices) {
                if (!TextUtils.isEmpty(fields[i].other)) {
                    result = fields[i].other!!
                }
            }
            return result
        }

        /**
         * Appends a comma after each item and then strips the final one. For example, [a, b]
         * becomes "a,b," and then "a,b"; null or empty input returns "" right away.
         */
        private fun joinWithComma(items: ArrayList<String>?): String {
            if (items == null || items.isEmpty()) return ""
            val sb = StringBuilder()
            for (item in items) {
                sb.append(item)
                sb.append(",")
            }
            return if (sb.isNotEmpty() && sb.endsWith(",")) {
                sb.substring(0, sb.length - 1)
            } else {
                ""
            }
        }

        /**
         * Copies field types in their original order, so ids keep the order the transport service
         * returned them in.
         */
        private fun toTypeList(fields: ArrayList<AdditionalProfileField>): ArrayList<Int> {
            val result = ArrayList<Int>()
            for (i in fields.indices) {
                result.add(fields[i].type)
            }
            return result
        }

        /**
         * A null input returns an empty list without calling the transport service. Any non-null
         * string, even an empty one, is passed through to it.
         */
        private fun fetchTypes(rawData: String?): ArrayList<Int> {
            val raw = rawData ?: return ArrayList()
            val fields = ZangiEngine.getInstance().transportService.getAdditionalProfileFields(raw)
            return toTypeList(fields)
        }

        /**
         * Appends the types to the target's existing ids, so earlier entries are kept, and nothing
         * is added if ids is null. The target's other is set to the last non-empty other text, or
         * "" when none has text.
         */
        private fun applyFieldsTo(source: ArrayList<AdditionalProfileField>, target: SCObjectContainIdsList) {
            var other = ""
            for (i in source.indices) {
                target.ids?.add(source[i].type)
                if (!TextUtils.isEmpty(source[i].other)) {
                    other = source[i].other!!
                }
            }
            target.other = other
        }

        /**
         * Implements Function1 so it can be passed wherever a (Boolean) -> Unit callback is
         * expected, holding the model and user number for the notification.
         */
        private class ThumbnailUpdateCallback(
            private val model: MediaModel,
            private val userNumber: String
        ) : Function1<Boolean, Unit> {
            override fun invoke(success: Boolean) {
                sendThumbnailUpdate(success)
            }

            /**
             * On success, posts a thumbnail refresh carrying the model name and user number as
             * intent extras. A failed download posts nothing.
             */
            fun sendThumbnailUpdate(success: Boolean) {
                if (success) {
                    synchronized(Any()) {
                        val intent = Intent()
                        intent.putExtra("modelName", model.name)
                        intent.putExtra("userNumber", userNumber)
                        NotificationCenter.postNotification(
                            NotificationCenter.NotificationId.UPDATE_USER_MEDIA_THUMBNAILS,
                            intent
                        )
                    }
                }
            }
        }
    }
}
