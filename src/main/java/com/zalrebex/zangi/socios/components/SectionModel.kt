/*
 * Describes a list section with an integer type and two lists, labels and groups, which start
 * empty and are filled in place.
 */
package com.zalrebex.zangi.socios.components

class SectionModel(val sectionType: Int) {

    private var title: String = ""
    val labels = arrayListOf<String>()

    val groups = ArrayList<SociosGroupItem>()

    /**
     * Holds four type codes, 0 for none, 1 for header, 2 for groups and 3 for footer, which can be
     * read only through the getters because the fields are private.
     */
    companion object {
        private var typeNone: Int = 0
        private var typeHeader: Int = 1
        private var typeGroups: Int = 2
        private var typeFooter: Int = 3


        fun noneType(): Int {
            return typeNone
        }

        fun groupsType(): Int {
            return typeGroups
        }

        fun headerType(): Int {
            return typeHeader
        }

        fun footerType(): Int {
            return typeFooter
        }
    }
}
