package net.wellavik.launcher.commons.legacycode.data.utils

/**
 * The user of this app session and the device details the app learns about it.
 */
object UserUtils {
    @get:JvmName("currentUserData")
    val currentUser: UserData
        get() = UserData.getInstance()

    @get:JvmName("userData")
    val user: UserData
        get() = UserData.getInstance()

    fun getUser(): UserData = UserData.getInstance()

    fun getCurrentUser(): UserData = UserData.getInstance()

    fun setDeviceId(deviceId: String?) {
        currentUser.deviceId = deviceId
    }

    fun setToken(token: String?) {
        currentUser.token = token
    }

    fun setUserAgent(userAgent: String) {
        currentUser.userAgent = userAgent
    }
}
