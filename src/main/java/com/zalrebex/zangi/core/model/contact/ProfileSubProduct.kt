/*
 * Holds a profile's product-interest categories as nullable Ints plus an id, writable by Java
 * serialization. Each field stays null until it is set or defaulted.
 */
package com.zalrebex.zangi.core.model.contact

import java.io.Serializable

class ProfileSubProduct : Serializable {

    var id: Long = 0
        get() = field
        set(value) {
            field = value
        }

    var automotive: Int? = null
        get() = field
        set(value) {
            field = value
        }

    var entertainment: Int? = null
        get() = field
        set(value) {
            field = value
        }

    var fashion: Int? = null
        get() = field
        set(value) {
            field = value
        }

    var foodAndBeverage: Int? = null
        get() = field
        set(value) {
            field = value
        }

    var industrialGoods: Int? = null
        get() = field
        set(value) {
            field = value
        }

    var jewelry: Int? = null
        get() = field
        set(value) {
            field = value
        }

    var technology: Int? = null
        get() = field
        set(value) {
            field = value
        }

    /**
     * Sets automotive, entertainment, fashion, foodAndBeverage, industrialGoods and jewelry to 0;
     * id is not reset.
     */
    fun setDefoultValue() {
        automotive = 0
        entertainment = 0
        fashion = 0
        foodAndBeverage = 0
        industrialGoods = 0
        jewelry = 0
   }

}
