/*
 * Records and compares the engine version reported for a contact number. A new version is written
 * to the cached conversation and to the transport service. Dotted major.minor.patch strings are
 * compared part by part as integers.
 */
package com.zalrebex.zangi.core.model.contact

import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.utils.ThreadUtils

object ContactsManagerVersionHelper {
    /**
     * Does nothing when the number or version is empty. The conversation's in-memory contact
     * number is updated before updateEngineVersion stores the version with the number and email.
     */
    fun changeContactNumberEngineVersion(number: String, email: String, engineVersion: String) {
        if (number != "" && engineVersion != "") {
            var conversation: Conversation? =
                    ZangiEngine.getInstance().transportService.getConversation(number)

            if (conversation != null) {
                conversation.contactNumber?.engineVersion = engineVersion
            }

            ZangiEngine.getInstance().transportService.updateEngineVersion(engineVersion, number, email)
        }
    }

    /**
     * Runs the update on a worker thread with an empty email, so the caller returns before it
     * finishes.
     */
    fun changeContactNumberEngineVersionAsync(number: String, engineVersion: String) {
        ThreadUtils.runOnWorkerThread {
            changeContactNumberEngineVersion(number, "", engineVersion)
        }
    }

    /**
     * Compares the first three dot-separated parts as integers from left to right and returns the
     * larger input, with ties returning version1. Example: "1.10.0" against "1.9.5" returns
     * "1.10.0" because 10 > 9, where a string comparison would pick the other. Parts beyond the
     * third are ignored, and fewer than three parts or a non-numeric part throws.
     */
    fun getMaxVersion(version1: String, version2: String): String {
        val sServerVersionArrays = version1.split(".")
        val sClientVersionArrays = version2.split(".")
        val sServerVersionFirst = Integer.parseInt(sServerVersionArrays[0])
        val sClientVersionFirst = Integer.parseInt(sClientVersionArrays[0])

        val sServerVersionSecond = Integer.parseInt(sServerVersionArrays[1])
        val sClientVersionSecond = Integer.parseInt(sClientVersionArrays[1])

        val sServerVersionThirt = Integer.parseInt(sServerVersionArrays[2])
        val sClientVersionThird = Integer.parseInt(sClientVersionArrays[2])

        if (sServerVersionFirst < sClientVersionFirst) {
            return version2
        } else if (sServerVersionFirst > sClientVersionFirst) {
            return version1
        } else {
            if (sServerVersionSecond < sClientVersionSecond) {
                return version2
            } else if (sServerVersionSecond > sClientVersionSecond) {
                return version1
            } else {
                if (sServerVersionThirt < sClientVersionThird) {
                    return version2
                } else {
                    return version1
                }
            }
        }
    }

    /**
     * Looks the number up through the transport service and applies the check below; a null lookup
     * result gives false.
     */
    fun isContactNumberVersionHigher(number: String, engineVersion: String): Boolean {
        return isContactNumberVersionHigher(ZangiEngine.getInstance().transportService.getContactNumber(number), engineVersion);
    }

    /**
     * True only when the stored version is numerically above engineVersion, because only then does
     * getMaxVersion return something other than engineVersion. Identical strings return the stored
     * one, which equals the argument. Example: stored "2.0.0" against "1.9.9" gives true.
     */
    fun isContactNumberVersionHigher(number: ContactNumber?, engineVersion: String): Boolean {
        if (number != null && !number.engineVersion.isNullOrEmpty()) {
            // A null or empty stored version is excluded above, so parsing receives a set
            // version.
            return getMaxVersion(number.engineVersion ?: "", engineVersion) != engineVersion;
        }

        return false
    }
}
