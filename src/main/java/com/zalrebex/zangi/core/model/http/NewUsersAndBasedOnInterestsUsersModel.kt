/*
 * Profile fields for one listed user, each a nullable string that starts out empty.
 */
package com.zalrebex.zangi.core.model.http

class NewUsersAndBasedOnInterestsUsersModel {
    var number: String? = ""
    var nickname: String? = ""
    var email: String? = ""
    var avatar: String? = ""
    var firstname: String? = ""
    var lastname: String? = ""
    var focus: String? = ""
    var expertise: String? = ""
    var country: String? = ""
}
