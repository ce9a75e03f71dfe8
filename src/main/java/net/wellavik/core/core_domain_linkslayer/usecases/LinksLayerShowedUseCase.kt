package net.wellavik.core.core_domain_linkslayer.usecases

import io.reactivex.Completable
import net.wellavik.libs.lib_preferences.PreferencesManager

/**
 * Records that the links layer was shown and the action the user took on it.
 */
class LinksLayerShowedUseCase(private val preferences: PreferencesManager) {
    fun execute(action: String): Completable =
        Completable.fromAction { preferences.putString(LINKS_LAYER_ACTION, action) }

    companion object {
        const val LINKS_LAYER_ACTION = "LinksLayer\$ShowedAction"
    }
}
