/*
 * Holds an id and one nullable Int per service category, and is Serializable so the whole object
 * can be passed or stored at once; every category stays null until setDefoultValue runs.
 */
package com.zalrebex.zangi.core.model.contact

import java.io.Serializable

class ProfileSubServiceOffer : Serializable {

    var id: Long = 0
    var offerIT: Int? = null
    var offerMedia: Int? = null
    var offerRealEstate: Int? = null
    var offerFinance: Int? = null
    var offerLegal: Int? = null
    var offerSport: Int? = null
    var offerHealthCase: Int? = null
    var offerHospitality: Int? = null
    var offerEntertainment: Int? = null
    var offerCompanionship: Int? = null
    var offerModel: Int? = null
    var offerConcierge: Int? = null
    var offerFoodAndBeverage: Int? = null

    /**
     * Sets all thirteen offer fields to 0 and leaves id unchanged, so every category moves from
     * null to 0.
     */
    fun setDefoultValue() {
        offerIT = 0
        offerMedia = 0
        offerRealEstate = 0
        offerFinance = 0
        offerLegal = 0
        offerSport = 0
        offerHealthCase = 0
        offerHospitality = 0
        offerEntertainment = 0
        offerCompanionship = 0
        offerModel = 0
        offerConcierge = 0
        offerFoodAndBeverage = 0
    }
}
