/*
 * Composes a user profile from section objects, each nullable and null by default.
 */
package com.zalrebex.zangi.core.model.http

class User {
    var focus: SCFocusObject? = null
    var gender: SCOnliIdObject? = null
    var language: SCLangObject? = null
    var name: SCNameObject? = null
    var country: SCLangAndCountryObject? = null
    var hobbies: SCObjectContainIdsList? = null
    /**
     * Hobbies, status, offer and lookingfor share one type, so each carries ids plus an other
     * string and a privacy flag.
     */
    var status: SCObjectContainIdsList? = null
    var offer: SCObjectContainIdsList? = null
    var lookingfor: SCObjectContainIdsList? = null
}
