package net.wellavik.libraries.base.interfaces

import com.google.gson.Gson
import kotlin.reflect.KClass

/**
 * Reads JSON the app is handed (its pages' and events' payloads) into its model classes.
 */
interface JsonConverterContract {
    fun <T : Any> String.convertFromJsonRaw(type: KClass<T>): T = Gson().fromJson(this, type.java)
}
