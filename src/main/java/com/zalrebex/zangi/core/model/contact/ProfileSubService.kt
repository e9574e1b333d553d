/*
 * Holds a profile's service-category values as nullable Ints plus an id, writable by Java
 * serialization. Each value starts null, and setDefoultValue makes them explicit zeros.
 */
package com.zalrebex.zangi.core.model.contact

import java.io.Serializable

class ProfileSubService : Serializable {

    var id: Long = 0
        get() = field
        set(value) {
            field = value
        }

    var companionship: Int? = null
        get() = field
        set(value) {
            field = value
        }

    var concierge: Int? = null
        get() = field
        set(value) {
            field = value
        }

    var entertainment: Int? = null
        get() = field
        set(value) {
            field = value
        }

    var finance: Int? = null
        get() = field
        set(value) {
            field = value
        }

    var foodAndBeverage: Int? = null
        get() = field
        set(value) {
            field = value
        }

    var healthCase: Int? = null
        get() = field
        set(value) {
            field = value
        }

    var hospitality: Int? = null
        get() = field
        set(value) {
            field = value
        }

    /**
     * Pins the Java accessor names to getiT and setiT instead of the default getIT and setIT,
     * matching the same property in ProfileSubBusiness.
     */
    @get:JvmName("getiT")
    @set:JvmName("setiT")
    var iT: Int? = null
        get() = field
        set(value) {
            field = value
        }

    var legal: Int? = null
        get() = field
        set(value) {
            field = value
        }

    var media: Int? = null
        get() = field
        set(value) {
            field = value
        }

    var model: Int? = null
        get() = field
        set(value) {
            field = value
        }

    var realEstate: Int? = null
        get() = field
        set(value) {
            field = value
        }

    var sport: Int? = null
        get() = field
        set(value) {
            field = value
        }

    /**
     * Sets all thirteen category fields to 0, in an order unrelated to their declaration. id is
     * not touched, so a reset profile keeps its id.
     */
    fun setDefoultValue() {
        iT = 0
        media = 0
        realEstate = 0
        finance = 0
        legal = 0
        sport = 0
        healthCase = 0
        hospitality = 0
        entertainment = 0
        companionship = 0
        model = 0
        concierge = 0
        foodAndBeverage = 0

    }

}
