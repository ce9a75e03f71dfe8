/*
 * StringsProvider backed by a Context: each call resolves the resource through that context's
 * getString.
 */
package net.wellavik.launcher.environment.providers

import android.content.Context
import net.wellavik.launcher.environment.interfaces.StringsProvider

class StringsProviderImpl(private val context: Context) : StringsProvider {
	override fun getString(resId: Int): String = context.getString(resId)
}
