/*
 * Builds a display name from the build manufacturer and model, dropping the manufacturer when the
 * model text already contains it, case-sensitively.
 */
package net.wellavik.launcher.commons.data.utils

import android.os.Build

object DeviceNameProvider {
    fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        return if (model.contains(manufacturer)) {
            TextHelper.toTitleCase(model)
        } else {
            TextHelper.toTitleCase(manufacturer) + " " + model
        }
    }
}
