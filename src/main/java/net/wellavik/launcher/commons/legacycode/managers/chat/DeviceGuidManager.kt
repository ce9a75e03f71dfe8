/*
 * Supplies a stable device GUID, preferring the GUID cookie for the given url and otherwise using
 * a random UUID kept in preferences.
 */
package net.wellavik.launcher.commons.legacycode.managers.chat

import android.content.Context
import java.util.UUID
import net.wellavik.launcher.commons.data.utils.PrefsHelper
import net.wellavik.launcher.commons.legacycode.managers.cookies.CookieStore
import net.wellavik.launcher.environment.providers.EnvironmentUrls

object DeviceGuidManager {


    fun getOrCreateGuid(context: Context, url: String): String {
        val guid = getCookieGuid(url)
        // A null or empty cookie falls back to the GUID kept in preferences.
        return if (guid == null || guid.isEmpty()) resolveGuid(context) else guid
    }

    fun getCookieGuid(url: String?): String? {
        return CookieStore.getCookie(url, "GUID")
    }

    fun resolveGuid(context: Context?): String {
        var guid: String
        if (PrefsHelper.hasKey(context, "PREF_RANDOM_GUID")) {
            guid = loadStoredGuid(context)
        } else {
            // On the first call only, generates a UUID, stores it under PREF_RANDOM_GUID and
            // writes it as the GUID cookie on EnvironmentUrls.domain. Later calls read the
            // preference and never rewrite the cookie.
            guid = generateGuid()
            PrefsHelper.setString(context, "PREF_RANDOM_GUID", guid)
            saveGuid(guid)
        }
        return guid
    }

    fun generateGuid(): String {
        return UUID.randomUUID().toString()
    }

    fun loadStoredGuid(context: Context?): String {
        return PrefsHelper.getString(context, "PREF_RANDOM_GUID")
    }

    fun saveGuid(guid: String?) {
        CookieStore.setCookie(
            EnvironmentUrls.domain,
            "GUID",
            guid
        )
    }

}
