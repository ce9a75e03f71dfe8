package net.wellavik.launcher.commons.legacycode.data.utils

/**
 * The user of this app session: a logged user has the type "user" and an id.
 */
class UserData private constructor() {
    var userId: String? = null
    var userType: String? = null
    var guid: String? = null
    var deviceId: String? = null
    var token: String? = null
    var userAgent: String? = null

    /** Whether the stored session is logged in (see [UserSession]). */
    val isLogged: Boolean
        get() = UserSession.isLogged()

    companion object {
        private val instance = UserData()

        @JvmStatic
        fun getInstance(): UserData = instance
    }
}
