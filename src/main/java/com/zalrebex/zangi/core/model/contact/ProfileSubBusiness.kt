/*
 * Holds a user's business-interest categories as one nullable Int each, plus an id and userNumber,
 * and can be written by Java serialization. Every field starts null. setDefoultValue turns id and
 * each category to 0, so never-filled values (null) stay distinguishable from defaulted ones (0).
 */
package com.zalrebex.zangi.core.model.contact

import java.io.Serializable

/**
 * No serialVersionUID is declared, so the JVM derives one from the class shape. Adding or removing
 * fields changes it and stops previously serialized instances from being read.
 */
class ProfileSubBusiness : Serializable {

    var education: Int? = null
        get() = field
        set(value) {
            field = value
        }

    var id: Long = 0
        get() = field
        set(value) {
            field = value
        }

    var userNumber: String? = null
        get() = field
        set(value) {
            field = value
        }

    var fashion: Int? = null
        get() = field
        set(value) {
            field = value
        }

    var film: Int? = null
        get() = field
        set(value) {
            field = value
        }

    var finance: Int? = null
        get() = field
        set(value) {
            field =  value
        }

    var government: Int? = null
        get() = field
        set(value) {
            field =value
        }

    var heavyIndustry: Int? = null
        get() = field
        set(value) {
            field = value
        }

    /**
     * The JvmName annotations fix the Java accessor names to getiT and setiT instead of the
     * default getIT and setIT, so Java callers and name-based mappers must use these spellings.
     */
    @get:JvmName("getiT")
    @set:JvmName("setiT")
    var iT: Int? = null
        get() = field
        set(value) {
            field = value
        }

    var jobLevelBusiness: Int? = null
        get() = field
        set(value) {
            field = value
        }

    var jobLevelProffession: Int? = null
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

    var music: Int? = null
        get() = field
        set(value) {
            field = value
        }

    var other: Int? = null
        get() = field
        set(value) {
            field = value
        }

    var realEstate: Int? = null
        get() = field
        set(value) {
            field = value
        }

    var restaurants: Int? = null
        get() = field
        set(value) {
            field = value
        }

    var services: Int? = null
        get() = field
        set(value) {
            field = value
        }

    var sport: Int? = null
        get() = field
        set(value) {
            field = value
        }

    var trading: Int? = null
        get() = field
        set(value) {
            field = value
        }

    var transport: Int? = null
        get() = field
        set(value) {
            field = value
        }

    /**
     * userNumber is left as it is; every other field, including id, is set to 0.
     */
    fun setDefoultValue() {
        id = 0
        education = 0
        fashion = 0
        film = 0
        finance = 0
        government = 0
        heavyIndustry = 0
        iT = 0
        jobLevelBusiness = 0
        jobLevelProffession = 0
        legal = 0
        media = 0
        music = 0
        other = 0
        realEstate = 0
        restaurants = 0
        services = 0
        sport = 0
        trading = 0
        transport = 0
    }
}
