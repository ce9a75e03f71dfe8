/*
 * Formats strings and title-cases text under a locale picked from a fixed flavor code, and format
 * goes through resolveLocale so every formatted number and date follows that locale.
 */
package net.wellavik.launcher.commons.data.utils

import java.util.Locale

object TextHelper {

    @JvmStatic
    fun format(format: String?, vararg args: Any?): String {
        val locale = resolveLocale()
        // The !! makes a null format throw NullPointerException before any formatting happens.
        return String.format(locale, format!!, *args)
    }

    /**
     * Uppercases the first letter at the start and the first letter after any whitespace, leaving
     * every other character as it is; the flag stays set past digits, so "21st road" becomes "21St
     * Road", and existing uppercase is never lowered.
     */
    fun toTitleCase(str: String): String {
        if (str.isEmpty()) return str
        val result = StringBuilder()
        var capitalizeNext = true
        for (c in str.toCharArray()) {
            if (capitalizeNext && Character.isLetter(c)) {
                result.append(c.uppercaseChar())
                capitalizeNext = false
            } else {
                if (Character.isWhitespace(c)) {
                    capitalizeNext = true
                }
                result.append(c)
            }
        }
        return result.toString()
    }

    fun resolveLocale(): Locale {
        // With the code fixed at "eS", the case-insensitive match always picks Locale("es", "ES");
        // the other branches and the default-locale fallback only apply if this value changes.
        val flavorLang = "eS"
        return when {
            "aR".equals(flavorLang, ignoreCase = true) -> Locale("es", "AR")
            "bR".equals(flavorLang, ignoreCase = true) -> Locale("pt", "BR")
            "cA".equals(flavorLang, ignoreCase = true) -> Locale.CANADA
            "cL".equals(flavorLang, ignoreCase = true) -> Locale("es", "CL")
            "cO".equals(flavorLang, ignoreCase = true) -> Locale("es", "CO")
            "eS".equals(flavorLang, ignoreCase = true) -> Locale("es", "ES")
            "fr".equals(flavorLang, ignoreCase = true) -> Locale.FRANCE
            "iN".equals(flavorLang, ignoreCase = true) -> Locale.US
            "iT".equals(flavorLang, ignoreCase = true) -> Locale.ITALY
            "mX".equals(flavorLang, ignoreCase = true) -> Locale("es", "MX")
            "pE".equals(flavorLang, ignoreCase = true) -> Locale("es", "PE")
            "pT".equals(flavorLang, ignoreCase = true) -> Locale("pt", "PT")
            "uK".equals(flavorLang, ignoreCase = true) -> Locale.UK
            "uS".equals(flavorLang, ignoreCase = true) -> Locale.US
            "uY".equals(flavorLang, ignoreCase = true) -> Locale("es", "UY")
            else -> Locale.getDefault()
        }
    }
}
