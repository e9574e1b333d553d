/*
 * Holds, per product category, a nullable Int describing what a profile offers, plus an id. It is
 * writable by Java serialization, and every field is null until set.
 */
package com.zalrebex.zangi.core.model.contact

import java.io.Serializable

class ProfileSubProductOffer : Serializable {

    var id: Long = 0
        get() = field
        set(value) {
            field = value
        }

    var offerAutomotive: Int? = null
        get() = field
        set(value) {
            field = value
        }

    var offerEntertainment: Int? = null
        get() = field
        set(value) {
            field = value
        }

    var offerFashion: Int? = null
        get() = field
        set(value) {
            field = value
        }

    var offerFoodAndBeverage: Int? = null
        get() = field
        set(value) {
            field = value
        }

    var offerIndustrialGoods: Int? = null
        get() = field
        set(value) {
            field = value
        }

    var offerJewelry: Int? = null
        get() = field
        set(value) {
            field = value
        }

    var offerTechnology: Int? = null
        get() = field
        set(value) {
            field = value
        }


    /**
     * Turns the offer fields listed here from null or any prior value to an explicit 0; id keeps
     * its value.
     */
    fun setDefoultValue() {
        offerAutomotive = 0
        offerEntertainment = 0
        offerFashion = 0
        offerFoodAndBeverage = 0
        offerIndustrialGoods = 0
        offerJewelry = 0
    }
}
