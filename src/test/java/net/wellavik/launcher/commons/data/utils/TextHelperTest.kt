/*
 * Checks device naming, title casing and locale-bound number formatting, with Robolectric's build
 * values set per test.
 */
package net.wellavik.launcher.commons.data.utils

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class TextHelperTest {

    @Test
    fun deviceNameTitleCasesTheManufacturerUnlessTheModelNamesIt() {
        ShadowBuild.setManufacturer("samsung")
        ShadowBuild.setModel("SM-G991B")
        // The manufacturer is title-cased and put before the model.
        assertEquals("Samsung SM-G991B", DeviceNameProvider.getDeviceName())

        ShadowBuild.setManufacturer("Google")
        ShadowBuild.setModel("Google pixel 7")
        // The model already starts with the manufacturer, so the model alone is used, title-cased.
        assertEquals("Google Pixel 7", DeviceNameProvider.getDeviceName())
    }

    @Test
    fun titleCaseCapitalizesTheFirstLetterAfterWhitespace() {
        // Only the first letter of each word changes: "2nd" gives "2Nd", "wORLD" keeps its
        // capitals, and the double space stays.
        assertEquals("2Nd Place", TextHelper.toTitleCase("2nd place"))
        assertEquals("Hello  WORLD", TextHelper.toTitleCase("hello  wORLD"))
        assertEquals("", TextHelper.toTitleCase(""))
    }

    @Test
    fun numbersFollowTheAppLocale() {
        assertEquals("1,50", TextHelper.format("%.2f", 1.5))
        // The decimal comma above follows this es-ES locale.
        assertEquals("es-ES", TextHelper.resolveLocale().toLanguageTag())
    }
}
