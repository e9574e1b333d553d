/*
 * Describes one group entry for a list: its texts, icon and image drawables, a numeric group type
 * held in groupId, and several display flags. The two-argument constructor sets only groupId and
 * title. The eight-argument constructor also fills description, both drawables, expandable, count
 * and active, and it is the only way to set count and active. Every other property is public and
 * can change after construction.
 */
package com.zalrebex.zangi.socios.components

import com.zalrebex.sociosnetwork.R

class SociosGroupItem {

    var tag: String = ""
    /**
     * The title and description both default to the text "people" until a constructor or caller
     * replaces them.
     */
    var title: String = "people"
    var description: String = "people"
    var iconResId: Int = R.drawable.ic_sc_single_neutral_actions_add_small_black
    var imageResId: Int = R.drawable.ic_sc_single_neutral_actions_add_small_black
    /**
     * Stays null unless the eight-argument constructor sets it from sectionId.
     */
    var count: Int? = null
        private set
    /**
     * Stays false unless the eight-argument constructor sets it from showDetails.
     */
    var active: Boolean = false
        private set
    /**
     * Both typed constructors set this from their type argument, and it stays null when the object
     * is built without arguments.
     */
    var groupId: Int? = null
    var subtitle: String? = null
    var detail: String? = null
    var footer: String? = null
    var caption: String? = null
    var checkable: Boolean = false
    var isHighlighted: Boolean = false
    var isDimmed: Boolean = false
    var expandable: Boolean = false
    var extraText: String = ""
    private val children = ArrayList<SociosGroupItem>()

    private val positions = arrayListOf<Int>()

    constructor(type: Int, title: String) {
        this.groupId = type
        this.title = title
    }

    /**
     * subtitle fills description, and isSelected fills expandable.
     */
    constructor(
        type: Int,
        title: String,
        subtitle: String,
        imgResId: Int,
        detailImgResId: Int,
        isSelected: Boolean,
        sectionId: Int,
        showDetails: Boolean
    ) {
        this.groupId = type
        this.title = title
        this.description = subtitle
        this.iconResId = imgResId
        this.imageResId = detailImgResId
        this.expandable = isSelected
        // The sectionId argument is stored as count, not as a section reference.
        this.count = sectionId
        this.active = showDetails
    }

    constructor()

    /**
     * Holds the type codes 0, 1 and 2 handed out by the getters below; the private fields are
     * never reassigned in this class.
     */
    companion object {

        private var typeOne: Int = 1
        private var typeTwo: Int = 2
        private var typeDefault: Int = 0

        fun twoType(): Int {
            return typeTwo
        }

        fun oneType(): Int {
            return typeOne
        }

        fun defaultType(): Int {
            return typeDefault
        }
    }
}
