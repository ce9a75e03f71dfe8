package net.wellavik.launcher.commons.legacycode.data.utils

object UserUtils {
    val currentUser: UserData
        get() = UserData.getInstance()
}
