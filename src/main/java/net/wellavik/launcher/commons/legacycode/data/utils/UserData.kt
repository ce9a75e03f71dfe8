package net.wellavik.launcher.commons.legacycode.data.utils

/**
 * The user of this app session: a logged user has the type "user" and an id.
 */
class UserData private constructor() {
    var userId: String? = null
    var userType: String? = null

    companion object {
        private val instance = UserData()

        @JvmStatic
        fun getInstance(): UserData = instance
    }
}
